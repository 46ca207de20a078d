/*
 * On an alarm broadcast, logs the time and forwards a timeout to the EUExTestObject singleton,
 * doing nothing if that object does not exist.
 */
package com.pelletia.ddbtsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BtAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("qjp", " end alarm:"+System.currentTimeMillis());
		EUExTestObject obj = EUExTestObject.getInstance();
		if (obj != null) {
			obj.timeoutCallback();
		}

	}
}
