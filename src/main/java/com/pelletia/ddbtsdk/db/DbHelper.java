package com.pelletia.ddbtsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Its name and version are set by initDatabase before DatabaseMgr first opens
 * it; the tables are made by the page through createTable.
 */
public class DbHelper extends SQLiteOpenHelper {
	public static String databaseName = null;
	public static int databaseVersion = 1;

	private static DbHelper dbHelper = null;

	private DbHelper(Context context, String dbName, int dbVersion) {
		super(context, dbName, null, dbVersion);
	}

	/**
	 * Only the first call builds the helper; later calls get that same helper whatever name and
	 * version they pass. It holds the application context, so no activity is kept alive by it.
	 */
	public static synchronized DbHelper getInstance(Context context, String dbName, int dbVersion) {
		if (dbHelper == null) {
			dbHelper = new DbHelper(context.getApplicationContext(), dbName, dbVersion);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Raising the version leaves existing tables as they are, since nothing is done here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase openDb() {
		return getWritableDatabase();
	}

	public void closeDb(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
