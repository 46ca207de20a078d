/*
 * Seeds the fake sensor with three stored records, asks for them with startGetData, and keeps only
 * the decoded recPktCallback scripts for the sensor. Records 0x1F and 0x19 come back as JSON of
 * type 31 and 25, and the 0x30 record gives no packet, so two remain.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;

import com.zenveDex.start.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: every notify packet reaches the page as recPktCallback(mac, json). */
@RunWith(RobolectricTestRunner.class)
public class DevicePacketTest {
	@Test
	public void dataPacketsReachThePageAndUnknownOnesDoNot() throws Throwable {
		Engine engine = Page.connected();
		engine.sensor.records.clear();
		engine.sensor.record(0x1F, 2, 0, -1, -1, 1700000000L);
		engine.sensor.record(0x30, 2, 60, 1, 1, 0);
		engine.sensor.record(0x19, 2, 3600, 16383, 9000, 0);

		engine.call("uexDiaper", "startGetData", Page.MAC, "0", "2", "0");
		Page.await(engine, "javascript:uexDiaper.recPktCallback('" + Page.MAC + "','{\"type\":25");
		// Waits 100 ms more, so that any packet sent after the type 25 one would also be in the
		// list.
		engine.waitMs(100);

		String prefix = "javascript:uexDiaper.recPktCallback('" + Page.MAC + "','";
		List<String> packets = new ArrayList<String>();
		for (String script : engine.callbacks) {
			if (Page.decoded(script).startsWith(prefix)) {
				packets.add(Page.decoded(script));
			}
		}
		assertEquals(2, packets.size());
		// dataIndex is the record's position among all three records, so the dropped 0x30 record
		// still uses index 1 and the last record shows 2.
		assertEquals(prefix + "{\"type\":31,\"dataIndex\":0,\"bubuID\":2,\"time\":0,\"xData\":-1,\"bData\":-1,"
				+ "\"utc\":1700000000}');", packets.get(0));
		assertEquals(prefix + "{\"type\":25,\"dataIndex\":2,\"bubuID\":2,\"time\":3600,\"xData\":16383,"
				+ "\"bData\":9000,\"utc\":0}');", packets.get(1));
	}
}
