package com.android.bthsrv.triggers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.belrorel.agent.commons.model.TriggerDBSchema;
import com.belrorel.agent.commons.model.TriggerMetaData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

/**
 * Stores trigger definitions in the "triggers" table and, in TRIGGER_STATUS, one JSON status row
 * per trigger that tracks success and failure counts and when a summary was last sent.
 */
public class TriggersDB extends SQLiteOpenHelper {
	static Logger log = LoggerFactory.getLogger(TriggersDB.class);
	
	private static final String DATABASE_NAME = "triggers_db";
	private static final int DATABASE_VERSION = 5;
	
	TriggerDBSchema triggerDBSchema = new TriggerDBSchema();
	
	private long triggerSummaryUpdateMaxAge;
	
	public TriggersDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// Longest gap between trigger summaries, in milliseconds. The default 86400000 ms is 24
		// hours.
		triggerSummaryUpdateMaxAge = prefs.getLong("trigger_summary_update_max_age", 
				86400000L);
		
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(triggerDBSchema.getCreateSQL());
		// The "if not exists" matters because onUpgrade runs onCreate again on a database that may
		// already have this table.
		db.execSQL("CREATE TABLE if not exists TRIGGER_STATUS ("+
				   "TRIGGER_ID TEXT PRIMARY KEY, "+
				   "STATUS TEXT)");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		log.info("Upgrading database from version " + oldVersion + " to " + newVersion);
		
		// Databases created before version 5 lack COMMAND_TYPE. This runs before onCreate so the
		// column exists in the upgraded triggers table.
		if (oldVersion < 5)
			db.execSQL("ALTER TABLE triggers ADD COLUMN COMMAND_TYPE TEXT");
		
