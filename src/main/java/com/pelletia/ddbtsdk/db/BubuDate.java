/*
 * A plain holder for four int date fields with getters, setters and a printing toString. Nothing
 * is checked, so any int, including the default 0, is kept as given.
 */
package com.pelletia.ddbtsdk.db;

public class BubuDate {
	
	
	private int yyyy;
	private int mth;
	private int wth;
	private int dd;
	
	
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
	@Override
	public String toString() {
		return "BubuDate [yyyy=" + yyyy + ", mth=" + mth + ", wth=" + wth
				+ ", dd=" + dd + "]";
	}
	
	

}
