package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenveDex.start.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the plug-in starts BtService; initSDK and Bluetooth on/off report BLE support and state. */
@RunWith(RobolectricTestRunner.class)
public class BtServiceTest {
	private static void switchBluetooth(Engine engine, int state) {
		shadowOf(engine.sensor.adapter).setState(state);
		engine.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, state));
		engine.runAndroid();
	}

	@Test
	public void initSdkAndBluetoothBroadcastsReportTheState() throws Throwable {
		Engine engine = new Engine();
		engine.call("uexDiaper", "initSDK");
		switchBluetooth(engine, BluetoothAdapter.STATE_OFF);
		switchBluetooth(engine, BluetoothAdapter.STATE_ON);
		shadowOf(engine.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		engine.call("uexDiaper", "initSDK");

		String callback = "javascript:uexDiaper.initSdkCallback";
		assertEquals(java.util.Arrays.asList(callback + "('1');", callback + "('2');", callback + "('1');",
				callback + "('0');"), engine.callbacks);
	}
}
