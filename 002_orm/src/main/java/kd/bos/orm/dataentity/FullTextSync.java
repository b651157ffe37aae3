/*
 * Copies saved entity data into a full-text index through FullTextUpdater. Loading the class saves
 * and registers the shared "all_billno" index if FullTextIndexQuery reports that indexes do not
 * exist. saveFullIndexs does nothing unless full text is enabled. It walks each table of a
 * SaveDataSet that has full-text properties and sends the dirty non-null values in batches: locale
 * tables are keyed by parent oid, and other tables by row oid. In other tables, bill number values
 * are also written to all_billno with the entity number and display names, and deleted rows are
 * removed from the entity's index.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.PropertyValue;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.SaveDataSet;
import kd.bos.orm.query.fulltext.FullTextIndex;
import kd.bos.orm.query.fulltext.FullTextIndexQuery;
import kd.bos.orm.query.fulltext.FullTextIndexWriter;
import kd.bos.orm.query.fulltext.QFullTextQuery;

public class FullTextSync {
    private static Log logger = LogFactory.getLog(FullTextSync.class);

    static {
        // Runs once, on the first use of the class, before any method below.
        if (!isAllBillNoIndexCreated())
            //如果跨业务主键索引没有创建，先创建索引
            createAllBillNoIndex();
    }

    private FullTextSync() {
    }

    private static boolean isFullTextEnable() {
        return QFullTextQuery.isFullTextEnable();
    }

    /**
     * Fetches the updater from the factory on every call instead of caching it.
     */
    private static final FullTextUpdater fu() {
        return FullTextFactory.getFullTextUpdater();
    }

    /**
     * A locale property gets one MatchProperty per Lang value, with only zh_CN flagged true. Any
     * other field gets a single entry with no language. All entries are registered on the index
     * named after the entity type.
     */
    public static void createFullIndexFields(Set<String> fieldsToCreateSet, IDataEntityType dataEntityType) {
        List<MatchProperty> matchProperties = new ArrayList<>();
        for (String field : fieldsToCreateSet) {
            IDataEntityProperty iDataEntityProperty = dataEntityType.getProperties().get(field);
            if (iDataEntityProperty instanceof ILocaleProperty) {
                for (Lang lang : Lang.values()) {
                    MatchProperty matchProperty;
                    if (lang == Lang.zh_CN) {
                        matchProperty = new MatchProperty(field, lang, true);
                    } else {
                        matchProperty = new MatchProperty(field, lang, false);
                    }
                    matchProperties.add(matchProperty);
                }
            } else {
                matchProperties.add(new MatchProperty(field, null, false));
            }
        }
        fu().addProperty(dataEntityType.getName(), matchProperties.toArray(new MatchProperty[0]));
    }

    /**
     * Calls the updater directly, with no check that full text is enabled.
     */
    protected static void delete(String entityName, Object[] pkIds) {
        fu().delete(entityName, pkIds);
    }


    protected static void saveFullIndexs(SaveDataSet dataSet, IDataEntityType dataEntityType) {
        // Returns without touching the index when full text is disabled.
        if (isFullTextEnable() == false) return;
        for (Iterator iterator = dataSet.getTables().iterator(); iterator.hasNext();) {
            ISaveDataTable table = (ISaveDataTable) iterator.next();
            final Map<String, ISimpleProperty> fullIndexProperties = table.getSchema().getFullIndexProperties();
            if (fullIndexProperties.size() > 0) {
                // Locale tables hold per-language text rows and take the update-only path; all
                // other tables can insert, update and delete.
                if (table.getSchema().isLocale()) {
                    saveLocaleFullIndex(fullIndexProperties, table);
                } else {
                    saveFullIndex(fullIndexProperties, table, dataEntityType);
                }
            }
        }
    }

    /**
     * Only sends updates, keyed by the parent oid, so each language's text goes to the index entry
     * of the owning record. Each row's language comes from its locale column, and only zh_CN
     * values are flagged true.
     */
    private static void saveLocaleFullIndex(Map<String, ISimpleProperty> fullIndexProperties, ISaveDataTable table) {
        List<BatchValue> batchUpdateValues = new ArrayList<>();
        final ISaveMetaRow[] saveRows = table.getSaveRows();
        for (int i = 0; i < saveRows.length; i++) {
            List<PropertyValue> propertyValues = new ArrayList<>(saveRows[i].getDirtyValues().size());
            for (IColumnValuePair vp : saveRows[i].getDirtyValues()) {
                // Dirty columns are matched to index properties by column name. A value cleared to
                // null is not sent, so the old indexed text is left as it was.
                final ISimpleProperty property = fullIndexProperties.get(vp.getColumn().getName());
                if (property != null && vp.getValue() != null) {
                    final String locale = (String) saveRows[i].getLocale().getValue();
                    propertyValues.add(new PropertyValue(property.getName(), Lang.from(locale), vp.getValue().toString(), "zh_CN".equals(locale)));
                }
            }
            if (!propertyValues.isEmpty()) {
                final BatchValue bValue = new BatchValue(saveRows[i].getParentOid().getValue(), propertyValues.toArray(new PropertyValue[0]));
                batchUpdateValues.add(bValue);
            }
        }
        // An empty batch is never sent to the updater.
        if (!batchUpdateValues.isEmpty())
            fu().update(table.getSchema().getFullIndexName(), batchUpdateValues.toArray(new BatchValue[0]));
    }

    /**
     * Sorts each row's indexed values into insert or update batches by its operation: only
     * RowOperateType.Insert counts as an insert, and every other operation is sent as an update.
     */
    private static void saveFullIndex(Map<String, ISimpleProperty> fullIndexProperties, ISaveDataTable table, IDataEntityType dataEntityType) {
        List<BatchValue> batchUpdateValues = new ArrayList<>();
        List<BatchValue> batchInsertValues = new ArrayList<>();
        List<BatchValue> batchUpdateBillNoValues = new ArrayList<>();
        List<BatchValue> batchInsertBillNoValues = new ArrayList<>();
        final ISaveMetaRow[] saveRows = table.getSaveRows();
        for (int i = 0; i < saveRows.length; i++) {
            List<PropertyValue> propertyValues = new ArrayList<>(saveRows[i].getDirtyValues().size());
            for (IColumnValuePair vp : saveRows[i].getDirtyValues()) {
                final ISimpleProperty property = fullIndexProperties.get(vp.getColumn().getName());
                if (property != null && vp.getValue() != null) {
                    propertyValues.add(new PropertyValue(property.getName(), null, vp.getValue().toString(), false));
                    //特殊处理 跨业务主键索引
                    //只启用单据编号作为跨业务检索字段
                    if (property.getName().equals(table.getSchema().getBillNo())) {
                        List<PropertyValue> billNoPropertyValues = new ArrayList<>(16);
                        // The bill number value is cast to String, so the bill number column must
                        // hold a String.
                        billNoPropertyValues.add(new PropertyValue("billNo", null, (String) vp.getValue(), false));
                        billNoPropertyValues.add(new PropertyValue("entityNumber", null, dataEntityType.getName(), false));
                        // Adds one billNoEntityName value per display-name language, with only
                        // zh_CN flagged true.
                        for (Map.Entry<String, String> dspEntry : dataEntityType.getDisplayName().entrySet()) {
                            billNoPropertyValues.add(new PropertyValue("billNoEntityName", Lang.from(dspEntry.getKey()), dspEntry.getValue(), "zh_CN".equals(dspEntry.getKey())));
                        }

                        // Keyed by the same row oid as the entity's own index entry.
                        final BatchValue billNoBatchValue = new BatchValue(saveRows[i].getOid().getValue(), billNoPropertyValues.toArray(new PropertyValue[0]));
                        if (saveRows[i].getOperate() == RowOperateType.Insert) {
                            batchInsertBillNoValues.add(billNoBatchValue);
                        } else {
                            batchUpdateBillNoValues.add(billNoBatchValue);
                        }
                    }
                }
            }
            if (!propertyValues.isEmpty()) {
                final BatchValue bValue = new BatchValue(saveRows[i].getOid().getValue(), propertyValues.toArray(new PropertyValue[0]));
                if (saveRows[i].getOperate() == RowOperateType.Insert) {
                    batchInsertValues.add(bValue);
                } else {
                    batchUpdateValues.add(bValue);
                }
            }
        }
        // Batches go out in this order: entity inserts, entity updates, all_billno inserts,
        // all_billno updates, then deletes.
        if (!batchInsertValues.isEmpty())
            fu().insert(table.getSchema().getFullIndexName(), batchInsertValues.toArray(new BatchValue[0]));
        if (!batchUpdateValues.isEmpty())
            fu().update(table.getSchema().getFullIndexName(), batchUpdateValues.toArray(new BatchValue[0]));
        if (!batchInsertBillNoValues.isEmpty()) {
            fu().insert("all_billno", batchInsertBillNoValues.toArray(new BatchValue[0]));
        }
        if (!batchUpdateBillNoValues.isEmpty()) {
            fu().update("all_billno", batchUpdateBillNoValues.toArray(new BatchValue[0]));
        }

        // Deleted row oids are removed only from this entity's index, not from all_billno.
        if (table.getDeleteRows() != null) {
            Object[] oids = new Object[table.getDeleteRows().length];
            for (int i = 0; i < table.getDeleteRows().length; i++) {
                oids[i] = table.getDeleteRows()[i].getOid();
            }
            if (oids.length > 0)
                fu().delete(table.getSchema().getFullIndexName(), oids);
        }
    }

    /**
     * Reports whether FullTextIndexQuery finds the full-text indexes already present.
     */
    protected static boolean isAllBillNoIndexCreated() {
        FullTextIndexQuery fullTextIndexQuery = new FullTextIndexQuery();
        return fullTextIndexQuery.isFullTextIndexesExist();
    }

    /**
     * Saves an "all_billno" index record listing its three fields. Only if that save succeeds does
     * it register billno, entitynumber and one billnoentityname per language, with only zh_CN
     * flagged true. On failure it logs the collected error message and registers nothing.
     */
    public static void createAllBillNoIndex() {
        StringBuilder errorMessage = new StringBuilder();
        FullTextIndexWriter fullTextIndexWriter = new FullTextIndexWriter();
        FullTextIndex fullTextIndex = new FullTextIndex("all_billno", "billno,billnoentityname,entitynumber");
        fullTextIndex.setSyncTime(new Date());
        if (fullTextIndexWriter.saveFullTextIndex(fullTextIndex, errorMessage)) {
            List<MatchProperty> billNoMatchProperties = new ArrayList<>(3);
            MatchProperty billNoMatchProperty = new MatchProperty("billno", null, false);
            MatchProperty entityNumberMatchProperty = new MatchProperty("entitynumber", null, false);
            billNoMatchProperties.add(billNoMatchProperty);
            billNoMatchProperties.add(entityNumberMatchProperty);
            for (Lang lang : Lang.values()) {
                MatchProperty nameMatchProperty;
                if (lang == Lang.zh_CN) {
                    nameMatchProperty = new MatchProperty("billnoentityname", lang, true);
                } else {
                    nameMatchProperty = new MatchProperty("billnoentityname", lang, false);
                }
                billNoMatchProperties.add(nameMatchProperty);
            }
            fu().addProperty("all_billno", billNoMatchProperties.toArray(new MatchProperty[0]));
        } else {
            logger.error(String.format("全文索引all_billno记录保存失败:%s", errorMessage.toString()));
        }
    }

}
