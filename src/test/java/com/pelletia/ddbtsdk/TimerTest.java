/*
 * Checks the plug-in's two timer calls against the callback list of Engine. startTimerTask fires
 * timerCallback once after its delay, and stopTimerTask cancels a pending one. startTimer repeats
 * timeTickCallback each period, and a later startTimer with a longer period replaces the running
 * one.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenveDex.start.Engine;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the alarm of startTimerTask and the tick of startTimer. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	private static final String TIMER = "javascript:uexDiaper.timerCallback();";
	private static final String TICK = "javascript:uexDiaper.timeTickCallback();";

	@Test
	public void theAlarmFiresOnceUnlessStopped() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "startTimerTask", "300");
		// 600 ms is twice the 300 ms delay, long enough for a second callback to show if the alarm
		// repeated.
		engine.waitMs(600);
		assertEquals(Collections.singletonList(TIMER), engine.callbacks);
		engine.call("uexDiaper", "startTimerTask", "300");
		// Stopped before its 300 ms are up, the second alarm adds nothing to the list.
		engine.call("uexDiaper", "stopTimerTask");
		engine.waitMs(600);
		assertEquals(Collections.singletonList(TIMER), engine.callbacks);
	}

	@Test
	public void theTickComesEveryPeriodAndANewPeriodReplacesTheOld() throws Throwable {
		Engine engine = Page.started();
		long started = System.nanoTime();
		engine.call("uexDiaper", "startTimer", "200");
		engine.waitMs(1100);
		int ticks = Collections.frequency(engine.callbacks, TICK);
		// The tick count is bounded by the periods that really passed, so a slow run does not
		// fail: at least 3, and at most one more than elapsed time divided by 200 ms.
		long periods = (System.nanoTime() - started) / 200_000_000L;
		assertTrue("ticks: " + ticks + " in " + periods + " periods", ticks >= 3 && ticks <= periods + 1);
		engine.call("uexDiaper", "startTimer", "5000");
		// With a 5000 ms period no tick falls in the next 1000 ms, so any tick seen there would
		// come from the old 200 ms timer.
		engine.callbacks.clear();
		engine.waitMs(1000);
		assertEquals(Collections.emptyList(), engine.callbacks);
	}
}
