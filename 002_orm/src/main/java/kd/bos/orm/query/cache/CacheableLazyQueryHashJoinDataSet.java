/*
 * Serves the build side of a hash join from a query's first rows and fetches any key it lacks with
 * a one-row database query. queryPeekingForHashJoin peeks the query and, when the peeked count
 * reaches the role-on-cost threshold and the set is not a privacy set, installs a creator that
 * wraps the fetched rows in this class. toHashTable then loads every wrapped row into a bounded
 * cache keyed on the join field and returns a table whose lookups try that cache, then a set of
 * keys known to be absent, then the database.
 */
package kd.bos.orm.query.cache;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.CopiedDataSet2;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.hashjoin.AbstractHashTable;
import kd.bos.db.DB;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.privacy.PrivacyPeekingDataSet;
import kd.bos.xdb.util.LRUCacheMap;

public final class CacheableLazyQueryHashJoinDataSet extends CopiedDataSet2 {

    private static final String name = CacheableLazyQueryHashJoinDataSet.class.getSimpleName();

    private static final String cannot_be_iterate = "Lazy hash dataset can't be iterate!";

    public static PeekingDataSet queryPeekingForHashJoin(SingleQuery query, QueryHashJoinDataSetContext ctx) {

        int roleOnCostThreshold = ctx.getRoleOnCostThreshold();
        int queryTop = ctx.getQueryTop();
        // The context raises queryTop to at least the threshold, so the peek limit is never below
        // the count tested next.
        PeekingDataSet pd = query.queryPeekingWithTopForLazyQuery(name, roleOnCostThreshold, queryTop);
        // Rows looked up by key would skip the privacy centre, so a privacy data set is joined as read.
        if (pd.getPeekingRowCount() == roleOnCostThreshold && !(pd instanceof PrivacyPeekingDataSet)) {

            // The creator gets the fetched rows, the remaining rows and a flag; the remaining rows
            // are unioned in only when the flag is set.
            pd.setDataSetCreator((fetched, remaining, withRemainingData) -> new CacheableLazyQueryHashJoinDataSet(
                    (AbstractDataSet) (withRemainingData ? fetched.union(remaining) : fetched), query, ctx.getCacheSize()));
        }

        return pd;
    }

    private final AbstractDataSet inner;
    private final RowMeta rowMeta;
    private final SingleQuery query;
    /**
     * Maps a key value to its persisted row, sized from the context's cache size.
     */
    private final LRUCacheMap<Object, Row> rowCache;

    /**
     * Keys the database returned no row for, so later lookups skip the query; it has no size limit
     * and is cleared only on close.
     */
    private final Set<Object> nullRowSet = new HashSet<>();

    /**
     * Built on the first cache miss and reused by every later miss: the SQL, its parameter array
     * and the slot in that array holding the key value.
     */
    private String queryRowSql;
    private Object[] queryRowParams;
    private int keyIndex;

    /**
     * Built by the first toHashTable call; later calls return it unchanged, even when given a
     * different key field.
     */
    private HashTable cachedHashTable;

    private CacheableLazyQueryHashJoinDataSet(AbstractDataSet fetchedDataSet, SingleQuery query, int cacheSize) {
        super(fetchedDataSet);

        this.inner = fetchedDataSet;
        this.rowMeta = fetchedDataSet.getRowMeta();
        this.query = query;
        this.rowCache = new LRUCacheMap<>(cacheSize);

    }

    @Override
    public InnerRowIterator createIterator() {
        // Rows are reachable only through toHashTable lookups; every iteration entry point throws.
        throw new IllegalStateException(cannot_be_iterate);
    }

    @Override
    public RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void realClose() {
        inner.realClose();
        nullRowSet.clear();
        rowCache.clear();
    }

    @Override
    public boolean hasNext() {
        throw new IllegalStateException(cannot_be_iterate);
    }

    @Override
    public Row next() {
        throw new IllegalStateException(cannot_be_iterate);
    }

