/*
 * Splits a fixed array into consecutive slices of at most the batch size, and each next call hands
 * out a fresh copy of one slice. The enumerator keeps only a page index and reads the array and
 * the size through its owning enumerable, so several iterators over one enumerable advance
 * independently of each other.
 */
package kd.bos.orm.datamanager;

import java.util.Iterator;

public final class ArrayBatchEnumerable implements Iterable<Object[]> {
    private Object[] _idsArray;
    private int _batchSize;

    public ArrayBatchEnumerable(Object[] idsArray, int batchSize) {
        _idsArray = idsArray;
        _batchSize = batchSize;
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new ArrayBatchEnumerator(this);
    }

    private final static class ArrayBatchEnumerator implements Iterator<Object[]>, Cloneable {
        private ArrayBatchEnumerable _owner;
        private int _pageIndex;

        public ArrayBatchEnumerator(ArrayBatchEnumerable arrayBatchEnumerable) {
            _owner = arrayBatchEnumerable;
            _pageIndex = 0;
        }

        @Override
        public ArrayBatchEnumerator clone() {
            ArrayBatchEnumerator varCopy = new ArrayBatchEnumerator(_owner);
            varCopy._pageIndex = this._pageIndex;
            return varCopy;
        }

        @Override
        public boolean hasNext() {
            int leftIndex = _pageIndex * _owner._batchSize;// 当前页的下界
            return leftIndex < _owner._idsArray.length;
        }

        @Override
        public Object[] next() {
            // A page runs from page times size up to the start of the next page; with 5 ids and
            // size 2 the pages are [0,2), [2,4) and [4,5), the last one after the right bound is
            // clamped to the array length.
            int leftIndex = _pageIndex * _owner._batchSize;// 当前页的下界
            int rightIndex = (_pageIndex + 1) * _owner._batchSize;// 当前页的上界
            if (leftIndex < _owner._idsArray.length) {
                if (rightIndex >= _owner._idsArray.length)
                    rightIndex = _owner._idsArray.length;
                int len = rightIndex - leftIndex;
                Object[] result = new Object[len];
                System.arraycopy(_owner._idsArray, leftIndex, result, 0, len);
                _pageIndex++;
                return result;
            } else {
                // Past the last page this returns null instead of throwing.
                return null;
            }
        }

        public void remove() {
        }
    }
}
