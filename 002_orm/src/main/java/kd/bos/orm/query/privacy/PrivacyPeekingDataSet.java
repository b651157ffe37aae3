/*
 * Adds privacy value lookup to a PeekingDataSet. The peeked values, remaining data and row meta
 * are handed to the parent, and getDataSet wraps the parent's data set in an anonymous
 * AbstractDataSet whose iterator is a PrivacyDataSetIter. That wrapper is built on the first call
 * and reused afterwards. The other overrides only delegate to the parent.
 */
package kd.bos.orm.query.privacy;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;
import kd.bos.db.PeekingDataSet;

public class PrivacyPeekingDataSet extends PeekingDataSet {

    private DataSet dataSet;
    private RowMeta rowMeta;
    // 私密字段查询中主表id列名
    private String pkAlias;
    // 库路由
    private DBRoute dbRoute;
    // 私密字段查询中主表名称
    private String tableName;

    private Map<String,PrivacyFieldInfo> privacyFieldMap;


    public PrivacyPeekingDataSet(PeekingDataSet dataSet, String pkAlias,
                                 DBRoute dbRoute, String tableName, Map<String,PrivacyFieldInfo> privacyFieldMap) {
        super("PrivacyPeekingDataSet",dataSet.getPeekingValues(), dataSet.getRemaining(), dataSet.getRowMeta());
        this.rowMeta = dataSet.getRowMeta();
        this.pkAlias = pkAlias;
        this.privacyFieldMap = privacyFieldMap;
        this.dbRoute = dbRoute;
        this.tableName = tableName;
    }
    @Override
    public DataSet getDataSet() {
        // dataSet is null until the first call, since the constructor never assigns it.
        if (dataSet == null) {
            AbstractDataSet abstractDataSet = (AbstractDataSet) super.getDataSet();
            dataSet =  new AbstractDataSet("Privacy", abstractDataSet) {

                protected RowMeta createTargetRowMeta() {
                    return abstractDataSet.getRowMeta();
                }

                protected InnerRowIterator createIterator() {
                    // Reads from input 0, which is the parent data set passed to the
                    // AbstractDataSet constructor above.
                    return new PrivacyDataSetIter(getInput(0).innerIterator(),
                            privacyFieldMap, pkAlias,  dbRoute,  tableName,abstractDataSet.getRowMeta());
                }

                @Override
                public void realClose() {
                    if (abstractDataSet != null) {
                        abstractDataSet.close();
                    }
                    // Closing also empties privacyFieldMap, the same map object given to the
                    // constructor, so any other holder of that map sees it empty afterwards.
                    if (privacyFieldMap != null && !privacyFieldMap.isEmpty()) {
                        privacyFieldMap.clear();
                    }
                }
            };
        }
        return dataSet;
    }

    @Override
    public Iterator<Object> peekingRowFieldIterator(String field) {
        return super.peekingRowFieldIterator(field);
    }

    @Override
    public void addListener(Listener l) {
        super.addListener(l);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet getRemaining() {
        return super.getRemaining();
    }

    @Override
    public int getPeekingRowCount() {
        return super.getPeekingRowCount();
    }

    @Override
    public DataSetCreator getDataSetCreator() {
        return super.getDataSetCreator();
    }

    @Override
    public void setDataSetCreator(DataSetCreator dataSetCreator) {
        super.setDataSetCreator(dataSetCreator);
    }
}
