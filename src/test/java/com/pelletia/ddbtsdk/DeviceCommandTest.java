package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenveDex.start.Engine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: each device command is a frame written to the sensor; answers come back as packets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandTest {
	@Test
	public void eachCommandReachesTheSensor() throws Throwable {
		Engine engine = Page.connected();
		String mac = Page.MAC;
		engine.sensor.battery = 14321;
		engine.call("uexDiaper", "getStatus", mac);
		engine.call("uexDiaper", "startGetData", mac, "1", "2", "0");
		engine.call("uexDiaper", "stopGetData", mac);
		engine.call("uexDiaper", "setUTCTime", mac);
		engine.call("uexDiaper", "getBattery", mac);
		engine.call("uexDiaper", "getFirmwareVersion", mac);
		engine.call("uexDiaper", "getDevVersion", mac);
		engine.call("uexDiaper", "getDiaperCount", mac);
		engine.call("uexDiaper", "getSensorRtData", mac);
		engine.call("uexDiaper", "getFlashCount", mac);
		engine.call("uexDiaper", "startTest", mac, "1");
		engine.call("uexDiaper", "startTest", mac, "2");
		engine.call("uexDiaper", "startTest", mac, "3");
		engine.call("uexDiaper", "startTest", mac, "4");
		engine.call("uexDiaper", "cleanDeviceData", mac);
		// A device that is not connected gets nothing.
		engine.call("uexDiaper", "getBattery", "AA:BB:CC:DD:EE:FF");
		engine.call("uexDiaper", "cleanDeviceData", "AA:BB:CC:DD:EE:FF");
		Page.await(engine, "javascript:uexDiaper.recPktCallback('" + mac + "','{\"type\":33,\"battery\":14321}');");

		List<byte[]> frames = engine.sensor.frames;
		assertEquals(14, frames.size());
		assertArrayEquals(Page.bytes(0x15), frames.get(0));
		assertArrayEquals(Page.bytes(0x11, 1, 1, 0, 2, 0, 0), frames.get(1));
		assertArrayEquals(Page.bytes(0x11, 0), frames.get(2));
		assertEquals(0x10, frames.get(3)[0]);
		assertArrayEquals(Page.bytes(0x21), frames.get(4));
		assertArrayEquals(Page.bytes(0x23, 2, 0, 0, 0), frames.get(5));
		assertArrayEquals(Page.bytes(0x14), frames.get(6));
		assertArrayEquals(Page.bytes(0x12), frames.get(7));
		assertArrayEquals(Page.bytes(0x15), frames.get(8));
		assertArrayEquals(Page.bytes(0x29), frames.get(9));
		assertArrayEquals(Page.bytes(0x27, 0), frames.get(10));
		assertArrayEquals(Page.bytes(0x27, 4), frames.get(11));
		assertArrayEquals(Page.bytes(0x27, 7), frames.get(12));
		assertArrayEquals(Page.bytes(0x26), frames.get(13));
		assertTrue(engine.sensor.records.isEmpty());
		assertTrue(engine.callbacks.contains("javascript:uexDiaper.cleanDeviceDataCallback('"
				+ "\\u007b\\u0022devID\\u0022:\\u0022" + mac + "\\u0022,\\u0022isClean\\u0022:1\\u007d');"));
		assertTrue(engine.callbacks.contains("javascript:uexDiaper.cleanDeviceDataCallback('"
				+ "\\u007b\\u0022devID\\u0022:\\u0022AA:BB:CC:DD:EE:FF\\u0022,\\u0022isClean\\u0022:0\\u007d');"));
	}
}
