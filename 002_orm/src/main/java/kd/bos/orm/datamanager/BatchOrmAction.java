/*
 * Streams entities one at a time from a sequence of id batches, calling the supplied function to
 * load a batch only when the previous batch is used up. The enumerable can be iterated once: a
 * second iterator call throws, so the batched loads are never run twice. The enumerator holds the
 * batch iterator, the array loaded for the current batch and a cursor into that array.
 */
package kd.bos.orm.datamanager;

import java.util.Iterator;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.exception.ORMDesignException;

public final class BatchOrmAction<DataT, OidT> implements Iterable<DataT> {
    private Iterable<OidT[]> _batchIds;
    private IFunction<OidT[], DataT[]> _func;

    /**
     * Set by the first iterator call and never reset.
     */
    private boolean _notFirstGet = false;

    public BatchOrmAction(Iterable<OidT[]> batchIds, IFunction<OidT[], DataT[]> func) {
        _batchIds = batchIds;
        _func = func;
    }

    @Override
    public Iterator<DataT> iterator() {
        if (_notFirstGet) {
            throw new ORMDesignException("??????", BosRes.get("bos-ormengine", "BatchOrmAction_0", "对于大批量数据的操作，不支持对结果的多次枚举(ForEach操作)，因为这样会造成重复的数据库操作，考虑优化您的程序以避免多次枚举"));
        }
        _notFirstGet = true;
        return new BatchOrmEnumerator<DataT, OidT>(this, _func);
    }

    private static class BatchOrmEnumerator<DataT, OidT> implements Iterator<DataT> {
        private DataT _current;
        private Iterator<OidT[]> _enumerator;
        private DataT[] _currentValues;
        private int _currentIndex;
        private boolean _moveNextValue;
        private IFunction<OidT[], DataT[]> _func;

        public BatchOrmEnumerator(BatchOrmAction<DataT, OidT> batchOrmAction, IFunction<OidT[], DataT[]> func) {
            _enumerator = batchOrmAction._batchIds.iterator();
            _current = null;
            _currentIndex = 0;
            _moveNextValue = true;
            _func = func;
        }

        @Override
        public boolean hasNext() {
            // Stays true until next finds no further batch, so after the last element one more
            // next call returns null.
            return _moveNextValue;
        }

        @Override
        public DataT next() {
            if (!_moveNextValue)
                return null;
            // Loops so that a batch whose function result is empty is skipped and the following
            // batch is loaded; it leaves the loop once a batch has an element at the cursor.
            while (_currentValues == null || _currentIndex >= _currentValues.length) {
                _moveNextValue = GetNextResult();
                if (!_moveNextValue) {
                    return null;
                } else if (_currentIndex < _currentValues.length) {
                    break;
                }
            }
            _current = _currentValues[_currentIndex];
            ++_currentIndex;
            return _current;
        }

        private boolean GetNextResult() {
            boolean isOK = _enumerator.hasNext();
            if (isOK) {
                _currentValues = _func.apply(_enumerator.next());
                _currentIndex = 0;
            } else {
                _currentValues = null;
                _currentIndex = 0;
                _current = null;
            }

            return isOK;
        }

        @Override
        public void remove() {
            _enumerator.remove();
        }
    }
}