    private Row queryRow(PropertyField field, Object value) {

        if (queryRowSql == null) {
            QFilter addFilter = new QFilter(field.getOriginalPropertyString(), "=", value);
            QFilter filter = query.getWhereFilter();
            filter = filter == null ? addFilter : addFilter.and(filter);

            SingleQuery sq = query.optResetFilter(filter);

            SingleQuery.QueryParameter qp = sq.getQueryParameter();
            queryRowSql = qp.getSql();
            // Limits each lookup to one row; only the first "SELECT " in the SQL is rewritten.
            queryRowSql = queryRowSql.replaceFirst("SELECT ", "SELECT TOP 1 ");
            queryRowParams = qp.getParams();
            // the key filter leads the WHERE clause, so its parameter follows those of the joins
            String head = queryRowSql.substring(0, queryRowSql.indexOf("\r\nWHERE "));
            // Counting the "?" marks before WHERE gives the key's slot: with two join placeholders
            // ahead of it, keyIndex is 2, the third parameter.
            keyIndex = head.length() - head.replace("?", "").length();
        } else {
            // Reuses the SQL and the shared parameter array, overwriting only the key slot.
            queryRowParams[keyIndex] = value;
        }

        // Returns the first matching row persisted with the wrapped set's row metadata, or null
        // when nothing matches.
        return DB.query(this.query.getDBRoute(), queryRowSql, queryRowParams, (rs) -> {

            if (rs.next()) {
                AbstractRow row = (AbstractRow) RowFactory.createRow(rowMeta, rs);
                return row.persist();
            }

            return null;
        });

    }

    @SuppressWarnings("unchecked")
    @Override
    public HashTable toHashTable(String keyField) {

        if (cachedHashTable == null) {
            // Lowercased so both the metadata index and the alias comparison below match.
            keyField = keyField.toLowerCase(Locale.ENGLISH);
            int fieldIndex = rowMeta.getFieldIndex(keyField);
            // Drains the wrapped rows into the cache keyed on the join field; with duplicate keys
            // the later row wins.
            while (inner.hasNext()) {
                Row row = ((AbstractRow) inner.next()).persist();

                rowCache.put(row.get(fieldIndex), row);
            }

            PropertyField field = null;
            // Finds the select field whose alias equals the key field, which becomes the filter
            // column for database lookups; it stays null when no alias matches.
            for (PropertyField pf : query.getSelectFields()) {
                if (keyField.equals(pf.getAlias().toLowerCase(Locale.ENGLISH))) {
                    field = pf;
                    break;
                }
            }

            // Effectively final copies for the anonymous table below.
            PropertyField whereField = field;
            String keyField2 = keyField;
            cachedHashTable = new AbstractHashTable() {

                // Holds the last lookup result; it is shared by every lookup on this table.
                private Row row;

                @Override
                public RowMeta getRowMeta() {
                    return rowMeta;
                }

                @Override
                public Row lookup(Object key) {
                    // Order matters: a cache hit returns directly, a known-absent key returns null
                    // without a query, and only then is the database asked, the result being
                    // cached or recorded as absent.
                    row = rowCache.get(key);
                    if (row != null) {
                        return row;
                    }

                    if (nullRowSet.contains(key)) {
                        return null;
                    }

                    row = CacheableLazyQueryHashJoinDataSet.this.queryRow(whereField, key);
                    if (row != null) {
                        rowCache.put(key, row);
                        return row;
                    }

                    nullRowSet.add(key);
                    return null;
                }

                @Override
                public void close() {
                }

                @Override
                public boolean exceedMemory() {
                    return false;
                }

                @Override
                public String getKeyField() {
                    return keyField2;
                }

                @Override
                public DataSet toDataSet() {
                    throw new IllegalStateException("Lazy hash dataset can't be toDataSet!");
                }

            };

        }

        return cachedHashTable;
    }

}
