/*
 * Posts a status-bar notification for an alarm. Tapping it opens EBrowserActivity with the alarm's
 * JSON in the intent extras. The alarm's mode chooses the sound. The posted id is then recorded
 * against the alarm's notifyId through SkyEUexLocalNotify.addToMap.
 */
package com.pelletia.uexSkyNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class SkyNotification {
	/**
	 * Id passed to notify and recorded by addToMap; nothing in notification changes it, so calls
	 * reuse its current value.
	 */
	public static int mId;

	public static void notification(Context context, SkyAlerm alerm){
		Intent notyIntent = new Intent(context, EBrowserActivity.class);
		notyIntent.putExtra(SkyConst.KEY_DATA, alerm.toJson());
		// With request code 0 and FLAG_UPDATE_CURRENT, a later call updates the extras of the
		// existing PendingIntent instead of creating a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int iconId = EUExUtil.getResDrawableID("icon");
		Notification notification = new Notification();
		// The icon and ticker text are set only when showIcon is 1.
		if (alerm.showIcon == 1){
			notification.icon = iconId;
			notification.tickerText = alerm.title;
		}
		notification.when = System.currentTimeMillis();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		String ringName = alerm.mode;
		// Mode "system" sets a fixed internal media URI, "default" adds the default sound, and
		// "none" makes lights the only default; null, empty or other modes leave the sound unset.
		if (ringName != null && ringName.length() != 0){
			
			if (ringName.equals("system")){
				notification.sound = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6");
			}else if (ringName.equals("default")){
				notification.defaults |= Notification.DEFAULT_SOUND;
			}else if (ringName.equals("none")){
				notification.defaults = Notification.DEFAULT_LIGHTS;
			}
		}
		notification.setLatestEventInfo(context, alerm.title, alerm.content, contentIntent);
		
		NotificationManager mMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mMgr.notify(mId, notification);
		
		SkyEUexLocalNotify.addToMap(alerm.notifyId, mId);
	}
}
