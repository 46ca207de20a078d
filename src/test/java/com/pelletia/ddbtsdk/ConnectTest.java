/*
 * Walks connectDev through its cases. An address never seen in a scan answers '0' with -1. The
 * scanned sensor answers '1' with 0 after three frames are written to it. disconnectDev closes the
 * link. A sensor out of range answers '0' with 0 once 18 seconds of main-looper time pass.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenveDex.start.Engine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: connect with UTC sync and version request, disconnect, unknown MAC, timeout. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Test
	public void connectSyncsTheSensorAndTimesOutWhenItIsGone() throws Throwable {
		// Epoch seconds before connecting; this is the lower bound for the time carried in the UTC
		// frames.
		long before = System.currentTimeMillis() / 1000;
		Engine engine = new Engine();
		engine.call("uexDiaper", "initSDK");
		engine.call("uexDiaper", "connectDev", "AA:BB:CC:DD:EE:FF");
		Page.await(engine, "javascript:uexDiaper.connectCallback('AA:BB:CC:DD:EE:FF','0',-1);");
		engine.call("uexDiaper", "scanDev", "1");
		Page.await(engine, "javascript:uexDiaper.scanCallback('1'");
		engine.call("uexDiaper", "connectDev", Page.MAC);
		Page.await(engine, "javascript:uexDiaper.connectCallback('" + Page.MAC + "','1',0);");

		assertEquals(3, engine.sensor.frames.size());
		// The first two frames are UTC syncs: tag 0x10, then the seconds in four bytes, low byte
		// first. For example, 1700000000 is 0x6553F100, sent as 00 F1 53 65.
		for (int i = 0; i < 2; i++) {
			byte[] utc = engine.sensor.frames.get(i);
			assertEquals(0x10, utc[0]);
			long seconds = (utc[1] & 0xFFL) | (utc[2] & 0xFFL) << 8 | (utc[3] & 0xFFL) << 16 | (utc[4] & 0xFFL) << 24;
			assertTrue(seconds >= before && seconds <= before + 60);
		}
		// The third frame is the version request: 0x23, 0x02 and three zero bytes.
		assertArrayEquals(new byte[] {0x23, 0x02, 0, 0, 0}, engine.sensor.frames.get(2));

		engine.call("uexDiaper", "disconnectDev", Page.MAC);
		assertTrue(engine.sensor.linkClosed());

		engine.sensor.inRange = false;
		engine.callbacks.clear();
		engine.call("uexDiaper", "connectDev", Page.MAC);
		// The attempt starts on its own thread, and its 18 s timeout counts from there.
		BtDev dev = BtDevManager.getInstance().getDevs().get(0);
		// Polls for up to five seconds in 10 ms steps. Advancing the looper before CONNECTING
		// would let the 18 s pass before the timeout was posted.
		for (int waited = 0; waited < 5000 && dev.getConnectState() != BtConnectState.CONNECTING; waited += 10) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		Page.await(engine, "javascript:uexDiaper.connectCallback('" + Page.MAC + "','0',0);");
	}
}
