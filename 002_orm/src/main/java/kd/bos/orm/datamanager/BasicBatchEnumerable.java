/*
 * Groups the elements of any Iterable into arrays of at most the batch size, pulling from the
 * source iterator only as each batch is requested. Every enumerator opens its own iterator on the
 * source when it is built. A full batch is returned as the working array itself, while the final
 * partial batch is trimmed into a new array of the exact length.
 */
package kd.bos.orm.datamanager;

import java.util.Iterator;

public final class BasicBatchEnumerable implements Iterable<Object[]> {
    private Iterable<?> _col;
    private int _batchSize;

    public BasicBatchEnumerable(Iterable<?> col, int batchSize) {
        _col = col;
        _batchSize = batchSize;
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new BasicBatchEnumerator(this);
    }

    private static final class BasicBatchEnumerator implements Iterator<Object[]>, Cloneable {
        private BasicBatchEnumerable _owner;
        private Object[] _current;
        private Iterator<?> _enumerator;
        private boolean _moveNextResult;

        public BasicBatchEnumerator(BasicBatchEnumerable basicBatchEnumerable) {
            _owner = basicBatchEnumerable;
            _enumerator = _owner._col.iterator();
            _current = null;
            _moveNextResult = true;
        }

        public boolean hasNext() {
            return _moveNextResult;
        }

        public Object[] next() {
            if (!_moveNextResult)
                return null;
            Object[] array = new Object[_owner._batchSize];
            int index = 0;
            // The assignment records whether the source still had elements, and hasNext reports
            // that flag afterwards; with 5 items and size 2 the calls return two, two, then one
            // item, and the flag ends false.
            while (_moveNextResult = _enumerator.hasNext()) {
                array[index] = _enumerator.next();
                index++;
                if (index == _owner._batchSize) {
                    _current = array;
                    return _current;
                }
            }
            int len = index;
            _current = new Object[len];
            System.arraycopy(array, 0, _current, 0, len);
            return _current;
        }

        @Override
        public BasicBatchEnumerator clone() {
            BasicBatchEnumerator varCopy = new BasicBatchEnumerator(_owner);
            varCopy._owner = this._owner;
            varCopy._current = this._current;
            varCopy._enumerator = this._enumerator;
            varCopy._moveNextResult = this._moveNextResult;
            return varCopy;
        }

        @Override
        public void remove() {
            // Removal goes to the source iterator, so it drops the last element pulled from the
            // source, which is not necessarily part of the batch just returned.
            _enumerator.remove();
        }
    }
}
