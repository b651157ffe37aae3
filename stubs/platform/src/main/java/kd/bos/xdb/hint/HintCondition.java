// Stand-in for the sharding engine's hint condition: a field, a kind and a value (no sharding here reads them).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
	public HintCondition(String field, FilterType filterType, Object value) {
	}
}
