/*
 * Starts TimerService directly under Robolectric and checks both how long it waits and how it
 * divides a timeout. The first test passes a time_out of 300 in the start intent and expects
 * exactly one timerCallback no sooner than 300 ms later. It then passes a time_out of 0, which
 * must call back as soon as the Android side runs. The second test calls the private
 * getTimerConfig and changeConfig by reflection and reads the period chosen at each step.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenveDex.start.Engine;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** TimerService: started by hand with a time_out, it ends in timeoutCallback. */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {
	@Test
	public void aStartWithATimeoutEndsInTheTimerCallback() throws Throwable {
		Engine engine = Page.started();
		Intent intent = new Intent(engine.app, TimerService.class)
				.putExtra("manualStartService", "manualStartService").putExtra("time_out", 300);
		long started = System.nanoTime();
		Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
		Page.await(engine, "javascript:uexDiaper.timerCallback();");
		// The elapsed time since just before the start must reach 300 ms (300 000 000 ns), so a
		// callback that comes early fails.
		assertTrue(System.nanoTime() - started >= 300_000_000L);
		// Another 400 ms with the list still holding one entry shows that the timer does not
		// repeat.
		engine.waitMs(400);
		assertEquals(Collections.singletonList("javascript:uexDiaper.timerCallback();"), engine.callbacks);

		// A timeout of 0 calls back at once.
		engine.callbacks.clear();
		// The same intent is reused, and putExtra replaces the earlier time_out with 0.
		Robolectric.buildService(TimerService.class, intent.putExtra("time_out", 0)).create().startCommand(0, 2);
		// Only runAndroid is called, with no wait, so the callback must come without delay.
		engine.runAndroid();
		assertEquals(Collections.singletonList("javascript:uexDiaper.timerCallback();"), engine.callbacks);
	}

	/** Whole minutes first, then the rest: 150000 ms runs 60000 + 60000 + 30000. */
	@Test
	public void theTimeoutIsSplitIntoMinutesAndTheRest() {
		TimerService service = Robolectric.buildService(TimerService.class).create().get();
		// getTimerConfig returns true for 150000 ms, and each changeConfig takes the next period:
		// two whole minutes of 60000 ms, then the 30000 ms left.
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(service, "getTimerConfig",
				ClassParameter.from(int.class, 150000)));
		int[] periods = new int[3];
		for (int i = 0; i < periods.length; i++) {
			ReflectionHelpers.callInstanceMethod(service, "changeConfig");
			periods[i] = ReflectionHelpers.getField(service, "timerPeriod");
		}
		assertEquals(60000, periods[0]);
		assertEquals(60000, periods[1]);
		assertEquals(30000, periods[2]);
		// After the three steps both counters are spent down to 0.
		assertEquals(0, (int) ReflectionHelpers.getField(service, "minTimeout"));
		assertEquals(0, (int) ReflectionHelpers.getField(service, "secTimeout"));
	}
}
