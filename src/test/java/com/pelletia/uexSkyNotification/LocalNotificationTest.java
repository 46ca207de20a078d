/*
 * Builds the activity of class test, clicks the view found by
 * R.color.widget_dialog_title_line_color and reads the alarm this schedules. After waiting past
 * its trigger time, exactly one notification titled Diaper with the text ni hao is posted, and the
 * id 123 is in SkyEUexLocalNotify.notifyIds. The next alarm then falls one year later, on the same
 * day of year give or take one, at the same minute.
 */
package com.pelletia.uexSkyNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import com.zenveDex.R;
import com.zenveDex.start.Engine;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	@Test
	public void theButtonsAlarmPostsTheNotificationAndSetsNextYearsAlarm() throws Exception {
		Engine engine = new Engine();
		test activity = Robolectric.buildActivity(test.class).setup().get();
		((Button) activity.findViewById(R.color.widget_dialog_title_line_color)).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE));
		long firstTime = alarms.peekNextScheduledAlarm().getTriggerAtMs();

		// Waits until 100 ms past the first trigger time, counted from now, so that the alarm has
		// fired.
		engine.waitMs(firstTime - System.currentTimeMillis() + 100);

		List<Notification> posted = shadowOf((NotificationManager) engine.app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Diaper", shadowOf(posted.get(0)).getContentTitle());
		assertEquals("ni hao", shadowOf(posted.get(0)).getContentText());
		assertTrue(SkyEUexLocalNotify.notifyIds.containsKey("123"));

		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(firstTime);
		assertEquals(first.get(Calendar.YEAR) + 1, next.get(Calendar.YEAR));
		// The day of year may shift by one between the two years, for example across a leap day,
		// so a delta of 1 is allowed.
		assertEquals(first.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR), 1);
		assertEquals(first.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
	}
}
