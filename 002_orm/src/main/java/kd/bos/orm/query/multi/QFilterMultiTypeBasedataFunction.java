/*
 * Rewrites a condition whose value is a MultiBaseDataFilterValue so that it filters on the named
 * basedata, and registers a join from the original property to that basedata's id. apply changes
 * the filter in place and appends the join to the shared MultiQueryParameter's joinFilters, so
 * each such filter adds one more join.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;

/**
 * 转换多类型基础资料作为查询条件<br/>
 * 
 *	条件值为 MultiBaseDataFilterValue 时，将条件属性改写到指定的基础资料上，
 *	并追加一个 joinProperty = 基础资料.id 的关联条件
 *   
 */
public class QFilterMultiTypeBasedataFunction implements Function<QFilter, QFilter> {
	/**
	 * Shared with the caller; apply replaces its joinFilters array.
	 */
	private MultiQueryParameter mp;
	public QFilterMultiTypeBasedataFunction(MultiQueryParameter mp) {
		this.mp = mp;
	}
	@Override
	public QFilter apply(QFilter filter) {
		if(filter == null) {
			return filter;
		}
		Object value = filter.getValue();
		if(value instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue)value;

			String baseDataName = multi.getBaseDataName();
			// A missing basedata name is rejected with IllegalArgumentException.
			if(StringUtils.isEmpty(baseDataName)) {
				throw new IllegalArgumentException("not declare basedtaname!");
			}
			String joinProperty = multi.getJoinProperty();
			String filterProperty  = filter.getProperty();

			// The property must start with joinProperty: joinProperty owner, property owner.name
			// and basedata cust give cust.name. A property shorter than joinProperty makes
			// substring throw.
			int index = joinProperty.length();
			filter.__setProperty(baseDataName + "" + filterProperty.substring(index));

			QFilter join = QFilter.join(joinProperty, baseDataName+".id");
			int length = 1;
			QFilter[] newJoinFilters;
			// The existing joins are copied into an array one longer, with the new join last; a
			// null array starts a one-element array.
			if(mp.joinFilters != null) {
				length = mp.joinFilters.length+1;
				newJoinFilters = new QFilter[length];
				for (int i = 0; i < mp.joinFilters.length; i++) {
					newJoinFilters[i] = mp.joinFilters[i];
				}
				newJoinFilters[length - 1] = join;
			}else {
				newJoinFilters = new QFilter[length];
				newJoinFilters[0]=join;
			}
			mp.joinFilters = newJoinFilters;
		}
		return filter;
	}
	
}
