/*
 * Activity whose button click builds a sample yearly alarm with mode "default" and hands it to
 * SkyEAlarmReceiver.addAlerm, starting one second after the click. Each step is logged under the
 * tag qjp.
 */
package com.pelletia.uexSkyNotification;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenveDex.R;

import java.util.Calendar;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class test extends Activity {

    protected static final String TAG = "qjp";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.platform_update_alert_layout);
	final Button btn = (Button)findViewById(R.color.widget_dialog_title_line_color);
	btn.setOnClickListener(new View.OnClickListener() {
		
	    @Override
	    public void onClick(View arg0) {
		final String[] parm = new String[9];
		Log.i(TAG, "@@@@@@run1");
		if (parm.length < 9) {
		    Log.i(TAG, "@@@@@@run2");
		} else {
		    try {
			Log.i(TAG, "@@@@@@run3");
			String nId = "123";
			// Schedules a single test alarm one second from now.
			long startTime = System.currentTimeMillis() + 1000L;
			String msg = "ni hao";
			String mode = "default";
			Log.i(TAG, "mode=" + mode);
			String interval = "yearly";
			Log.i(TAG, "interval=" + interval);
			// The title is the app_name string, looked up by name through EUExUtil.
			final int appNameId = EUExUtil.getResStringID("app_name");
			final String title = getString(appNameId);
			// 根据毫秒构建天、时、月、年等数据
			// The hour, minute and day fields are all taken from the start time, so the yearly
			// alarm repeats on that same date and at that same time.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(startTime);
			int h = c.get(Calendar.HOUR_OF_DAY);
			int m = c.get(Calendar.MINUTE);
			// Calendar.MONTH is zero-based, so January is stored as 0.
			int month = c.get(Calendar.MONTH);
			int day_of_month = c.get(Calendar.DAY_OF_MONTH);
			int day_of_week = c.get(Calendar.DAY_OF_WEEK);
			int day_of_year = c.get(Calendar.DAY_OF_YEAR);

			// All date fields come from the same Calendar, so for a start time of 14:05 on 3
			// March, hour is 14, minute is 5 and month is 2.
			SkyAlerm alerm = new SkyAlerm();
			alerm.mode = mode;
			alerm.title = title;
			alerm.showIcon = 1;
			alerm.content = msg;
			alerm.notifyId = nId;
			alerm.minute = m;
			alerm.hour = h;
			alerm.month = month;
			alerm.start_time = startTime;
			alerm.day_of_month = day_of_month;
			alerm.day_of_week = day_of_week;
			alerm.day_of_year = day_of_year;
			alerm.interval = interval;
			SkyEAlarmReceiver.addAlerm(test.this, alerm);
			Log.i(TAG, "@@@@@@run");
		    } catch (Exception e) {
			Log.i(TAG, "@@@@@@Exception e:" + e.toString());
			e.printStackTrace();
		    }
		}
	    }
	});
    }

}
