/*
 * Checks writeData's appending. Type 0 writes to Diaper/org.txt and type 1 to Diaper/bubu.txt, and
 * each write answers writeFileCb(3). A call without its text answers 0 and adds nothing.
 */
package com.pelletia;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.zenveDex.start.Engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: writeData appends a line to Diaper/org.txt or Diaper/bubu.txt. */
@RunWith(RobolectricTestRunner.class)
public class EUExFileMgrWriteTest {
	@Test
	public void writeDataAppendsLines() throws Throwable {
		Engine engine = new Engine();
		engine.call("uexSkyFileMgr", "writeData", "0", "first");
		engine.call("uexSkyFileMgr", "writeData", "0", "second");
		engine.call("uexSkyFileMgr", "writeData", "1", "bubu");
		// Without the text argument nothing is appended, so org.txt still ends at second.
		engine.call("uexSkyFileMgr", "writeData", "0");

		String cb = "javascript:uexSkyFileMgr.writeFileCb";
		assertEquals(Arrays.asList(cb + "(3);", cb + "(3);", cb + "(3);", cb + "(0);"), engine.callbacks);
		File folder = new File(Environment.getExternalStorageDirectory(), "Diaper");
		// Each write puts its newline before the text, so two writes give a leading newline and
		// none at the end.
		assertEquals("\nfirst\nsecond", new String(Files.readAllBytes(new File(folder, "org.txt").toPath()),
				StandardCharsets.UTF_8));
		assertEquals("\nbubu", new String(Files.readAllBytes(new File(folder, "bubu.txt").toPath()),
				StandardCharsets.UTF_8));
	}
}
