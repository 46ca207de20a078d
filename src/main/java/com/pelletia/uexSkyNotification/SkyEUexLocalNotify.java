package com.pelletia.uexSkyNotification;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps which system notification id was posted for which notifyId.
 */
public class SkyEUexLocalNotify {
	static final Map<String, Integer> notifyIds = new HashMap<String, Integer>();

	/**
	 * A notifyId posted again keeps only its latest system id.
	 */
	public static synchronized void addToMap(String notifyId, int id) {
		notifyIds.put(notifyId, id);
	}
}
