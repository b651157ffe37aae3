/*
 * Checks that ResManager takes translations from the prompt-word table for the request's account
 * and language, and falls back to the source text when no row matches. It also checks that
 * PromptWordCache loads the same table row separately for each account. Each test creates its
 * tables only if they are missing and keys its rows by a nanoTime-based value. It sets
 * RequestContext before querying and, in a finally block, clears the context and deletes its rows.
 */
package kd.bos.dataentity.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

class ResManagerTest {

	/**
	 * Both translation tables share this column layout.
	 */
	private static final String COLUMNS = "(fprojectnumber varchar(80), fresid varchar(200), flocaleid varchar(20), ftranslation varchar(2000))";

	@Test
	void translationFromPromptWordTableAndFallbackToSource() {
		DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS T_INT_PROMPTWORDTRAN_L " + COLUMNS);
		DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS T_INT_PROMPTWORDTRAN_TERM " + COLUMNS);
		DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_cts_termproject (fnumber varchar(80), fenable char(1))");
		// The project number is unique per run, so rows from earlier runs cannot match, and it
		// also serves as the account id.
		String project = "restest-" + System.nanoTime();
		DB.update(DBRoute.base, "INSERT INTO T_INT_PROMPTWORDTRAN_L VALUES (?, ?, ?, ?)",
				new Object[] { project, "Greeting_0", "en_US", "Hello %s" });
		RequestContext rc = RequestContext.get();
		rc.setAccountId(project);
		rc.setUserId("1");
		rc.setLang(Lang.en_US);
		try {
			// The en_US row for Greeting_0 replaces the source text before "Ann" fills %s; Bye_0
			// has no row, so the source text is formatted instead.
			assertEquals("Hello Ann", ResManager.loadKDString("你好%s", "Greeting_0", project, "Ann"));
			assertEquals("再见Ann", ResManager.loadKDString("再见%s", "Bye_0", project, "Ann"));
			assertEquals("你好%s", ResManager.loadKDString("你好%s", "Greeting_0", (String) null, "Ann"));
			// en_US comes from the table row and zh_CN holds the source text.
			LocaleString all = ResManager.getLocaleString("你好%s", "Greeting_0", project);
			assertEquals("Hello %s", all.getItem("en_US"));
			assertEquals("你好%s", all.getItem("zh_CN"));
		} finally {
			rc.setAccountId(null);
			rc.setUserId(null);
			rc.setLang(null);
			DB.update(DBRoute.base, "DELETE FROM T_INT_PROMPTWORDTRAN_L WHERE fprojectnumber = ?", new Object[] { project });
		}
	}

	/** The prompt-word cache reads the table into each account's own cache. */
	@Test
	void promptWordCacheLoadsForEachAccount() {
		DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS T_INT_PROMPTWORDTRAN_L " + COLUMNS);
		// The cache query uses an fpkid column, which the COLUMNS layout lacks.
		DB.execute(DBRoute.base, "ALTER TABLE T_INT_PROMPTWORDTRAN_L ADD COLUMN IF NOT EXISTS fpkid varchar(36)");
		String resId = "pw-" + System.nanoTime();
		DB.update(DBRoute.base, "INSERT INTO T_INT_PROMPTWORDTRAN_L (fresid, flocaleid, ftranslation) VALUES (?, ?, ?)",
				new Object[] { resId, "en_US", "Hello" });
		RequestContext rc = RequestContext.get();
		try {
			for (String account : new String[] { resId + "-a", resId + "-b" }) {
				rc.setAccountId(account);
				// The key is the resource id followed by the locale id; two different accounts
				// must each find the same row.
				assertEquals("Hello", PromptWordCache.getPromptWord(resId + "en_US"));
			}
		} finally {
			rc.setAccountId(null);
			DB.update(DBRoute.base, "DELETE FROM T_INT_PROMPTWORDTRAN_L WHERE fresid = ?", new Object[] { resId });
		}
	}
}
