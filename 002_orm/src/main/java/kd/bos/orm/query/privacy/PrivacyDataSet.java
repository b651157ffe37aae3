/*
 * Wraps a query DataSet so its rows come out with privacy values filled in, while the source row
 * meta stays unchanged. Iteration is delegated to a PrivacyDataSetIter built over the source's
 * inner iterator with the grouped privacy field info, and closing this set closes the wrapped
 * source.
 */
package kd.bos.orm.query.privacy;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;

/**
 * 私密字段解密DataSetWrapper
 *
 */
public class PrivacyDataSet extends AbstractDataSet {

	private DataSet dataSet;
	private RowMeta rowMeta;
	// 私密字段查询中主表id列名
	private String pkAlias;
	// 库路由
	private DBRoute dbRoute;
	// 私密字段查询中主表名称
	private String tableName;
	// 按含有私密字段的表名分组的私密字段信息
	Map<String,PrivacyFieldInfo> privacyFieldMap;

	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	protected InnerRowIterator createIterator() {
		// Needs the source to be an AbstractDataSet, as the constructor's cast also does; each
		// call builds a new iterator that starts with an empty batch cache.
		return new PrivacyDataSetIter(((AbstractDataSet)dataSet).innerIterator(),
				privacyFieldMap, pkAlias,  dbRoute,  tableName,rowMeta);
	}

	@Override
	public void realClose() {
		if (dataSet != null) {
			dataSet.close();
		}
	}

	public PrivacyDataSet(DataSet dataSet, String pkAlias,
			DBRoute dbRoute, String tableName,
			Map<String, PrivacyFieldInfo> privacyFields) {
		super("privacy", (AbstractDataSet)dataSet);
		this.dataSet = dataSet;
		this.rowMeta = dataSet.getRowMeta();
		this.pkAlias = pkAlias;
		this.privacyFieldMap = privacyFields;
		this.dbRoute = dbRoute;
		this.tableName = tableName;
	}
}
