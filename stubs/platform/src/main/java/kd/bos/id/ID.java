// Stand-in for the platform's id service: ids from the DB layer's PostgreSQL sequence.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
	public static String[] genStringIds(int count) {
		return DB.genStringIds("", count);
	}
}
