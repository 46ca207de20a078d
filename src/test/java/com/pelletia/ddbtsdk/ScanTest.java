/*
 * Drives an LE scan through scanDev and feeds two adverts that must not be listed to every scan
 * callback the shadow adapter holds: one with another maker's data and one cut off inside the
 * maker's data. The test takes the first scanCallback('1' script, which must already name
 * Page.MAC, then the scanCallback('2' script that ends the scan. Last, it checks that no decoded
 * callback script names either foreign address.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zenveDex.start.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the LE scan lists diaper adverts only and ends with state 2 when its time is up. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	@Test
	public void scanListsTheSensorButNotForeignAdverts() throws Throwable {
		Engine engine = new Engine();
		engine.call("uexDiaper", "initSDK");
		engine.call("uexDiaper", "scanDev", "1");
		String found = Page.await(engine, "javascript:uexDiaper.scanCallback('1'");

		BluetoothDevice other = engine.sensor.adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
		BluetoothDevice cut = engine.sensor.adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
		// Both adverts go to every registered callback, so they reach the scan whichever callback
		// it registered.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(engine.sensor.adapter).getLeScanCallbacks()) {
			// Another maker's data, and a record cut off inside the maker's data.
			callback.onLeScan(other, -50, new byte[] {2, 0x01, 0x06, 5, (byte) 0xFF, 0x69, 0x69, 0x02, 0x02, 0});
			callback.onLeScan(cut, -50, new byte[] {2, 0x01, 0x06, 5, (byte) 0xFF, 0x69});
		}
		String finished = Page.await(engine, "javascript:uexDiaper.scanCallback('2'");

		assertTrue(found.contains("\"mac\":\"" + Page.MAC + "\""));
		assertTrue(finished.contains("\"mac\":\"" + Page.MAC + "\""));
		// Both foreign devices share the prefix AA:BB:CC:DD:EE, so one search covers them in every
		// callback script.
		for (String script : engine.callbacks) {
			assertFalse(Page.decoded(script).contains("AA:BB:CC:DD:EE"));
		}
	}
}
