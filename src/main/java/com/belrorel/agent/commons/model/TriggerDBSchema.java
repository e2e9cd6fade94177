/*
 * Builds SQL text for the triggers table: the CREATE statement from its column constants, and
 * SELECT statements by ID, trigger type, action type, trigger type plus active state, or all rows.
 * Each filter value goes through escapeSql before it is placed inside a quoted literal.
 */
package com.belrorel.agent.commons.model;

public class TriggerDBSchema {
    public final static String TABLE_NAME = "triggers";
    public final static String TRIGGER_ID = "TRIGGER_ID";
    public final static String ACTION_TYPE = "ACTION_TYPE";
    public final static String ACTION_DATA = "ACTION_DATA";
    public final static String TRIGGER_TYPE = "TRIGGER_TYPE";
    public final static String TRIGGER_DATA = "TRIGGER_DATA";
    public final static String TRIGGER_STATE = "TRIGGER_STATE";
    public final static String TRIGGER_MORE_DATA1 = "TRIGGER_MORE_DATA1";
    public final static String TRIGGER_MORE_DATA2 = "TRIGGER_MORE_DATA2";
    public final static String COMMAND_TYPE = "COMMAND_TYPE";

    /**
     * Every column is TEXT; TRIGGER_ID is the primary key, and the table is created only when it
     * does not already exist.
     */
    public String getCreateSQL(){
        return "CREATE TABLE if not exists " + TABLE_NAME + "(" +
                " " + TRIGGER_ID + " TEXT PRIMARY KEY," +
                ACTION_TYPE + " TEXT, " +
                " " + ACTION_DATA + " TEXT, " +
                " " + TRIGGER_TYPE + " TEXT, " +
                " " + TRIGGER_DATA + " TEXT, " +
                " " + TRIGGER_STATE + " TEXT, " +
                " " + TRIGGER_MORE_DATA1 + " TEXT, " +
                " " + TRIGGER_MORE_DATA2 + " TEXT, " +
                " " + COMMAND_TYPE + " TEXT " +
                " )";
    }

    public String getSelectByIDSQL(String id){
        // Example: id x'1 becomes TRIGGER_ID='x''1'. A null id becomes the literal text 'null',
        // which matches only a row whose ID is that word.
        return "SELECT * FROM triggers where TRIGGER_ID='" + escapeSql(id) + "'";
    }

    public String getSelectByTriggerTypeSQL(String triggerType){
        return "SELECT * FROM triggers where TRIGGER_TYPE='" + escapeSql(triggerType) + "'";
    }

    public String getSelectByActionTypeSQL(String actionType){
        return "SELECT * FROM triggers where ACTION_TYPE='" + escapeSql(actionType) + "'";
    }

    public String getSelectByTriggerTypeAndActiveSQL(String triggerType){
        // Matches only rows whose TRIGGER_STATE is the string COMMAND_STATE_ACTIVE; rows in any
        // other state are left out.
        return "SELECT * FROM triggers where TRIGGER_TYPE='" + escapeSql(triggerType) + "' AND TRIGGER_STATE='COMMAND_STATE_ACTIVE'";
    }

    public String getSelectALLSQL(){
        // Names the table literally, so renaming TABLE_NAME also needs this string and the other
        // queries changed.
        return "SELECT * FROM triggers";
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value){
        return value == null ? null : value.replace("'", "''");
    }
}
