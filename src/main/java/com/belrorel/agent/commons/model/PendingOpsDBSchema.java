/*
 * Builds SQL text for the pending_ops table: the CREATE statement from the column-name constants,
 * plus SELECT statements for one operation by ID or for all of them.
 */
package com.belrorel.agent.commons.model;

public class PendingOpsDBSchema {
    public final static String TABLE_NAME = "pending_ops";
    public final static String OP_ID = "OP_ID";
    public final static String OP_TYPE = "OP_TYPE";
    public final static String OP_DATA = "OP_DATA";
    public final static String OP_CURR_STATE = "OP_CURR_STATE";
    public final static String OP_ORIGINAL_TIME = "OP_ORIGINAL_TIME";
    public final static String OP_LAST_ATTEMPT = "OP_LAST_ATTEMPT";
    public final static String IS_NETWORK = "IS_NETWORK";
    public final static String OP_TTL = "OP_TTL";
    public final static String CURR_WAIT_INTERVAL = "CURR_WAIT_INTERVAL";
    public final static String OP_MAX_WAIT_INTERVAL = "OP_MAX_WAIT_INTERVAL";
    public final static String OP_INTERVAL_EXPONENT = "OP_INTERVAL_EXPONENT";
    public final static String OP_EXTRA = "OP_EXTRA";

    /**
     * The if not exists clause lets this run on every start without error. OP_ID is the primary
     * key, so two operations with the same ID cannot both be stored.
     */
    public String getCreateSQL(){
        return "CREATE TABLE if not exists " + TABLE_NAME + "(" +
                " " + OP_ID + " TEXT PRIMARY KEY," +
                OP_TYPE + " TEXT, " +
                " " + OP_DATA + " TEXT, " +
                " " + OP_CURR_STATE + " TEXT, " +
                " " + OP_ORIGINAL_TIME + " INTEGER, " +
                " " + OP_LAST_ATTEMPT + " INTEGER, " +
                " " + IS_NETWORK + " INTEGER, " +
                " " + OP_TTL + " INTEGER, " +
                " " + CURR_WAIT_INTERVAL + " INTEGER, " +
                " " + OP_MAX_WAIT_INTERVAL + " INTEGER, " +
                " " + OP_INTERVAL_EXPONENT + " REAL, " +
                " " + OP_EXTRA + " TEXT " +
                " )";
    }

    /**
     * The table and column names are written out literally here, so renaming TABLE_NAME or OP_ID
     * also needs this string changed. Example: opID a'b gives OP_ID='a''b', and a null opID gives
     * the text 'null'.
     */
    public String pendingOpsByID(String opID){
        return "SELECT * FROM pending_ops where OP_ID='" + escapeSql(opID) + "'";
    }

    /**
     * Also names the table literally rather than through TABLE_NAME.
     */
    public String allOpsQuery(){
        return "SELECT * FROM pending_ops";
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value){
        return value == null ? null : value.replace("'", "''");
    }
}