		// Running onCreate again creates TRIGGER_STATUS when it is missing; an existing
		// TRIGGER_STATUS is kept as is.
		onCreate(db);
	}
	
	public synchronized void save(TriggerMetaData triggerMetaData) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("TRIGGER_ID", 			triggerMetaData.triggerID);
		values.put("ACTION_TYPE", 			triggerMetaData.actionType);
		values.put("ACTION_DATA", 			triggerMetaData.actionData);
		values.put("TRIGGER_TYPE", 			triggerMetaData.triggerType);
		values.put("TRIGGER_DATA", 			triggerMetaData.triggerData);
		values.put("TRIGGER_STATE", 			triggerMetaData.triggerState);		
		values.put("TRIGGER_MORE_DATA1", 	triggerMetaData.triggerMoreData1);
		values.put("TRIGGER_MORE_DATA2", 	triggerMetaData.triggerMoreData2);
		values.put("COMMAND_TYPE", triggerMetaData.commandType);
		
		// CONFLICT_REPLACE deletes any row that clashes on a unique key and then inserts, so
		// saving an existing trigger overwrites it.
		db.insertWithOnConflict("triggers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Returns null when no row matches. If several rows match, the first one is used.
	 */
	public TriggerMetaData getTriggerMetaDataByID(String triggerID) {
		List<TriggerMetaData> triggerMetaDatas = getTriggerMetaDatas(triggerDBSchema.getSelectByIDSQL(triggerID));
		if (triggerMetaDatas.size() == 0)
			return null;
		
		return triggerMetaDatas.get(0);
	}
	
	public List<TriggerMetaData> getTriggerMetaDataByTriggerType(String triggerType) {
		return getTriggerMetaDatas(triggerDBSchema.getSelectByTriggerTypeSQL(triggerType));
	}
	
	public List<TriggerMetaData> getPolicyTriggerMetaDatas() {
		return getTriggerMetaDatas(triggerDBSchema.getSelectByActionTypeSQL("policy"));
	}
	
	public List<TriggerMetaData> getTriggerMetaDatas() {
		return getTriggerMetaDatas(triggerDBSchema.getSelectALLSQL());
	}
	
	/**
	 * A row that fails to map is logged and skipped, so the list can be shorter than the row
	 * count. No rows gives an empty list. An exception from rawQuery itself reaches the caller
	 * after the cursor is closed.
	 */
	public List<TriggerMetaData> getTriggerMetaDatas(String SQL) {
		List<TriggerMetaData> triggerMetaDatas = new ArrayList<TriggerMetaData>();
	    
		// select query
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = null;
    	
	    try {
		    cursor = db.rawQuery(SQL, null);
		    // looping through all rows and adding to list
		    if (cursor.moveToFirst()) {
		        do {
			    	try {
			    		String triggerID		= cursor.getString(cursor.getColumnIndex("TRIGGER_ID"));
			    		String actionType		= cursor.getString(cursor.getColumnIndex("ACTION_TYPE"));
			    		String actionData		= cursor.getString(cursor.getColumnIndex("ACTION_DATA"));
			    		String triggerType		= cursor.getString(cursor.getColumnIndex("TRIGGER_TYPE"));
			    		String triggerData		= cursor.getString(cursor.getColumnIndex("TRIGGER_DATA"));
			    		String triggerState		= cursor.getString(cursor.getColumnIndex("TRIGGER_STATE"));
			    		String triggerMoreData1	= cursor.getString(cursor.getColumnIndex("TRIGGER_MORE_DATA1"));
			    		String triggerMoreData2	= cursor.getString(cursor.getColumnIndex("TRIGGER_MORE_DATA2"));		    		
			    		// COMMAND_TYPE may be missing in tables created by older versions
			    		int commandTypeIndex = cursor.getColumnIndex("COMMAND_TYPE");
			    		// getColumnIndex returns -1 for a missing column, and that case is mapped
			    		// to a null command type.
			    		String commandType = commandTypeIndex >= 0 ? cursor.getString(commandTypeIndex) : null;
			    		
			            triggerMetaDatas.add(new TriggerMetaData(triggerID, actionType, actionData,
			    												 triggerType, triggerData, triggerState,				    												     
			    												 triggerMoreData1, triggerMoreData2, commandType));
			    	}
			    	catch (Exception ex) {
			    		log.error("", ex);
			    	}
		        } while (cursor.moveToNext());
		    }
	    }
		finally {
			if (cursor != null) {
				try {
			    	cursor.close();
				}
				catch (Exception ex) {
					log.error("", ex);
				}
			}
		}
	    
	    return triggerMetaDatas;
	}
    
    /**
     * Failures are logged, not thrown. An unknown id deletes nothing.
     */
    public void removeById(String triggerId) {
    	try {
    		SQLiteDatabase db       = this.getWritableDatabase();
    		String whereClause  = "TRIGGER_ID = ?";
    		db.delete("triggers", whereClause, new String[] { triggerId });
    	}
    	catch (Exception ex) {
    		log.error("", ex);    			
    	}
    }
    
    public void updateDBTriggerStatus(String triggerID, String triggerState) {    	
    	try {
    		SQLiteDatabase db = this.getWritableDatabase();	    	
    		ContentValues values = new ContentValues();	    	
    		values.put("TRIGGER_STATE", 	triggerState);		
	    	
	    	String whereClause  = "TRIGGER_ID = ?";
	    	db.update("triggers", values, whereClause, new String[] { triggerID });
    	}
    	catch (Exception ex) {
    		log.error("", ex);
    	}
    }
    
    /**
     * fieldName is used directly as the column name. An update to a column the table lacks fails,
     * and the error is only logged.
     */
    public void updateDBTriggerField(String triggerID, String fieldName, String fieldValue) {    	
    	try {
    		SQLiteDatabase db = this.getWritableDatabase();	    	
    		ContentValues values = new ContentValues();	    	
    		values.put(fieldName, 	fieldValue);		
	    	
	    	String whereClause  = "TRIGGER_ID = ?";
	    	db.update("triggers", values, whereClause, new String[] { triggerID });
    	}
    	catch (Exception ex) {
    		log.error("", ex);
    	}
    }
    
    public List<TriggerMetaData> getActiveTriggerMetaDataByTriggerType(String triggerType) {
		return getTriggerMetaDatas(triggerDBSchema.getSelectByTriggerTypeAndActiveSQL(triggerType));
	}
    
    /**
     * Records one command outcome. The Boolean says whether a summary is due: the state changed,
     * ignoring case, or the last send is older than triggerSummaryUpdateMaxAge.
     */
    public Pair<TriggerCommandStatus, Boolean> updateTriggerCommandStatus(String triggerID, String triggerState) throws Exception {
    	TriggerCommandStatus prevTriggerCommandStatus = getTriggerCommandStatus(triggerID);
    	if (prevTriggerCommandStatus == null) {
    		prevTriggerCommandStatus = new TriggerCommandStatus();    		
    		prevTriggerCommandStatus.triggerId = triggerID;
    		prevTriggerCommandStatus.failureCount = 0;
    		prevTriggerCommandStatus.successCount = 0;
    		prevTriggerCommandStatus.lastStateChangeTime = 	System.currentTimeMillis();
    	}
    	
    	// Only "EXECUTED", in any case, counts as success. Every other state, including null,
    	// counts as a failure.
    	if (StringUtils.equalsIgnoreCase(triggerState, "EXECUTED"))
    		prevTriggerCommandStatus.successCount++;
    	else  		
    		prevTriggerCommandStatus.failureCount++;    
    	
    	boolean sendTriggerSummary = false;
    	
    	if (!StringUtils.equalsIgnoreCase(triggerState, prevTriggerCommandStatus.lastState)) {
    		prevTriggerCommandStatus.lastStateChangeTime = System.currentTimeMillis();
    		
    		prevTriggerCommandStatus.lastState = triggerState;    		
    		
    		sendTriggerSummary = true;
    	}
    	    	
    	// With the 24-hour default, a trigger whose state never changes is still reported once an
    	// update comes more than a day after the last send.
    	if (System.currentTimeMillis() - prevTriggerCommandStatus.lastSentTime > triggerSummaryUpdateMaxAge) {
    			sendTriggerSummary = true;
    	}    	
    	
    	// The stamp is set before the status is saved, so the next call measures the age from this
    	// send.
    	if (sendTriggerSummary)
    		prevTriggerCommandStatus.lastSentTime = System.currentTimeMillis();
    	
    	String triggerCommandStatusJson = JsonTools.get().ObjToString(prevTriggerCommandStatus);
    	
		try {
			SQLiteDatabase db = this.getWritableDatabase();
	    	
			ContentValues values = new ContentValues();	    	
			values.put("STATUS", triggerCommandStatusJson);
	    	
	    	
	    	// This is an upsert: update first, then insert when no row matched. If the write fails
	    	// it is logged, and the returned counts are not stored.
	    	int numOfEffectedRows = db.update("TRIGGER_STATUS", values, "TRIGGER_ID = ?", new String[] { triggerID });
	    	
	    	if (numOfEffectedRows == 0) {
	    		values.put("TRIGGER_ID", triggerID);
	    		db.insert("TRIGGER_STATUS", null, values);
	    	}
	    	
		}
		catch (Exception ex) {
			log.error("", ex);
		}
		
		return Pair.of(prevTriggerCommandStatus, sendTriggerSummary);
	}
    
    /**
     * Returns null when there is no row or the read fails. The caller then starts from zero
     * counts.
     */
    private TriggerCommandStatus getTriggerCommandStatus(String triggerID) throws Exception {    	
    	try {
			SQLiteDatabase db = this.getReadableDatabase();
			
			ContentValues values = new ContentValues();	
			Cursor cursor = db.query("TRIGGER_STATUS", new String[] {"STATUS"}, " TRIGGER_ID = ?", 
					new String[] {triggerID}, null, null, null);
			
			if (cursor.moveToFirst()) {
	    		int colIndex = cursor.getColumnIndex("STATUS");
	    		String string = cursor.getString(colIndex);	    		
	    		return JsonTools.get().StrToObj(string, TriggerCommandStatus.class);
	    	}			
		}
		catch (Exception ex) {
			log.error("", ex);
		}
    	
		return null;
	}
    
    public void removeTriggerStatus(String triggerID) {   	
    	try {
        	SQLiteDatabase db = this.getWritableDatabase();
    		db.delete("TRIGGER_STATUS", "TRIGGER_ID = ?", new String[] {triggerID});
    	}
    	catch (Exception ex) {
    		log.error("", ex);
    	}
    }
}
