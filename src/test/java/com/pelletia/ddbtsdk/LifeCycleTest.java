/*
 * Two checks of uexDiaper. getStorageDir answers the external storage path split on '/' as a JSON
 * array, without the empty piece before the leading slash. getData runs two counters that each
 * answer once per count from 1 upward, and stopData halts both until getData starts them again.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenveDex.start.Engine;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 and 12: the storage path's segments, and getData's counters until stopData. */
@RunWith(RobolectricTestRunner.class)
public class LifeCycleTest {
	@Test
	public void getStorageDirAnswersThePathSegments() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "getStorageDir");
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		JSONArray segments = new JSONArray();
		// substring(1) drops the leading slash; for example, /storage/emulated/0 gives
		// ["storage","emulated","0"].
		for (String segment : path.substring(1).split("/")) {
			segments.put(segment);
		}
		assertEquals("javascript:uexDiaper.storage_path_callback('" + segments + "');", engine.callbacks.get(0));
	}

	@Test
	public void getDataCountsOnBothThreadsUntilStopData() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "getData");
		engine.waitMs(500);
		engine.call("uexDiaper", "stopData");
		engine.waitMs(300);
		int last1 = 0;
		int last2 = 0;
		for (String script : engine.callbacks) {
			// Splitting on quotes puts the thread name at index 1 and the count at index 3.
			String[] parts = script.split("'");
			int count = Integer.parseInt(parts[3]);
			if (parts[1].equals("thread1")) {
				// Each thread's count must rise by exactly one, so no count is lost or repeated.
				assertEquals(last1 + 1, count);
				last1 = count;
			} else {
				assertEquals("thread2", parts[1]);
				assertEquals(last2 + 1, count);
				last2 = count;
			}
		}
		assertTrue(last1 >= 2 && last2 >= 2);
		int stopped = engine.callbacks.size();
		// Another 300 ms after stopping adds no callback, so both counters have ended.
		engine.waitMs(300);
		assertEquals(stopped, engine.callbacks.size());

		// getData after stopData counts again.
		engine.call("uexDiaper", "getData");
		engine.waitMs(300);
		engine.call("uexDiaper", "stopData");
		assertTrue(engine.callbacks.size() > stopped);
	}
}
