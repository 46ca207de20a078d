/*
 * Carries one notification alarm between the code that schedules it and the receiver that fires
 * it, as a flat JSON object. toJson writes all thirteen fields under keys spelled like the fields,
 * and fromJson reads them back by the same keys, so a renamed field must change in both methods at
 * once.
 */
package com.pelletia.uexSkyNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local notification alarm: what to show, when it first fires and how it repeats. It travels
 * in the alarm's intent as the JSON of toJson.
 */
public class SkyAlerm {
	public String notifyId;
	public String title;
	public String content;
	public String mode;
	public int showIcon;
	public long start_time;
	/** "daily", "weekly", "monthly" or "yearly"; anything else fires once. */
	public String interval;
	public int minute;
	public int hour;
	public int month;
	public int day_of_month;
	public int day_of_week;
	public int day_of_year;

	/**
	 * org.json leaves out a key whose value is null, so a null string field is not written at all.
	 */
	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("notifyId", notifyId);
			obj.put("title", title);
			obj.put("content", content);
			obj.put("mode", mode);
			obj.put("showIcon", showIcon);
			obj.put("start_time", start_time);
			obj.put("interval", interval);
			obj.put("minute", minute);
			obj.put("hour", hour);
			obj.put("month", month);
			obj.put("day_of_month", day_of_month);
			obj.put("day_of_week", day_of_week);
			obj.put("day_of_year", day_of_year);
		} catch (JSONException e) {
			// A failure here still returns the JSON of the fields put so far.
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * The opt getters turn a missing key into an empty string or 0 instead of throwing. Only text
	 * that is not a JSON object raises JSONException. A null field saved by toJson therefore comes
	 * back as an empty string.
	 */
	public static SkyAlerm fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		SkyAlerm alerm = new SkyAlerm();
		alerm.notifyId = obj.optString("notifyId");
		alerm.title = obj.optString("title");
		alerm.content = obj.optString("content");
		alerm.mode = obj.optString("mode");
		alerm.showIcon = obj.optInt("showIcon");
		alerm.start_time = obj.optLong("start_time");
		alerm.interval = obj.optString("interval");
		alerm.minute = obj.optInt("minute");
		alerm.hour = obj.optInt("hour");
		alerm.month = obj.optInt("month");
		alerm.day_of_month = obj.optInt("day_of_month");
		alerm.day_of_week = obj.optInt("day_of_week");
		alerm.day_of_year = obj.optInt("day_of_year");
		return alerm;
	}
}
