/*
 * Carries a queried state with counts, IDs and two timestamp lists, and turns it into a
 * JSONObject. Every field has a non-null default, so a fresh object serializes with zeros, false,
 * an empty string and empty lists. The list setters keep the caller's list, so later edits to that
 * list show up in the next JSON built.
 */
package com.pelletia.ddbtsdk.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BubuState {
	private int babyID = 0;
	private String devMac = "";
	private int bubuID = 0;
	private int shitCount = 0;
	private int peeCount = 0;
	private boolean querySuccess = false;
	private long peeUTC = 0;
	private List<Long> peeTimeList = new ArrayList<Long>();
	private List<Long> shitTimeList = new ArrayList<Long>();

	public long getPeeUTC() {
		return peeUTC;
	}

	public void setPeeUTC(long peeUTC) {
		this.peeUTC = peeUTC;
	}

	public int getShitCount() {
		return shitCount;
	}

	public void setShitCount(int shitCount) {
		this.shitCount = shitCount;
	}

	public int getPeeCount() {
		return peeCount;
	}

	public void setPeeCount(int peeCount) {
		this.peeCount = peeCount;
	}

	public boolean getQuerySuccess() {
		return querySuccess;
	}

	public void setQuerySuccess(boolean querySuccess) {
		this.querySuccess = querySuccess;
	}

	public int getBabyID() {
		return babyID;
	}

	public void setBabyID(int babyID) {
		this.babyID = babyID;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public int getBubuID() {
		return bubuID;
	}

	public void setBubuID(int bubuID) {
		this.bubuID = bubuID;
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

	/**
	 * A put with a null value removes the key, so a devMac or list set to null is left out. If any
	 * put throws JSONException, the method returns null, not a partial object, so callers must
	 * check for null.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("peeUTC", peeUTC);
			json.put("shitCount", shitCount);
			json.put("peeCount", peeCount);
			json.put("bubuID", bubuID);
			json.put("babyID", babyID);
			json.put("devMac", devMac);
			json.put("querySuccess", querySuccess);
			json.put("shitTimeList", shitTimeList);
			json.put("peeTimeList", peeTimeList);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
}
