/*
 * Holds one record as plain fields and lists, and builds one from JSON text in str2Obj. str2Obj
 * reads the scalar fields for every type and also reads the two timestamp lists for type 4 only.
 * Fields it does not read keep their defaults. The list setters store the caller's list and the
 * getters return the stored one, so a change made through either side shows on both.
 */
package com.pelletia.ddbtsdk.db;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BubuDb {

	private int _id;
	private long startTime;
	private int duration;

	private int xxCount;
	private int shitCount;

	private int babyID;

	private int yyyy;
	private int mth;
	private int wth;
	private int dd;

	/**
	 * devID and the lists start non-null. Only a setter given null changes that.
	 */
	private String devID = "";
	private int bubuID;
	private List<Integer> bDataList = new ArrayList<Integer>();
	private List<Integer> xDataList = new ArrayList<Integer>();
	private List<Long> peeTimeList = new ArrayList<Long>();
	private List<Long> shitTimeList = new ArrayList<Long>();
	private List<Integer> time = new ArrayList<Integer>();

	/**
	 * str2Obj never reads this, so it stays false unless set.
	 */
	private boolean update = false;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getXxCount() {
		return xxCount;
	}

	public void setXxCount(int xxCount) {
		this.xxCount = xxCount;
	}

	public int getShitCount() {
		return shitCount;
	}

	public void setShitCount(int shitCount) {
		this.shitCount = shitCount;
	}

	public int getBabyID() {
		return babyID;
	}

	public void setBabyID(int babyID) {
		this.babyID = babyID;
	}

	public int getYyyy() {
		return yyyy;
	}

	public void setYyyy(int yyyy) {
		this.yyyy = yyyy;
	}

	public int getMth() {
		return mth;
	}

	public void setMth(int mth) {
		this.mth = mth;
	}

	public int getWth() {
		return wth;
	}

	public void setWth(int wth) {
		this.wth = wth;
	}

	public int getDd() {
		return dd;
	}

	public void setDd(int dd) {
		this.dd = dd;
	}

	public String getDevID() {
		return devID;
	}

	public void setDevID(String devID) {
		this.devID = devID;
	}

	public int getBubuID() {
		return bubuID;
	}

	public void setBubuID(int bubuID) {
		this.bubuID = bubuID;
	}

	public List<Integer> getbDataList() {
		return bDataList;
	}

	public void setbDataList(List<Integer> bDataList) {
		this.bDataList = bDataList;
	}

	public List<Integer> getxDataList() {
		return xDataList;
	}

	public void setxDataList(List<Integer> xDataList) {
		this.xDataList = xDataList;
	}

	public List<Integer> getTime() {
		return time;
	}

	public void setTime(List<Integer> time) {
		this.time = time;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public List<Long> getPeeTimeList() {
		return peeTimeList;
	}

	public void setPeeTimeList(List<Long> peeTimeList) {
		this.peeTimeList = peeTimeList;
	}

	public List<Long> getShitTimeList() {
		return shitTimeList;
	}

	public void setShitTimeList(List<Long> shitTimeList) {
		this.shitTimeList = shitTimeList;
	}

	@Override
	public String toString() {
		return "BubuDb [_id=" + _id + ", startTime=" + startTime
				+ ", duration=" + duration + ", xxCount=" + xxCount
				+ ", shitCount=" + shitCount + ", babyID=" + babyID + ", yyyy="
				+ yyyy + ", mth=" + mth + ", wth=" + wth + ", dd=" + dd
				+ ", devID=" + devID + ", bubuID=" + bubuID + ", bDataList="
				+ bDataList + ", xDataList=" + xDataList + ", peeTimeList="
				+ peeTimeList + ", shitTimeList=" + shitTimeList + ", time="
				+ time + ", update=" + update + "]";
	}

	/**
	 * A missing key gives 0 from optInt or an empty string from optString, so absent fields never
	 * fail. The method returns null only when bubuData is not a JSON object or, for type 4, a list
	 * fails to parse.
	 */
	public static BubuDb str2Obj(int type, String bubuData) {
		BubuDb db = null;
		try {
			db = new BubuDb();
			JSONObject json = new JSONObject(bubuData);
			db.setStartTime(json.optInt("startTime"));
			db.setDd(json.optInt("dd"));
			db.setShitCount(json.optInt("shitCount"));
			db.setDuration(json.optInt("duration"));
			db.setBabyID(json.optInt("babyID"));
			db.setXxCount(json.optInt("xxCount"));
			db.setYyyy(json.optInt("yyyy"));
			db.setDevID(json.optString("devID"));
			db.setBubuID(json.optInt("bubuID"));
			db.setWth(json.optInt("wth"));
			db.setMth(json.optInt("mth"));
			// Type 4 has the same value as BubuHead.JOB_ANALYSE_OLD_MAN_BUBU. Each list is read
			// with optString and then parsed again. That accepts either a JSON array or a string
			// holding one: "peeTimeList":"[100,200]" and "peeTimeList":[100,200] both give [100,
			// 200].
			if (type == 4) {
				JSONArray array = new JSONArray(json.optString("peeTimeList"));
				List<Long> peeList = new ArrayList<Long>();
				for (int i = 0; i < array.length(); i++) {
					// optLong stores 0 for an element that cannot be read as a number, so the list
					// always has as many entries as the array.
					peeList.add(array.optLong(i));
				}
				Log.i("qjp", "0103 peeTimeList" + peeList.toString());
				db.setPeeTimeList(peeList);
				array = new JSONArray(json.optString("shitTimeList"));
				List<Long> shitList = new ArrayList<Long>();
				for (int i = 0; i < array.length(); i++) {
					shitList.add(array.optLong(i));
				}
				Log.i("qjp", "0103 shitTimeList" + shitList.toString());
				db.setShitTimeList(shitList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			db = null;
		}
		return db;
	}
}
