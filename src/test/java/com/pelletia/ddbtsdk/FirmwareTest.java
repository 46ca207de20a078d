/*
 * Sends the bundled firmware image to the sensor. getFirmwareImgVer reports 3, upgradeFirmwareInit
 * reports the frame count, and each loopUpgradeFirmware sends one frame and answers '1'. After
 * setEndUpgradeFirmware, the sensor must hold the image byte for byte.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenveDex.R;
import com.zenveDex.start.Engine;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the firmware image's version, its frame count and its frames sent one by one. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	@Test
	public void theImageGoesToTheSensorFrameByFrame() throws Throwable {
		Engine engine = Page.connected();
		byte[] image = Page.raw(engine, R.raw.diaper_image);

		engine.call("uexDiaper", "getFirmwareImgVer");
		engine.call("uexDiaper", "upgradeFirmwareInit");
		// Each data frame holds 16 image bytes, rounded up, plus one start frame and one end
		// frame. For example, a 40-byte image gives 3 + 2 = 5 frames.
		int frames = (image.length + 15) / 16 + 2;
		assertEquals("javascript:uexDiaper.firmwareImgVerCallback('3');", engine.callbacks.get(0));
		assertEquals("javascript:uexDiaper.firmwareInitCallback('" + frames + "');", engine.callbacks.get(1));

		for (int i = 0; i < frames; i++) {
			engine.call("uexDiaper", "loopUpgradeFirmware", Page.MAC);
			assertEquals("javascript:uexDiaper.loopUpgradeFirmwareCallback('1');", engine.callbacks.get(2 + i));
		}
		engine.call("uexDiaper", "setEndUpgradeFirmware");
		for (int waited = 0; waited < 5000 && engine.sensor.upgradedImage == null; waited += 20) {
			engine.waitMs(20);
		}
		assertArrayEquals(image, engine.sensor.upgradedImage);

		// A stream that reports less than it holds is still read whole.
		int half = image.length / 2;
		// The two joined streams report only the first half as available, yet the frame count must
		// still match the whole image.
		assertEquals(frames, BtSDK.getInstance().upgradeFirmwareInit(new SequenceInputStream(
				new ByteArrayInputStream(image, 0, half), new ByteArrayInputStream(image, half, image.length - half)), 0));
	}
}
