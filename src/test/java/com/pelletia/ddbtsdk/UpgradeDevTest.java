/*
 * Calls upgradeDev on a connected sensor and checks that the device receives the
 * plugin_diaper_detector_nosuspend image byte for byte, with one progress callback per frame. A
 * second run goes straight through BtDevManager with a 32-byte file, so it covers an image whose
 * length divides evenly by 16.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenveDex.R;
import com.zenveDex.start.Engine;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** upgradeDev: BtAsyncTask sends plugin_diaper_detector_nosuspend and reports its progress. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDevTest {
	@Test
	public void upgradeDevSendsTheImageWithProgress() throws Throwable {
		Engine engine = Page.connected();
		byte[] image = Page.raw(engine, R.raw.plugin_diaper_detector_nosuspend);
		engine.call("uexDiaper", "upgradeDev", Page.MAC, "x");
		// The frame count is the number of whole 16-byte chunks plus 1, plus 2 more: a 100-byte
		// image, for example, gives 100 / 16 + 1 + 2 = 9 frames.
		int frames = image.length / 16 + 1 + 2;
		// The last progress value is (frames - 1) * 100 / frames, for example 8 * 100 / 9 = 88 for
		// 9 frames, so 100 itself never appears.
		Page.await(engine, "javascript:uexDiaper.dev_upgrade_callback(0,0,'" + (frames - 1) * 100 / frames + "');");
		for (int waited = 0; waited < 5000 && engine.sensor.upgradedImage == null; waited += 20) {
			engine.waitMs(20);
		}

		assertArrayEquals(image, engine.sensor.upgradedImage);
		List<String> progress = new ArrayList<String>();
		for (int i = 0; i < frames; i++) {
			// Progress for frame i is 100 * i / frames, truncated, from 0 for the first frame up
			// to the value awaited above.
			progress.add("javascript:uexDiaper.dev_upgrade_callback(0,0,'" + (int) (100f * i / frames) + "');");
		}
		assertEquals(progress, engine.callbacks);

		// An image whose length is a multiple of 16 arrives whole too.
		byte[] even = Arrays.copyOf(image, 32);
		File file = new File(engine.app.getCacheDir(), "even.bin");
		Files.write(file.toPath(), even);
		engine.sensor.upgradedImage = null;
		BtDevManager.getInstance().upgradeDev(Page.MAC, file.getPath());
		for (int waited = 0; waited < 5000 && engine.sensor.upgradedImage == null; waited += 20) {
			engine.waitMs(20);
		}
		assertArrayEquals(even, engine.sensor.upgradedImage);
	}
}
