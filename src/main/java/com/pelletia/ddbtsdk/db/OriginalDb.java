/*
 * Plain record of one raw data row, with accessors, conversion to and from JSON using the field
 * names as keys, and a readable toString.
 */
package com.pelletia.ddbtsdk.db;

import org.json.JSONException;
import org.json.JSONObject;

public class OriginalDb {
	private int _id;
	private int babyID;
	private int bubuID;
	private int type;
	private int xData;
	private int bData;
	private int time;
	/**
	 * Starts as "" rather than null, so toJSONObject always writes a string.
	 */
	private String devID = "";
	private int dataIndex;
	private long utc;
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public int getBabyID() {
		return babyID;
	}
	public void setBabyID(int babyID) {
		this.babyID = babyID;
	}
	public int getBubuID() {
		return bubuID;
	}
	public void setBubuID(int bubuID) {
		this.bubuID = bubuID;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getxData() {
		return xData;
	}
	public void setxData(int xData) {
		this.xData = xData;
	}
	public int getbData() {
		return bData;
	}
	public void setbData(int bData) {
		this.bData = bData;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public String getDevID() {
		return devID;
	}
	public void setDevID(String devID) {
		this.devID = devID;
	}
	public int getDataIndex() {
		return dataIndex;
	}
	public void setDataIndex(int dataIndex) {
		this.dataIndex = dataIndex;
	}
	public long getUtc() {
		return utc;
	}
	public void setUtc(long utc) {
		this.utc = utc;
	}
	
	/**
	 * Uses the same keys that jsonObject2OriginalDb reads, so a record survives a round trip.
	 */
	public JSONObject toJSONObject(){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("_id", _id);
			jsonObj.put("babyID", babyID);
			jsonObj.put("bubuID", bubuID);
			jsonObj.put("type", type);
			jsonObj.put("xData", xData);
			jsonObj.put("bData", bData);
			jsonObj.put("time", time);
			jsonObj.put("devID", devID);
			jsonObj.put("dataIndex", dataIndex);
			jsonObj.put("utc", utc);
		} catch (JSONException e) {
			// A failed put leaves the keys already written, and the partial object is still
			// returned.
			e.printStackTrace();
		}
		return jsonObj;
	}
	/**
	 * Null input gives null. Missing or non-numeric keys become 0, and a missing devID becomes "".
	 */
	public static OriginalDb jsonObject2OriginalDb( JSONObject jsonObj  ){
		OriginalDb originalDb = null;
		if( jsonObj != null ){
			originalDb = new OriginalDb();
			originalDb.set_id(jsonObj.optInt("_id"));
			originalDb.setBabyID(jsonObj.optInt("babyID"));
			originalDb.setBubuID(jsonObj.optInt("bubuID"));
			originalDb.setType(jsonObj.optInt("type"));
			originalDb.setxData(jsonObj.optInt("xData"));
			originalDb.setbData(jsonObj.optInt("bData"));
			originalDb.setTime(jsonObj.optInt("time"));
			originalDb.setDevID(jsonObj.optString("devID"));
			originalDb.setDataIndex(jsonObj.optInt("dataIndex"));
			// Read with optLong so values beyond the int range are kept whole.
			originalDb.setUtc(jsonObj.optLong("utc"));
		}
		return originalDb;
	}
	@Override
	public String toString() {
		return "originalDb [_id=" + _id + ", babyID=" + babyID + ", bubuID="
				+ bubuID + ", type=" + type + ", xData=" + xData + ", bData="
				+ bData + ", time=" + time + ", devID=" + devID + ", dataIndex="
				+ dataIndex + ", utc=" + utc + "]";
	}
}
