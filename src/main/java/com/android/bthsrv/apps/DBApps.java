/*
 * Keeps a one-table SQLite store of ids, each with a synced flag. update writes the flag for an
 * id, isSyncWithServer reads it back, and clear empties the table. The three methods are
 * synchronized on the helper instance, so calls through one helper never overlap. The table is
 * created on first open, and a version upgrade does nothing.
 */
package com.android.bthsrv.apps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers which app versions (keyed "packageName_versionCode") were already sent to the server
 * with their label and icon, so the icon is not sent again.
 */
public class DBApps extends SQLiteOpenHelper {
	static Logger log = LoggerFactory.getLogger(DBApps.class);

	private static final String DATABASE_NAME = "appsDB.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "apps";

	public DBApps(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" makes the create a no-op when the table is already there.
		db.execSQL("CREATE TABLE if not exists " + TABLE_NAME + " (id TEXT PRIMARY KEY, synced INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void update(String id, boolean synced) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("synced", synced ? 1 : 0);
		// CONFLICT_REPLACE on the primary key overwrites an earlier row for the same id, so each
		// id has at most one row.
		getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized boolean isSyncWithServer(String id) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT synced FROM " + TABLE_NAME + " WHERE id = ?", new String[]{id})) {
			// An unknown id yields no row, so moveToFirst is false and the result is false, the
			// same as a stored 0; try-with-resources closes the cursor.
			return cursor.moveToFirst() && cursor.getInt(0) == 1;
		}
	}

	public synchronized void clear() {
		// Deletes every row but keeps the table.
		getWritableDatabase().delete(TABLE_NAME, null, null);
	}
}
