/*
 * Builds file locations under the Diaper/ folder of external storage for the camera and crop
 * steps. createFileByName first requires mounted storage and creates the folder, then returns
 * either the named path or a timestamped one. When the name is timestamped, it also records that
 * name in private shared preferences, where getTakePhotoName reads it back.
 */
package com.pelletia.imagebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileUtil {
	private static final String SHARE_PREFERENCES = "diaper_share";
	private static final String PREFERENCES_PICNAME = "recordpicname";
	/**
	 * Resolved once, when the class loads.
	 */
	public final static String IMAGE_PATH = Environment
			.getExternalStorageDirectory() + "/Diaper/";

	/**
	 * Returns null when storage is not mounted. Only a File object is returned; no file is created
	 * on disk here.
	 */
	public static File createFileByName(Context context, String fileName) {
		File mFile2 = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			Log.d("qjp", "==============createFileByName====1:" + IMAGE_PATH);
			File mFile1 = new File(IMAGE_PATH);

			if (!mFile1.exists()) {
				Log.d("qjp",
						"==============createFileByName====2:!mFile1.exists()");
				mFile1.mkdirs();
			}
			if (fileName != null) {
				Log.d("qjp", "==============createFileByName====3:" + IMAGE_PATH
						+ fileName);
				mFile2 = new File(IMAGE_PATH + fileName);
			} else {
				mFile2 = createFileAutomatic(context);
				Log.d("qjp",
						"==============createFileByName====4 auto path:"
								+ mFile2.getAbsolutePath());
			}
			Log.d("qjp", "==============createFileByName====5 mFile2 path:"
					+ mFile2.getAbsolutePath());
		}
		return mFile2;
	}

	private static File createFileAutomatic(Context context) {
		return new File(IMAGE_PATH + getCurrentDateForFileName(context));
	}

	/**
	 * The name has one-second resolution, so two calls within the same second produce the same
	 * name and the same path.
	 */
	private static String getCurrentDateForFileName(Context context) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String strDate = formatter.format(curDate);
		saveTakePhotoName(context, strDate + ".jpg");
		return strDate + ".jpg";
	}

	public static void saveTakePhotoName(Context mContext, String picName) {
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				SHARE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PREFERENCES_PICNAME, picName);
		// commit writes synchronously, so the name is stored before the path is used.
		editor.commit();
	}

	public static String getTakePhotoName(Context mContext) {
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				SHARE_PREFERENCES, Context.MODE_PRIVATE);
		// Returns "" when no name has been saved yet.
		return sharedPref.getString(PREFERENCES_PICNAME, "");
	}
}
