package com.welvavex.mobile.debug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of stored logs (database "logs.db"), kept until they have been sent to the server.
 * Columns in order: _id, date (epoch milliseconds), message, type (TYPE_*), version (of the app
 * that wrote the row).
 */
public class LogsDBAdapter {

	public static final int TYPE_MESSAGE = 0;
	public static final int TYPE_EXCEPTION = 1;

	private static final String DATABASE_NAME = "logs.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "logs";

	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "date INTEGER NOT NULL, message TEXT, type INTEGER NOT NULL, version TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	public LogsDBAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	public LogsDBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
		db = null;
	}

	public long addLog(long date, String message, int type, String version) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("message", message);
		values.put("type", type);
		values.put("version", version);
		return db.insert(TABLE, null, values);
	}

	/** True when an exception is among the stored logs. */
	public boolean hasLogExceptions() {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE type = ?",
				new String[] { Integer.toString(TYPE_EXCEPTION) });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/** Every stored log, oldest first. */
	public Cursor getAllLogs() {
		return db.query(TABLE, new String[] { "_id", "date", "message", "type", "version" }, null, null,
				null, null, "date, _id");
	}

	/** Deletes the logs written before the given time (epoch milliseconds). */
	public int deleteLogsBefore(long date) {
		return db.delete(TABLE, "date < ?", new String[] { Long.toString(date) });
	}
}
