package kd.bos.dataentity.resource.cache;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Loads translations from the database into the distributed cache, with a marker in each account's
 * cache type so the full table is read only once for it.
 */
public class PromptWordCache {

	public static String getPromptWord(String key) {

		return loadPromptWordCache(key);
	}

	private static String loadPromptWordCache(String key) {

		String promptWordStr = null;
		String type = PromptWordCacheMrg.getType4PromptWordRes();
		promptWordStr = PromptWordCacheMrg.getCache(type, key);
		// A non-empty cached value, including the LOADED marker, counts as already loaded and
		// skips the database.
		if (!PromptWordCacheMrg.isLoaded(promptWordStr)) {
			promptWordStr = reloadPromptWord(key);
		} else if (PromptWordCacheMrg.LOADED.equals(promptWordStr)) {
			promptWordStr = null;
		}

		return promptWordStr;
	}

	private static String reloadPromptWord(String key) {

		String promptWordStr = null;
		String sql = "select FPKID id,FResID resid,FLocaleID localeid,FTranslation translation from T_INT_PromptWordTran_L ";
		SqlParameter[] params = new SqlParameter[0];
		String type = PromptWordCacheMrg.getType4PromptWordRes();

		// The whole translation table is read in one pass; entries are keyed by resource id
		// followed directly by locale id.
		if (!PromptWordCacheMrg.isLoaded(PromptWordCacheMrg.getCache(type, PromptWordCacheMrg.LOADED))) {
			DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<String>() {

				@Override
				public String handle(ResultSet rs) {

					try {
						while (rs.next()) {
							PromptWordCacheMrg.putCache(type, rs.getString("resid") + "" + rs.getString("localeid"),
									rs.getString("translation"));
						}
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL,
								new Object[] { String.format("Error:%s", e.getMessage()), e });
					}
					return null;
				}

			});
			// Set after the query, so concurrent first callers may each run the full load.
			PromptWordCacheMrg.loaded(type, PromptWordCacheMrg.LOADED);
		}

		promptWordStr = PromptWordCacheMrg.getCache(type, key);
		// A missing key is marked LOADED so later lookups stop reloading; callers then receive
		// null for it.
		if (StringUtils.isBlank(promptWordStr)) {
			PromptWordCacheMrg.putCache(type, key, PromptWordCacheMrg.LOADED);
		}

		return promptWordStr;
	}

}
