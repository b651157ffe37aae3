// Stand-in for the platform's result-set callback.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
