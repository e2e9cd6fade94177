/*
 * SQLite store for device profiles and for one status record. The profiles table is keyed by
 * profile_id plus version. Each row keeps the profile metadata as JSON along with its plain id.
 * profiles_meta holds id-to-JSON pairs and is used here only for the last sent profile status.
 * Writes replace on key conflict, so saving under an existing key overwrites it. Reads deserialize
 * the JSON, and profiles come back sorted by order index.
 */
package com.android.bthsrv.profiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

public class ProfilesDB extends SQLiteOpenHelper {

	Logger log = LoggerFactory.getLogger(ProfilesDB.class);

	private static final String DATABASE_NAME = "profilesDB.db";
	/**
	 * Version 2 added the profiles_meta table; onUpgrade creates it for version 1 databases.
	 */
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE_NAME = "profiles";
	public static final String COLUMN_PROFILE_ID = "profile_id";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_ACTUAL_ID = "actual_id";
	public static final String COLUMN_JSON_DATA = "json_data";

	/**
	 * Two rows conflict only when both profile_id and version match. The profile_id column stores
	 * the value the save methods build from id and version, not the bare id, which goes in
	 * actual_id.
	 */
	private static final String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " (" +
					COLUMN_PROFILE_ID + " TEXT, " +
					COLUMN_VERSION +" INTEGER, " +
					COLUMN_ACTUAL_ID +" TEXT, " +
					COLUMN_JSON_DATA + " TEXT, " +
					"PRIMARY KEY (" + COLUMN_PROFILE_ID + ", " + COLUMN_VERSION +  ")" +
					");";

	public ProfilesDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		// onCreate builds both tables for fresh installs, since onUpgrade runs only for databases
		// that already exist.
		String tableCommandQuery = "CREATE TABLE if not exists profiles_meta( " +
				"id TEXT PRIMARY KEY," +
				"data TEXT " +
				" )"; //json
		db.execSQL(tableCommandQuery);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1 to 2 step is handled; any other version change leaves the schema untouched.
		if (oldVersion == 1 && newVersion == 2) {
			String tableCommandQuery = "CREATE TABLE if not exists profiles_meta( " +
					"id TEXT PRIMARY KEY," +
					"data TEXT " +
					" )"; //json
			db.execSQL(tableCommandQuery);
		}
	}

	/**
	 * Runs as one transaction. A profile that fails to serialize is logged and skipped while the
	 * rest still commit. Any other exception escapes before setTransactionSuccessful, so
	 * endTransaction rolls back the whole batch.
	 */
	public void saveAllProfiles(List<ProfileMetaData> profiles) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ProfileMetaData profileMetaData: profiles) {
				try {
					ContentValues values = new ContentValues();
					String jsonString = JsonTools.get().ObjToString(profileMetaData);
					// saveProfile builds this key itself as id, underscore, version. A replace
					// hits the same row only when getIdAndVersion produces that same string.
					values.put(COLUMN_PROFILE_ID, profileMetaData.getProfile().getIdAndVersion());
					values.put(COLUMN_VERSION, profileMetaData.getProfile().getVersion());
					values.put(COLUMN_ACTUAL_ID, profileMetaData.getProfile().getId());
					values.put(COLUMN_JSON_DATA, jsonString);

					db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (IOException e) {
					log.error("saveAllProfiles", e);
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	public void saveProfile(ProfileMetaData profile) throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			String jsonString = JsonTools.get().ObjToString(profile);
			// For example, id "abc" at version 3 gives the key "abc_3".
			values.put(COLUMN_PROFILE_ID, profile.getProfile().getId() + "_" + profile.getProfile().getVersion());
			values.put(COLUMN_VERSION, profile.getProfile().getVersion());
			values.put(COLUMN_ACTUAL_ID, profile.getProfile().getId());
			values.put(COLUMN_JSON_DATA, jsonString);

			db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The parse exception is caught outside the loop, so one bad JSON row ends the read and only
	 * the profiles parsed before it are returned.
	 */
	public List<ProfileMetaData> getAllProfiles() {
		ArrayList<ProfileMetaData> profiles = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					String profileId = cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_ID));
					String jsonData = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_DATA));

					ProfileMetaData profile = JsonTools.get().StrToObj(jsonData, ProfileMetaData.class);
					profiles.add(profile);

				} while (cursor.moveToNext());
			}
		} catch (IOException e) {
			log.error("getAllProfiles", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// This stays null if the sort throws, for example on a null entry or a null profile, so
		// callers can get null instead of a list.
		List<ProfileMetaData> stream = null;
		try {
			for (ProfileMetaData profileMetaData : profiles) {
				// A missing order index becomes 0 so compareTo cannot hit null. Such profiles tie
				// with real index-0 ones, and the stable sort keeps their table order.
				if (profileMetaData != null && profileMetaData.getProfile() != null && profileMetaData.getProfile().getOrderIndex() == null) {
					profileMetaData.getProfile().setOrderIndex(0);
				}
			}
			stream = profiles.stream()
					.sorted((e1, e2) -> {
						return e1.getProfile().getOrderIndex().compareTo(e2.getProfile().getOrderIndex());
					}).collect(Collectors.toList());
		} catch (Exception e) {
			log.error("",e);
		}
		return stream;
	}

	/**
	 * Two separate deletes outside a transaction empty both tables, including the stored status.
	 */
	public void clearAllProfiles() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.delete("profiles_meta", null, null);
	}

	/**
	 * Expects the composite profile_id value, so it removes one version of a profile, not every
	 * version sharing the same actual id.
	 */
	public void removeProfile(String profile_id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME,
				COLUMN_PROFILE_ID + " = ?",
				new String[]{profile_id});
	}

	/**
	 * The fixed id means profiles_meta holds at most one status row, and each save replaces it.
	 */
	public void saveLastSentProfileStatus(ProfileStatus status) throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			String jsonString = JsonTools.get().ObjToString(status);
			values.put("id", "lastSentProfileStatus");
			values.put("data", jsonString);

			db.insertWithOnConflict("profiles_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns null when no status was ever saved or its JSON fails to parse.
	 */
	public ProfileStatus getLastSentProfileStatus() {
		ProfileStatus profileStatus = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM profiles_meta WHERE id = 'lastSentProfileStatus'", null);
		try {
			if (cursor.moveToFirst()) {
				String jsonData = cursor.getString(cursor.getColumnIndex("data"));
				profileStatus = JsonTools.get().StrToObj(jsonData, ProfileStatus.class);
			}
		} catch (IOException e) {
			log.error("getLastSentProfileStatus", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return profileStatus;
	}

}
