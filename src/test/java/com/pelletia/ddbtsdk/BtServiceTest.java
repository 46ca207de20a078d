/*
 * Drives BtService under Robolectric. Bluetooth state changes are set on the shadow adapter and
 * broadcast, and the page's initSdkCallback value is checked after each one. The service is then
 * started by hand to see that a repeat start swaps its wake lock rather than adding one and keeps
 * the foreground notification. The stop broadcast stops the service and frees the lock, and a
 * later start hears Bluetooth changes again.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.zenveDex.start.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 1: the plug-in starts BtService; initSDK and Bluetooth on/off report BLE support and state. */
@RunWith(RobolectricTestRunner.class)
public class BtServiceTest {
	/**
	 * Sets the adapter's state and sends the matching system broadcast. It then runs queued
	 * main-thread work, so the receiver has answered before the caller reads the callbacks.
	 */
	private static void switchBluetooth(Engine engine, int state) {
		shadowOf(engine.sensor.adapter).setState(state);
		engine.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, state));
		engine.runAndroid();
	}

	/**
	 * Starts BtService directly with the manualStartService extra, then lets its start run.
	 */
	private static void startByHand(Engine engine) {
		engine.app.startService(new Intent(engine.app, BtService.class)
				.putExtra("manualStartService", "manualStartService"));
		engine.runAndroid();
	}

	@Test
	public void initSdkAndBluetoothBroadcastsReportTheStateWhileTheServiceRuns() throws Throwable {
		Engine engine = new Engine();
		engine.call("uexDiaper", "initSDK");
		switchBluetooth(engine, BluetoothAdapter.STATE_OFF);
		switchBluetooth(engine, BluetoothAdapter.STATE_ON);
		shadowOf(engine.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		engine.call("uexDiaper", "initSDK");

		String callback = "javascript:uexDiaper.initSdkCallback";
		// Traced in order: initSDK gives '1', Bluetooth off gives '2', Bluetooth on again gives
		// '1', and initSDK with BLE reported missing gives '0'.
		assertEquals(Arrays.asList(callback + "('1');", callback + "('2');", callback + "('1');",
				callback + "('0');"), engine.callbacks);

		// Another start holds one wake lock, not two, and the service stays in the foreground.
		shadowOf(engine.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BtService service = BtService.getInstance();
		// This is the lock held before the restart; afterwards it must be released and a newer one
		// held.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		startByHand(engine);
		assertFalse(first.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A nonzero id shows that the service still posted a foreground notification.
		assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());

		// The stop broadcast ends it; started again, it hears Bluetooth's state once more.
		engine.app.sendBroadcast(new Intent(GattAttributes.ACTION_DIAPER_STOP_SERVICE));
		engine.runAndroid();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		startByHand(engine);
		engine.callbacks.clear();
		// Only this single '2' may appear after the restart, so the new start answers a state
		// change exactly once.
		switchBluetooth(engine, BluetoothAdapter.STATE_OFF);
		assertEquals(Arrays.asList(callback + "('2');"), engine.callbacks);
	}
}
