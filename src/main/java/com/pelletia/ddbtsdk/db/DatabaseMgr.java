/*
 * Wraps the SQLite database held by DbHelper. Every public operation opens the database through
 * the helper, runs its SQL and closes it again. All of them are synchronized on the one instance,
 * so calls never interleave. dbTransaction runs a list of statements all-or-nothing, executeSql
 * runs one statement, and selectSql turns query rows into a JSON array string.
 */
package com.pelletia.ddbtsdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseMgr {
	private static DatabaseMgr databaseMgr = null;
	
	private DbHelper dbHelper = null;
	
	public DatabaseMgr( Context context, String dbName, int dbVersion ){
		dbHelper = DbHelper.getInstance(context, dbName, dbVersion);
	}
	
	/**
	 * Only the first call's name and version are used. Later calls get the same instance whatever
	 * they pass.
	 */
	public static synchronized DatabaseMgr getInstance(Context context, String dbName, int dbVersion){
		if(databaseMgr == null)
			databaseMgr = new DatabaseMgr(context, dbName, dbVersion);
		
		return databaseMgr;
	}
	
	public static synchronized DatabaseMgr getInstance(Context context){
		return getInstance(context, DbHelper.databaseName, DbHelper.databaseVersion );
	}
	
	/**
	 * If any statement throws, the rest are skipped and setTransactionSuccessful is never reached.
	 * endTransaction then rolls back every statement in the list, and the method returns false.
	 */
	public synchronized boolean dbTransaction(List<String> sqlList)  {
		boolean bResult = true;
		SQLiteDatabase sqliteDb = dbHelper.openDb();
		sqliteDb.beginTransaction();
		try {
			for(int i=0; i<sqlList.size(); ++i)
				sqliteDb.execSQL(sqlList.get(i));
			sqliteDb.setTransactionSuccessful();
		} catch (Exception e) {
			bResult = false;
			Log.i("qjp", "@@@Transaction Exception e:"+e.toString());
		}finally{
			sqliteDb.endTransaction();	
			dbHelper.closeDb(sqliteDb);
			// The return inside finally decides the result once the database has been closed.
			if(bResult)
				return true;
		}
		
		
		return false;
	}
	/**
	 * Returns false when the database could not be opened or the statement threw.
	 */
	public synchronized boolean executeSql(String sql) {
		SQLiteDatabase sqliteDb = dbHelper.openDb();
		boolean bResult = false;
		try {
			if(sqliteDb != null){
				sqliteDb.execSQL(sql);
				bResult = true;
			}
		} catch ( Exception e) {
			e.printStackTrace();
		}finally{
			dbHelper.closeDb(sqliteDb);
		}
		return bResult;
	}
	/**
	 * Each row becomes an object mapping column name to a string value, with null or empty values
	 * written as "". Returns null if the database is unavailable or the query throws.
	 */
	public synchronized String selectSql(String sql) {
		SQLiteDatabase sqliteDb = dbHelper.openDb();
		String returnStr = null;
		if(sqliteDb != null){
			try {
				Cursor cursor = sqliteDb.rawQuery(sql, null);
				if (null != cursor) {
					JSONArray jsArray = new JSONArray();
					JSONObject jsObj = null;
					while (cursor.moveToNext()) {
						int colCount = cursor.getColumnCount();
						String colName = null;
						String colValue = null;
						jsObj = new JSONObject();
						for (int i = 0; i < colCount; i++) {
							colName = cursor.getColumnName(i);
							colValue = null;
							// Before API 11 Cursor.getType does not exist, so every column is read
							// as a string.
							if (Integer.parseInt(Build.VERSION.SDK) < 11) {
								colValue = cursor.getString(i);
							} else {
								switch (cursor.getType(i)) {
								
								case Cursor.FIELD_TYPE_BLOB:
									colValue = new String(cursor.getBlob(i));
									break;
								case Cursor.FIELD_TYPE_FLOAT:
									// Worked example: 1234.567 becomes "1234.57" through
									// formatNum.
									double dl = cursor.getDouble(i);
									colValue = String.valueOf(formatNum(dl));
									break;
								case Cursor.FIELD_TYPE_INTEGER:
									colValue = String.valueOf(cursor.getLong(i));
									break;
								case Cursor.FIELD_TYPE_NULL:
									colValue = cursor.getString(i);
									break;
								case Cursor.FIELD_TYPE_STRING:
									colValue = cursor.getString(i);
									break;
								}
							}
							if (!TextUtils.isEmpty(colValue))
								jsObj.put(colName, colValue);
							else
								jsObj.put(colName, "");
						}
						jsArray.put(jsObj);
					}
					cursor.close();
					returnStr = jsArray.toString();
				}
			} catch ( Exception e) {
				e.printStackTrace();
			}
			dbHelper.closeDb(sqliteDb);
		}
		return returnStr;
	}
	/**
	 * Keeps at most two fraction digits and drops trailing zeros, so 3.0 gives "3" and 1234.5
	 * gives "1234.5".
	 */
	private String formatNum(double num) {
		// The same in every locale: a locale's "," decimal mark would be dropped with the grouping
		// commas.
		DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US)); 
		df.setMinimumFractionDigits( 0 );
		df.setMaximumFractionDigits( 2 );
		return df.format( num ).replaceAll(",","");
	}
}
