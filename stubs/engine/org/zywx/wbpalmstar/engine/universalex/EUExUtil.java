/*
 * Stand-in for the hybrid app engine's resource helper (a host program that no registry serves):
 * each method looks a resource name up in the app's own package. The engine calls init with the
 * application when it starts.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	private static int getResID(String name, String type) {
		return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
	}

	public static int getResDrawableID(String name) {
		return getResID(name, "drawable");
	}

	public static int getResStringID(String name) {
		return getResID(name, "string");
	}

	public static int getResLayoutID(String name) {
		return getResID(name, "layout");
	}

	public static int getResIdID(String name) {
		return getResID(name, "id");
	}

	public static int getResRawID(String name) {
		return getResID(name, "raw");
	}

	public static int getResAnimID(String name) {
		return getResID(name, "anim");
	}
}
