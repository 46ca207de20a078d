package com.pelletia.uexSkyNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONException;

/**
 * Fires the alarms of local notifications: each alarm carries its SkyAlerm as JSON, is posted as a
 * notification when it fires and, when it repeats, sets its next time.
 */
public class SkyEAlarmReceiver extends BroadcastReceiver {

	public static void addAlerm(Context context, SkyAlerm alerm) {
		setAlarm(context, alerm, alerm.start_time);
	}

	private static void setAlarm(Context context, SkyAlerm alerm, long triggerAtMillis) {
		Intent intent = new Intent(context, SkyEAlarmReceiver.class);
		intent.putExtra(SkyConst.KEY_DATA, alerm.toJson());
		// The request code comes from notifyId, and FLAG_UPDATE_CURRENT puts the newest JSON in
		// the intent, so setting the same notifyId again replaces its alarm. String.valueOf keeps
		// a null id from throwing.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				String.valueOf(alerm.notifyId).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			SkyAlerm alerm = SkyAlerm.fromJson(intent.getStringExtra(SkyConst.KEY_DATA));
			SkyNotification.notification(context, alerm);
			// Counted from now, not from the time it was due, so an alarm that fires late is set
			// once, for its next slot.
			long next = nextTime(alerm, System.currentTimeMillis());
			if (next > 0) {
				setAlarm(context, alerm, next);
			}
		} catch (JSONException e) {
			Log.i("qjp", "SkyEAlarmReceiver bad alarm data:" + e.toString());
		}
	}

	/**
	 * The first time after now at the alarm's hour and minute, on its day of the week, day of the
	 * month or month and day for a weekly, monthly or yearly alarm; -1 when it does not repeat.
	 */
	static long nextTime(SkyAlerm alerm, long now) {
		// The default time zone applies, so hour and minute are local time.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, alerm.hour);
		c.set(Calendar.MINUTE, alerm.minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int step;
		if ("daily".equals(alerm.interval)) {
			step = Calendar.DAY_OF_YEAR;
		} else if ("weekly".equals(alerm.interval)) {
			c.set(Calendar.DAY_OF_WEEK, alerm.day_of_week);
			step = Calendar.WEEK_OF_YEAR;
		} else if ("monthly".equals(alerm.interval)) {
			c.set(Calendar.DAY_OF_MONTH, alerm.day_of_month);
			step = Calendar.MONTH;
		} else if ("yearly".equals(alerm.interval)) {
			c.set(Calendar.MONTH, alerm.month);
			c.set(Calendar.DAY_OF_MONTH, alerm.day_of_month);
			step = Calendar.YEAR;
		} else {
			return -1;
		}
		// The fields set above can lie in the past, such as 08:00 today when it is 09:00, so the
		// loop steps on until the time is strictly after now. A time equal to now is also moved
		// on, so an alarm never sets itself for the instant it fired.
		while (c.getTimeInMillis() <= now) {
			c.add(step, 1);
		}
		return c.getTimeInMillis();
	}
}
