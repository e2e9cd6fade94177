/*
 * Owns the SQLite telemetry table and, at init, optionally updates a single boot-statistics row.
 * The table holds generic rows (id, type, time, data..data5), and insert replaces a row that has
 * the same id. saveBootStats reads the latest "boot_stats" row, skips a boot already counted, and
 * writes back running totals under the fixed id "boot_stats". That keeps one row that is
 * overwritten each time. init must run before telemetryDB is used, since the field is null until
 * then.
 */
package com.android.bthsrv.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.android.bthsrv.model.TelemetryDBEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the telemetry store that VisoContentProvider's "datastore" reads and updates, and the
 * "boot_stats" record (boots, average boot time in seconds, average boots per day) when the
 * "save_boot_stats" pref is on.
 */
public class TelemetryManager {
	static Logger log = LoggerFactory.getLogger(TelemetryManager.class);

	public TelemetryDB telemetryDB;

	public static TelemetryManager get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final TelemetryManager INSTANCE = new TelemetryManager();
	}

	private TelemetryManager() {
	}

	public void init(Context context) {
		try {
			// Any exception from here or from saveBootStats is only logged, so init never throws
			// to its caller.
			telemetryDB = new TelemetryDB(context.getApplicationContext());
			if (OEMManager.get().getPrefOrPropBool(context, "save_boot_stats", false))
				saveBootStats();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	// Counts this boot once: the record keeps the last counted boot time in data4 and the first
	// one in data5.
	private void saveBootStats() {
		// Wall-clock moment of the boot: current time minus time since boot.
		long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		TelemetryDBEntry entry = telemetryDB.getOneByType("boot_stats");
		int boots = entry == null ? 0 : entry.getDataInt();
		// A boot time within 60 s of the stored one is the same boot (for example the agent
		// started again), so it is not counted twice.
		if (entry != null && Math.abs(bootTime - NumberUtils.toLong(entry.getData4())) < 60000)
			return;
		long firstBoot = entry == null ? bootTime : NumberUtils.toLong(entry.getData5(), bootTime);
		long bootSeconds = SystemClock.elapsedRealtime() / 1000;
		// Running mean in seconds: with 3 earlier boots averaging 40 s and 60 s since this boot,
		// (40*3 + 60)/4 = 45.
		long avgBootTime = ((entry == null ? 0L : entry.getData2Int()) * (long) boots + bootSeconds) / (boots + 1);
		// Whole days since the first boot, at least 1 to avoid dividing by zero: 2.5 days gives 2,
		// so 4 boots make 2 per day.
		long days = Math.max(1, (System.currentTimeMillis() - firstBoot) / 86400000L);
		// Columns hold count, average seconds, boots per day, this boot time and first boot time;
		// the fixed id makes this overwrite the previous row.
		telemetryDB.insert(String.valueOf(boots + 1), "boot_stats", System.currentTimeMillis(), String.valueOf(avgBootTime),
				String.valueOf((boots + 1) / days), String.valueOf(bootTime), String.valueOf(firstBoot), "boot_stats");
	}

	public static class TelemetryDB extends SQLiteOpenHelper {
		private static final String TABLE_NAME = "telemetry";

		TelemetryDB(Context context) {
			// Schema version 1 with an empty onUpgrade, so any schema change needs a new onUpgrade
			// body.
			super(context, "telemetryDB.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE if not exists " + TABLE_NAME + " (id TEXT PRIMARY KEY, type TEXT, time INTEGER, "
					+ "data TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Upsert: a row with the same id is replaced; without an id a new row is added.
		 */
		public synchronized void insert(String data, String type, long time, String data2, String data3, String data4, String data5, String id) {
			ContentValues values = new ContentValues();
			// An empty or null id gets a random UUID, so such a call always adds a new row.
			values.put("id", StringUtils.isEmpty(id) ? UUID.randomUUID().toString() : id);
			values.put("type", type);
			values.put("time", time);
			values.put("data", data);
			values.put("data2", data2);
			values.put("data3", data3);
			values.put("data4", data4);
			values.put("data5", data5);
			// CONFLICT_REPLACE on the primary key id deletes the old row with that id and writes
			// this one.
			getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

		public synchronized List<TelemetryDBEntry> getAllByType(String type) {
			List<TelemetryDBEntry> list = new ArrayList<>();
			try (Cursor c = getReadableDatabase().rawQuery("SELECT id, type, time, data, data2, data3, data4, data5 FROM " + TABLE_NAME
					+ " WHERE type = ? ORDER BY time", new String[]{type})) {
				while (c.moveToNext()) {
					list.add(new TelemetryDBEntry(c.getString(0), c.getString(1), c.getLong(2), c.getString(3), c.getString(4),
							c.getString(5), c.getString(6), c.getString(7)));
				}
			}
			return list;
		}

		public synchronized TelemetryDBEntry getOneByType(String type) {
			List<TelemetryDBEntry> list = getAllByType(type);
			// Null when no row of the type exists; otherwise the newest by time.
			return list.isEmpty() ? null : list.get(list.size() - 1);
		}

		public synchronized void removeAllByType(String type) {
			getWritableDatabase().delete(TABLE_NAME, "type = ?", new String[]{type});
		}

		// The statement comes from a trusted caller of the content provider.
		public synchronized void runSQL(String sql) {
			// The SQL string is executed exactly as given, with no parameter binding.
			getWritableDatabase().execSQL(sql);
		}
	}
}
