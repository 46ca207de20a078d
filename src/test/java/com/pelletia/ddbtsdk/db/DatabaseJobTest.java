/*
 * Opens a database through initDatabase, creates the tables, inserts one diaper's raw rows and
 * runs doJobInBackground jobs 1, 2, 4 and 5, checking the bubu table and the getDiaperInfoCb
 * results. The result helper clears the callbacks, runs one job and parses the JSON of its
 * isDone:true callback. Holding the DatabaseMgr monitor keeps the first job waiting, so the test
 * can see a second request for the same baby refused.
 */
package com.pelletia.ddbtsdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelletia.ddbtsdk.Page;
import com.zenveDex.start.Engine;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: initDatabase, createTable, insertData and doJobInBackground over one baby's diaper. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobTest {
	private static JSONObject result(Engine engine, String job) throws Throwable {
		engine.callbacks.clear();
		engine.call("uexDiaper", "doJobInBackground", job);
		String prefix = "javascript:uexDiaper.getDiaperInfoCb('";
		String script = Page.await(engine, prefix + "{\"isDone\":true");
		// Cuts off the prefix and the closing three characters "');" so that only the JSON object
		// is parsed.
		return new JSONObject(script.substring(prefix.length(), script.length() - 3));
	}

	@Test
	public void jobsAnalyseTheRawRowsAndReportTheDiaper() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "initDatabase", "{\"databaseName\":\"diaper.db\",\"databaseVersion\":1}");
		engine.call("uexDiaper", "initDatabase", "{\"databaseName\":\"diaper.db\"}");
		// The call with both name and version answers 1; a missing version and malformed JSON each
		// answer 0, and the name from the first call stays.
		engine.call("uexDiaper", "initDatabase", "{\"databaseVersion\":1");
		String cb = "javascript:uexDiaper.dbInitCb";
		assertEquals(Arrays.asList(cb + "('1');", cb + "('0');", cb + "('0');"), engine.callbacks);
		assertEquals("diaper.db", DbHelper.databaseName);

		// The start utc is four hours back, so the pees at 600, 4200 and 7800 s all lie before
		// now.
		long start = System.currentTimeMillis() / 1000 - 4 * 3600;
		engine.call("uexDiaper", "createTable");
		engine.call("uexDiaper", "insertData", new Rows().add(31, 0, -1, -1, 0, start)
				.pee(600, 12000, 1).pee(4200, 11000, 2).pee(7800, 10000, 3).add(32, 180, -1, -1, 4, 0).toString());

		// While the first job waits for the database, a second one for the same baby is refused.
		DatabaseMgr db = DatabaseMgr.getInstance(engine.app);
		// Locking the shared DatabaseMgr holds back the first job, and the second job for baby 1
		// answers isDone false at once as the first callback.
		synchronized (db) {
			engine.callbacks.clear();
			engine.call("uexDiaper", "doJobInBackground", Rows.job(1));
			engine.call("uexDiaper", "doJobInBackground", Rows.job(1));
			assertEquals("javascript:uexDiaper.getDiaperInfoCb('{\"isDone\":false,\"babyID\":\"1\",\"jobType\":1,\"data\":{}}');",
					Page.decoded(engine.callbacks.get(0)));
		}
		Page.await(engine, "javascript:uexDiaper.getDiaperInfoCb('{\"isDone\":true");
		// Summed over the day slices that a diaper across midnight is stored in.
		String counts = "SELECT SUM(xxCount) AS pee, SUM(shitCount) AS stool, MAX(bubuID) AS bubuID FROM bubu WHERE babyID=1";
		JSONObject bubu = new JSONArray(db.selectSql(counts)).getJSONObject(0);
		// The three pee samples give 3 pees and no stool in diaper 1.
		assertEquals(3, bubu.getInt("pee"));
		assertEquals(0, bubu.getInt("stool"));
		assertEquals(1, bubu.getInt("bubuID"));

		JSONObject state = result(engine, Rows.job(2)).getJSONObject("data");
		assertEquals(1, state.getInt("bubuID"));
		assertEquals(3, state.getInt("peeCount"));
		// peeUTC is the start plus the offset of the last pee: start + 7800.
		assertEquals(start + 7800, state.getLong("peeUTC"));
		assertTrue(state.getBoolean("querySuccess"));

		result(engine, Rows.job(4));
		// Job 4 leaves the count at 3, and the pee times are stored as offsets, joined in insert
		// order.
		assertEquals(3, new JSONArray(db.selectSql(counts)).getJSONObject(0).getInt("pee"));
		String pees = "SELECT group_concat(peeTimeList) AS pees FROM "
				+ "(SELECT peeTimeList FROM bubu WHERE peeTimeList <> '' ORDER BY _id)";
		assertEquals("600,4200,7800", new JSONArray(db.selectSql(pees)).getJSONObject(0).getString("pees"));
		state = result(engine, Rows.job(5)).getJSONObject("data");
		assertEquals(3, state.getInt("peeCount"));
		assertEquals(start + 7800, state.getLong("peeUTC"));

		// Selected values keep 64-bit integers, and decimals read the same in every locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("[{\"ms\":\"1765000000000\",\"v\":\"1234.57\"}]",
					db.selectSql("SELECT 1765000000000 AS ms, 1234.567 AS v"));
		} finally {
			// Restored in finally so that a failed assert does not leave the German locale for
			// later tests.
			Locale.setDefault(Locale.US);
		}
	}
}
