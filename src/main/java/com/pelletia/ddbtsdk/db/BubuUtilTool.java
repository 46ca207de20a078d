/*
 * Converts a Unix timestamp in seconds into calendar fields in the device's default time zone.
 * Each method formats the instant as text, splits it into numbers, and derives the day of the year
 * from a month-length table with the leap-year rule. It then divides that day by 7, rounding up,
 * to get a week number. The two utcToDate overloads write year, zero-based month, day and week
 * into a BubuDate or BubuDb through their setters, theWeek only returns the week, and utcToHHmmss
 * fills hour, minute and second of a BubuHms.
 */
package com.pelletia.ddbtsdk.db;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BubuUtilTool {
	
	/**
	 * The week here is ceil(dayOfYear / 7) counted from January 1, not a weekday-aligned calendar
	 * week, so days 1 to 7 are week 1 and January 8 is week 2.
	 */
	public static int theWeek( long utc ) {
		SimpleDateFormat localFormatter = new SimpleDateFormat( "yyyy-MM-dd");
		localFormatter.setTimeZone( TimeZone.getDefault());
		// Seconds are multiplied by 1000 in long arithmetic to get the milliseconds Date expects.
		String str = localFormatter.format(new Date(utc*1000));

		String[] splits = str.split("-");
		int years = Integer.parseInt(splits[0]);
		int month = Integer.parseInt(splits[1]);
		int dayth = Integer.parseInt(splits[2]);
		int week = 0;
		if (years < 1000) {
			years += 1900;
		}

		// February (index 1) is left unset here and filled by the leap-year test below.
		int monthArr[] = new int[12];
		monthArr[0] = 31;
		monthArr[2] = 31;
		monthArr[3] = 30;
		monthArr[4] = 31;
		monthArr[5] = 30;
		monthArr[6] = 31;
		monthArr[7] = 31;
		monthArr[8] = 30;
		monthArr[9] = 31;
		monthArr[10] = 30;
		monthArr[11] = 31;
		
		int integer4, integer100, integer400;
		integer4 = years%4;
		integer100 = years%100;
		integer400 = years%400;
		
		// Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
		if( (integer4 == 0 && integer100 != 0) || integer400 == 0 ){
			monthArr[1] = 29;
		}else{
			monthArr[1] = 28;
		}
		
		// Sums the lengths of all months before the current one, then adds the day. For example,
		// 10 Feb gives 31 + 10 = 41.
		if( month != 1 ){
			int calSta = 1;
			int temp = 0;
			while( calSta < month ){
				temp += monthArr[calSta - 1];
				calSta++;
			}
			week = temp + dayth;
		}else{
			week = dayth;
		}
		
		// Worked example: 41 / 7 = 5.86, which rounds up to week 6.
		week =  (int)Math.ceil( (week * 1f)/7 );
		
		return week;
	}
	
	//change type:long to int to fill the structure bubudate
	public static void utcToDate( long utc, BubuDate bubudate ) {

		SimpleDateFormat localFormatter = new SimpleDateFormat( "yyyy-MM-dd");
		localFormatter.setTimeZone( TimeZone.getDefault());
		String str = localFormatter.format(new Date(utc*1000));

		String[] splits = str.split("-");
		int years = Integer.parseInt(splits[0]);
		bubudate.setYyyy(years);
		int month = Integer.parseInt(splits[1]);
		// The month is stored zero-based (January = 0), while the week calculation below keeps the
		// 1-based value.
		bubudate.setMth(month - 1);
		int dayth = Integer.parseInt(splits[2]);
		bubudate.setDd(dayth);
		int week = 0;
		if (years < 1000) {
			years += 1900;
		}
		
		int monthArr[] = new int[12];
		monthArr[0] = 31;
		monthArr[2] = 31;
		monthArr[3] = 30;
		monthArr[4] = 31;
		monthArr[5] = 30;
		monthArr[6] = 31;
		monthArr[7] = 31;
		monthArr[8] = 30;
		monthArr[9] = 31;
		monthArr[10] = 30;
		monthArr[11] = 31;
		
		int integer4, integer100, integer400;
		integer4 = years%4;
		integer100 = years%100;
		integer400 = years%400;
		
		if( (integer4 == 0 && integer100 != 0) || integer400 == 0 ){
			monthArr[1] = 29;
		}else{
			monthArr[1] = 28;
		}
		
		if( month != 1 ){
			int calSta = 1;
			int temp = 0;
			while( calSta < month ){
				temp += monthArr[calSta - 1];
				calSta++;
			}
			week = temp + dayth;
		}else{
			week = dayth;
		}
		
		week =  (int)Math.ceil( (week * 1f)/7 );
		
		bubudate.setWth(week);
	}
	
	//change type:long to int to fill the structure bubudb
	public static void utcToDate( long utc, BubuDb bubudb ) {

		// The parameter is scaled in place to milliseconds, so the later logs show the millisecond
		// value.
		utc *= 1000;
		Log.i("qjp", "utc:"+utc);
		
		SimpleDateFormat localFormatter = new SimpleDateFormat( "yyyy-MM-dd");
		localFormatter.setTimeZone( TimeZone.getDefault());
		String str = localFormatter.format(new Date(utc));

		String[] splits = str.split("-");
		int years = Integer.parseInt(splits[0]);
		bubudb.setYyyy(years);
		int month = Integer.parseInt(splits[1]);
		bubudb.setMth(month - 1);
		int dayth = Integer.parseInt(splits[2]);
		bubudb.setDd(dayth);
		
		Log.i("qjp", " years:"+years+" month:"+month+" dayth:"+dayth);
		
		int week = 0;
		if (years < 1000) {
			years += 1900;
		}
		
		int monthArr[] = new int[12];
		monthArr[0] = 31;
		monthArr[2] = 31;
		monthArr[3] = 30;
		monthArr[4] = 31;
		monthArr[5] = 30;
		monthArr[6] = 31;
		monthArr[7] = 31;
		monthArr[8] = 30;
		monthArr[9] = 31;
		monthArr[10] = 30;
		monthArr[11] = 31;
		
		int integer4, integer100, integer400;
		integer4 = years%4;
		integer100 = years%100;
		integer400 = years%400;
		
		if( (integer4 == 0 && integer100 != 0) || integer400 == 0 ){
			monthArr[1] = 29;
		}else{
			monthArr[1] = 28;
		}
		
		if( month != 1 ){
			int calSta = 1;
			int temp = 0;
			while( calSta < month ){
				temp += monthArr[calSta - 1];
				calSta++;
			}
			week = temp + dayth;
		}else{
			week = dayth;
		}
		
		// Day of the year, kept only so it can be logged next to the week.
		int totalDays = week;
		week =  (int)Math.ceil( (week * 1f)/7 );
		bubudb.setWth(week);
		Log.i("qjp", " week:"+week+" totalDays:"+totalDays);
	}
	
	/**
	 * The formatter uses 24-hour HH, so hh ranges from 0 to 23. The date part before the space is
	 * discarded.
	 */
	public static void utcToHHmmss( long utc, AnalyseData.BubuHms bubuhms ){
		DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String datetime = formatter.format(new Date(utc*1000));
		
		String hms = datetime.split(" ")[1];
		String[] splits = hms.split(":");
		
		bubuhms.hh = Integer.parseInt(splits[0]);
		bubuhms.mm = Integer.parseInt(splits[1]);
		bubuhms.ss = Integer.parseInt(splits[2]);
	}
}
