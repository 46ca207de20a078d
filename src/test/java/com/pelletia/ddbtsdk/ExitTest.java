/*
 * Runs uexDiaper's life-cycle calls, then destroys instances until only the engine's own plug-in
 * is left. Its destroy must clear the alarm, the watchdog timer, the devices, the link and
 * BtService before System.exit(0). A SecurityManager turns that exit into an exception that the
 * test catches, and the state left behind is checked afterwards.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;

import com.zenveDex.start.Engine;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: the life cycle calls, and destroy of the last instance up to the process's exit. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	/** Turns the exit at the end into an exception, so that the test sees everything before it. */
	private static final class NoExit extends SecurityManager {
		/**
		 * The permission checks are empty so that installing this manager refuses nothing but the
		 * exit.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		/**
		 * The message carries the status, so the test can check that it was 0.
		 */
		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	/**
	 * Also runs when the test fails, so the manager never outlives this test.
	 */
	@After
	public void allowExit() {
		System.setSecurityManager(null);
	}

	@Test
	@SuppressWarnings("removal")
	public void destroyOfTheLastInstanceStopsEverythingBeforeTheExit() throws Throwable {
		Engine engine = Page.connected();
		EUExTestObject plugin = (EUExTestObject) engine.plugin("uexDiaper");
		engine.call("uexDiaper", "startTimerTask", "60000");
		engine.call("uexDiaper", "startWatchDog");
		engine.call("uexDiaper", "suspendSDK");
		engine.call("uexDiaper", "log", "going away");
		engine.call("uexDiaper", "openGpsForBLEBgScan");
		AlarmManager alarms = (AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm is scheduled after these calls; destroy must leave none.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertNotNull(ReflectionHelpers.getStaticField(BtFeedDog.class, "dogTimer"));
		assertTrue(EUExTestObject.isRunBackground);
		// openGpsForBLEBgScan opened the system's location settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, engine.otherApps.get(0).getAction());

		// Tags stay unique while instances come and go, so destroy removes the one it is called on.
		EUExTestObject second = new EUExTestObject(engine.activity, engine.view);
		EUExTestObject third = new EUExTestObject(engine.activity, engine.view);
		second.destroy();
		EUExTestObject fourth = new EUExTestObject(engine.activity, engine.view);
		assertNotEquals(third.getObjTag(), fourth.getObjTag());
		third.destroy();
		fourth.destroy();

		String exit = null;
		// Installed only around this destroy, so the exit inside it throws instead of ending the
		// test run.
		System.setSecurityManager(new NoExit());
		try {
			plugin.destroy();
		} catch (SecurityException e) {
			exit = e.getMessage();
		}
		// Removed at once, so the checks below run without it.
		System.setSecurityManager(null);

		assertEquals("exit 0", exit);
		assertTrue(EUExTestObject.isExitApp());
		assertEquals(0, EUExObjectMgr.getInstance().getExistObjCount());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(BtDevManager.getInstance().getDevs().isEmpty());
		assertTrue(engine.sensor.linkClosed());
		assertNull(ReflectionHelpers.getStaticField(BtFeedDog.class, "dogTimer"));
		assertTrue(shadowOf(BtService.getInstance()).isStoppedBySelf());
		assertFalse(engine.callbacks.contains("javascript:uexDiaper.timerCallback();"));
	}
}
