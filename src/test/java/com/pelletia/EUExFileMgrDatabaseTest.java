/*
 * Checks copyDatabase from the page's side. uexDiaper first names diaper.db and creates its
 * tables, then uexSkyFileMgr is asked to copy it. A plain name answers 1 and gives a byte-for-byte
 * copy. A name with a parent step, or no name at all, answers 2.
 */
package com.pelletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.pelletia.ddbtsdk.Page;
import com.zenveDex.start.Engine;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: copyDatabase copies the app's database into Diaper/ on external storage. */
@RunWith(RobolectricTestRunner.class)
public class EUExFileMgrDatabaseTest {
	@Test
	public void copyDatabaseCopiesTheDatabaseAndRefusesOtherFolders() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "initDatabase", "{\"databaseName\":\"diaper.db\",\"databaseVersion\":1}");
		engine.call("uexDiaper", "createTable");
		// Drops the answers of initDatabase and createTable, so the list below holds only the
		// three copyDatabase answers in call order.
		engine.callbacks.clear();

		engine.call("uexSkyFileMgr", "copyDatabase", "diaper.db");
		engine.call("uexSkyFileMgr", "copyDatabase", "../x");
		engine.call("uexSkyFileMgr", "copyDatabase");

		String cb = "javascript:uexSkyFileMgr.copyDatabaseCb";
		assertEquals(Arrays.asList(cb + "(1);", cb + "(2);", cb + "(2);"), engine.callbacks);
		// The copy sits in Diaper/ under external storage and keeps the database's own file name.
		File copy = new File(Environment.getExternalStorageDirectory(), "Diaper/diaper.db");
		assertArrayEquals(Files.readAllBytes(engine.app.getDatabasePath("diaper.db").toPath()),
				Files.readAllBytes(copy.toPath()));
	}
}
