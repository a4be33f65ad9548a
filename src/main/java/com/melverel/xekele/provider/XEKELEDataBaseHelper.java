/*
 * Defines the schema of xekele.db and provides count for queries that return a single value.
 * SQLiteOpenHelper opens or creates the file on getReadableDatabase or getWritableDatabase. It
 * runs onCreate only when the file does not exist yet, so changes to the CREATE statements never
 * reach a database that is already installed.
 */
package com.melverel.xekele.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The application's database. Every caller builds its own helper and closes the database it
 * opens. Numeric columns are INTEGER so that they compare equal to the text arguments of the
 * queries; coordinates are REAL and hold +Infinity for "no position".
 */
public class XEKELEDataBaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "XEKELEDataBaseHelper";
	private static final String DATABASE_NAME = "xekele.db";
	/**
	 * SQLiteOpenHelper compares this value with the stored version and calls onUpgrade when it is
	 * higher. A schema change therefore needs a higher number here and matching steps in
	 * onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	public XEKELEDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, description TEXT, asigned_date INTEGER, "
				+ "priority INTEGER, state INTEGER, comments TEXT, due_date INTEGER, update_at INTEGER, "
				+ "destiny_id TEXT, destiny_address TEXT, destiny_latitude REAL, destiny_longitude REAL, "
				+ "done_date INTEGER)");
		db.execSQL("CREATE TABLE tasks_notes (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, "
				+ "note TEXT, date INTEGER)");
		db.execSQL("CREATE TABLE tasks_alarm (task_id INTEGER, trigger_at_time INTEGER)");
		db.execSQL("CREATE TABLE downloaded_tasks_notifications (task_id INTEGER)");
		db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, user_name TEXT, first_name TEXT, "
				+ "last_name_1 TEXT, last_name_2 TEXT, phone TEXT, email TEXT, photo TEXT, licence_id INTEGER)");
		db.execSQL("CREATE TABLE supervisors (id TEXT, name TEXT, email TEXT)");
		// peers has no key, so nothing prevents two rows with the same phone; ContactManager keeps
		// the later one.
		db.execSQL("CREATE TABLE peers (id TEXT, name TEXT, email TEXT, phone TEXT)");
		db.execSQL("CREATE TABLE visits (_id INTEGER PRIMARY KEY AUTOINCREMENT, destination_code TEXT, "
				+ "latitude REAL, longitude REAL, registered_date TEXT)");
		db.execSQL("CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, action INTEGER, "
				+ "destination_code TEXT, latitude REAL, longitude REAL, registered_date TEXT)");
		db.execSQL("CREATE TABLE offline_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, "
				+ "content TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE unsynchronized_images (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "destination_id TEXT, path TEXT)");
	}

	/**
	 * The number a counting query gives (its first column), 0 when it can't be read. The database
	 * is closed before returning.
	 */
	public int count(String query) {
		int count = 0;
		// The database is opened outside the try, so a failure to open it reaches the caller; only
		// query errors produce 0.
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			db.close();
		}
		return count;
	}

	/**
	 * Version 1 is the only one: there is nothing to upgrade from.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
