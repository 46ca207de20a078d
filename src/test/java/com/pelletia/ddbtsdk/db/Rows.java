package com.pelletia.ddbtsdk.db;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Raw originalData rows as the page hands them to insertData, for baby 1's diaper 1. */
final class Rows {
	/**
	 * The same devID is on every row and in every job.
	 */
	static final String DEV = "C8:FD:19:00:00:01";
	private final JSONArray rows = new JSONArray();

	Rows add(int type, int time, int xData, int bData, int dataIndex, long utc) throws JSONException {
		rows.put(new JSONObject().put("babyID", 1).put("bubuID", 1).put("type", type).put("time", time)
				.put("xData", xData).put("bData", bData).put("devID", DEV).put("dataIndex", dataIndex)
				.put("utc", utc));
		return this;
	}

	/** A pee sample (type 25) with dry stool reading. */
	Rows pee(int time, int bData, int dataIndex) throws JSONException {
		// utc 0: time is an offset in seconds from the start row.
		return add(25, time, 16383, bData, dataIndex, 0);
	}

	@Override
	public String toString() {
		return rows.toString();
	}

	static String job(int jobType) {
		// diaperTimestamp 14400 s is the four hours the start is back-computed with.
		return "{\"babyID\":1,\"jobType\":" + jobType + ",\"devMac\":\"" + DEV
				+ "\",\"devType\":0,\"isHourTimeoutNow\":0,\"diaperTimestamp\":14400}";
	}
}
