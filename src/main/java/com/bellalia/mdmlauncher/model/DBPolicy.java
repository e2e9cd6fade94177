/*
 * Stores kiosk policies as JSON text in a single SQLite table keyed by policy id. Writes serialize
 * a Policy through JsonTools and replace any row with the same id. Reads rewrite the type name
 * PolicySubCatagoryCMS to PolicySubCatagoryURL, sanitize the JSON with ProcessTools and parse it
 * back into Policy objects. The read methods catch and log their exceptions and return null, an
 * empty value or partial output instead of throwing.
 */
package com.bellalia.mdmlauncher.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellalia.kiosk.commons.entities.policies.Policy;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;

public class DBPolicy  extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "policy_db";

	// Policies table name
	private static final String TABLE_NAME = "policies";

	// table columns names
	private static final String POLICY_ID = "POLICY_ID"; 
	private static final String POLICY_JSON_STR = "POLICY_JSON_STR";
	
	static Logger log = LoggerFactory.getLogger(DBPolicy.class);
	
	public DBPolicy(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {			
		// POLICY_ID is the primary key, which savePolicy's CONFLICT_REPLACE relies on to overwrite
		// a policy that has the same id.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_NAME + "( " +
				POLICY_ID + " TEXT PRIMARY KEY," + 
				POLICY_JSON_STR + " TEXT " +	
				")";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		log.debug("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		// Create tables again
		onCreate(db);
	}

	// Getting single policy ("local" returns the first stored policy)
	public Policy getPolicy(String policyId) {
		
		Policy policy = null;
		
		Cursor cursor = null;		
		try {			
			
			List<String> jsonList = new ArrayList<String>();
			String selectQuery = MessageFormat.format("SELECT {0} FROM {1} WHERE {2}=?", 
					POLICY_JSON_STR, TABLE_NAME, POLICY_ID);
			String[] selectionArgs = new String[] { policyId };
			
			// Any case of "local" ignores the id and reads every row; only the first non-empty
			// JSON is parsed, and with no ORDER BY, SQLite decides which row comes first.
			if(policyId.equalsIgnoreCase("local")){
				selectQuery = MessageFormat.format("SELECT {0} FROM {1} ", POLICY_JSON_STR, TABLE_NAME);
				selectionArgs = null;
			}
			
			cursor = getReadableDatabase().rawQuery(selectQuery, selectionArgs);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {					
					String policy_json = cursor.getString(cursor.getColumnIndex(POLICY_JSON_STR));
					// Null or empty JSON cells are skipped rather than parsed.
					if (StringUtils.isNotEmpty(policy_json)) {
						// Rename type name.
						policy_json = StringUtils.replace(policy_json, "PolicySubCatagoryCMS", "PolicySubCatagoryURL"); 
						
						jsonList.add(policy_json);
					}
				} while (cursor.moveToNext());
			}

			// No matching row, or only empty ones, gives null; a query or parse failure also ends
			// in null through the catch.
			if(jsonList.size() == 0) 
				return null;
			
			String json = ProcessTools.sanitizeJSON(jsonList.get(0));			
			policy = JsonTools.get().StrToObj(json, Policy.class);
			
		} catch (Exception e) {
			log.error("", e);
		}finally{
			// Closing in finally releases the cursor on every path, the early null return
			// included.
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e) {
					log.error("", e);
				}
				cursor = null;
			}
		}
		
		return policy;
	}
 
	public void savePolicy(Policy policy) throws Exception {

		// Serialization failures propagate to the caller; savePolicies catches them one policy at
		// a time.
		String json = JsonTools.get().ObjToString(policy);
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(POLICY_ID, policy.getPolicyId());
		values.put(POLICY_JSON_STR, json);

		// Inserting Row
		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE); 
	}
 
	/**
	 * Builds a pretty-printed dump of all stored policies for logging, each one preceded by a
	 * newline. It returns "" when the table is empty, and if something fails partway it returns
	 * the text built so far.
	 */
	public String getPoliciesAsString() {
		
		String ss = "";
		
		Cursor cursor = null;		
		try {						
			List<String> jsonList = new ArrayList<String>();
			String selectQuery = MessageFormat.format("SELECT {0} FROM {1}", POLICY_JSON_STR, TABLE_NAME);			
			
			cursor = getReadableDatabase().rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {					
					String policy_json = cursor.getString(cursor.getColumnIndex(POLICY_JSON_STR));
					if (StringUtils.isNotEmpty(policy_json)) {
						// Rename type name.
						policy_json = StringUtils.replace(policy_json, "PolicySubCatagoryCMS", "PolicySubCatagoryURL"); 
						
						jsonList.add(policy_json);
					}
				} while (cursor.moveToNext());
			}

			if(jsonList.size() == 0) 
				return "";
			
			for(String json : jsonList){
				
				json = ProcessTools.sanitizeJSON(json);
				Policy policy = JsonTools.get().StrToObj(json, Policy.class);
				// Shorten the background bitmap hash for printing
				String hash = policy.getKioskGeneral().getBkBmpHash();
				if(StringUtils.isNotBlank(hash)){
					policy.getKioskGeneral().setBkBmpHash(StringUtils.substring(hash, 0, 10) + "...");
				}
					
				ss += "\n" + JsonTools.get().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(policy);
			}			
						
		} catch (Exception e) {
			log.error("", e);
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e) {
					log.error("", e);
				}
				cursor = null;
			}
		}

		return ss;
	
	}
	
	public void printPolicies() {
		String policiesStr = getPoliciesAsString();
		log.debug(policiesStr);
	}
	
	/**
	 * Replaces the whole table: every row is deleted first and then each policy is saved; a policy
	 * that fails to save is logged and left out.
	 */
	public void savePolicies(List<Policy> policies) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		
		for(Policy policy : policies){
			try {
				savePolicy(policy);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}
	
	// Getting all policies
	public List<Policy> getAll() {
		
		// Returns an empty list when the table has no usable rows, and null if reading or parsing
		// any row fails.
		Cursor cursor = null;
		try {
			List<String> jsonList = new ArrayList<String>();
			List<Policy> policyList = new ArrayList<Policy>();
			
			String selectQuery = MessageFormat.format("SELECT {0} FROM {1}", POLICY_JSON_STR, TABLE_NAME);
			cursor = getReadableDatabase().rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					String policy_json = cursor.getString(cursor
							.getColumnIndex(POLICY_JSON_STR));

					if (StringUtils.isNotEmpty(policy_json)) {
						// Rename type name.
						policy_json = StringUtils.replace(policy_json, "PolicySubCatagoryCMS", "PolicySubCatagoryURL"); 
						
						jsonList.add(policy_json);
					}
				} while (cursor.moveToNext());
			}

			for(String json : jsonList){
				json = ProcessTools.sanitizeJSON(json);
				Policy policy = JsonTools.get().StrToObj(json, Policy.class);				
				policyList.add(policy);
			}
			return policyList;
		} catch (Exception e) {
			log.error("", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					log.error("", e);
				}
				cursor = null;
			}
		}
		return null;
	}
	

}
