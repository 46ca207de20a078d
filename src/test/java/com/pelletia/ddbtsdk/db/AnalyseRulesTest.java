package com.pelletia.ddbtsdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelletia.ddbtsdk.Page;
import com.zenveDex.start.Engine;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the database jobs: bad samples, utc back-computation, rollback, week of year. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseRulesTest {
	@Test
	public void badSamplesAreDroppedAMissingUtcIsBackComputedAndAFailedBatchRollsBack() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "initDatabase", "{\"databaseName\":\"rules.db\",\"databaseVersion\":1}");
		engine.call("uexDiaper", "createTable");
		// A job over rows that are all dropped still ends.
		engine.call("uexDiaper", "insertData", new Rows().pee(300, 2000, 8).toString());
		// The batch's only sample reads 2000 and is dropped, so the job runs over nothing.
		engine.call("uexDiaper", "doJobInBackground", Rows.job(1));
		Page.await(engine, "javascript:uexDiaper.getDiaperInfoCb('{\"isDone\":true");
		engine.callbacks.clear();
		// No utc row, only the plug-in row (27); the reading of 2000 at 4200 s is below the sensor's range.
		engine.call("uexDiaper", "insertData", new Rows().add(27, 0, -1, -1, 0, 0).pee(600, 12000, 1)
				.pee(4200, 2000, 2).pee(7800, 10000, 3).toString());

		// Bracketing the job in seconds bounds the back-computed start.
		long before = System.currentTimeMillis() / 1000;
		engine.call("uexDiaper", "doJobInBackground", Rows.job(1));
		Page.await(engine, "javascript:uexDiaper.getDiaperInfoCb('{\"isDone\":true");
		long after = System.currentTimeMillis() / 1000;

		// The start is back-computed from now and the page's diaperTimestamp (14400 s).
		DatabaseMgr db = DatabaseMgr.getInstance(engine.app);
		JSONObject bubu = new JSONArray(db.selectSql("SELECT SUM(xxCount) AS pee, MIN(startTime) AS start FROM bubu"))
				.getJSONObject(0);
		// Of the three samples, the reading of 2000 is dropped, leaving 2 pees.
		assertEquals(2, bubu.getInt("pee"));
		// Start = now - 14400; a job run at 20000 s stores 5600.
		assertTrue(bubu.getLong("start") >= before - 14400 && bubu.getLong("start") <= after - 14400);

		// dataIndex 3 is stored already, so the new row 9 goes back out with it.
		engine.call("uexDiaper", "insertData", new Rows().pee(9000, 9000, 9).pee(7800, 10000, 3).toString());
		assertEquals(0, new JSONArray(db.selectSql("SELECT * FROM originalData WHERE dataIndex=9")).length());
		// Four pee rows: one from the first batch and three from the second; the refused batch
		// adds none.
		assertEquals(4, new JSONArray(db.selectSql("SELECT * FROM originalData WHERE type=25")).length());
	}

	private static long noon(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// Clearing drops the current time's fields, so only the date and noon are set.
		c.clear();
		c.set(year, month, day, 12, 0);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void weekOfYearCountsFromTheFirstOfJanuary() {
		// Weeks run in 7-day blocks from January 1: (day of year - 1) / 7 + 1, so February 10, day
		// 41, is 40 / 7 + 1 = 6.
		assertEquals(1, BubuUtilTool.theWeek(noon(2026, Calendar.JANUARY, 7)));
		assertEquals(2, BubuUtilTool.theWeek(noon(2026, Calendar.JANUARY, 8)));
		assertEquals(6, BubuUtilTool.theWeek(noon(2026, Calendar.FEBRUARY, 10)));
		// 2024 is a leap year: March 1 is day 61, so week 9.
		assertEquals(9, BubuUtilTool.theWeek(noon(2024, Calendar.MARCH, 1)));
		// December 31 is day 365, giving a 53rd week of one or two days.
		assertEquals(53, BubuUtilTool.theWeek(noon(2026, Calendar.DECEMBER, 31)));
		BubuDate date = new BubuDate();
		BubuUtilTool.utcToDate(noon(2024, Calendar.MARCH, 1), date);
		assertEquals(2024, date.getYyyy());
		// The month is 0-based, as in Calendar.
		assertEquals(Calendar.MARCH, date.getMth());
		assertEquals(1, date.getDd());
		assertEquals(9, date.getWth());
	}
}
