/*
 * Stores pending operations in a local SQLite database through the hooks PendingOpsManagerBase
 * calls. initDB creates the open helper once; the read, save and remove methods use it without a
 * null check, so initDB must run first. Each operation is one row keyed by OP_ID, and every method
 * is synchronized on the singleton, so database access through this class happens one call at a
 * time.
 */
package com.android.bthsrv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrorel.agent.commons.model.PendingOpDBRecordData;
import com.belrorel.agent.commons.model.PendingOpsDBSchema;
import com.belrorel.agent.commons.services.PendingOpsManagerBase;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the pending operations in the "pending_ops" table of PendingOpsDBSchema.
 */
public class PendingOpsManager extends PendingOpsManagerBase {
    static Logger log = LoggerFactory.getLogger(PendingOpsManager.class);
    private final PendingOpsDBSchema schema = new PendingOpsDBSchema();
    /**
     * Null until initDB runs; getAllOps, saveOp and removeOp rely on it being set.
     */
    private SQLiteOpenHelper db;

    public static PendingOpsManager get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final PendingOpsManager INSTANCE = new PendingOpsManager();
    }

    @Override
    protected synchronized void initDB() {
        // Repeat calls keep the first helper; the database file itself is opened lazily on the
        // first getReadableDatabase or getWritableDatabase.
        if (db != null)
            return;
        db = new SQLiteOpenHelper(Manager.get().appContext, "pending_ops_db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                // Runs only when the database file is first created, to build the table from the
                // schema's SQL.
                sqLiteDatabase.execSQL(schema.getCreateSQL());
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                onCreate(sqLiteDatabase);
            }
        };
    }

    @Override
    protected synchronized List<PendingOpDBRecordData> getAllOps() {
        List<PendingOpDBRecordData> ops = new ArrayList<>();
        // The cursor is closed by try-with-resources. Columns are looked up by name, so their
        // order in the table does not matter. A missing column throws, and the error is logged;
        // the rows read before it are still returned.
        try (Cursor c = db.getReadableDatabase().rawQuery(schema.allOpsQuery(), null)) {
            while (c.moveToNext()) {
                ops.add(new PendingOpDBRecordData(
                        c.getString(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_ID)),
                        c.getLong(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_ORIGINAL_TIME)),
                        c.getLong(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_LAST_ATTEMPT)),
                        c.getString(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_TYPE)),
                        c.getString(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_DATA)),
                        c.getLong(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_TTL)),
                        c.getInt(c.getColumnIndexOrThrow(PendingOpsDBSchema.IS_NETWORK)),
                        c.getLong(c.getColumnIndexOrThrow(PendingOpsDBSchema.CURR_WAIT_INTERVAL)),
                        c.getString(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_CURR_STATE)),
                        c.getFloat(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_INTERVAL_EXPONENT)),
                        c.getLong(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_MAX_WAIT_INTERVAL)),
                        c.getString(c.getColumnIndexOrThrow(PendingOpsDBSchema.OP_EXTRA))));
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return ops;
    }

    @Override
    protected synchronized void saveOp(PendingOpDBRecordData op) {
        ContentValues values = new ContentValues();
        values.put(PendingOpsDBSchema.OP_ID, op.opID);
        values.put(PendingOpsDBSchema.OP_TYPE, op.opType);
        values.put(PendingOpsDBSchema.OP_DATA, op.opData);
        values.put(PendingOpsDBSchema.OP_CURR_STATE, op.currState);
        values.put(PendingOpsDBSchema.OP_ORIGINAL_TIME, op.opOriginTime);
        values.put(PendingOpsDBSchema.OP_LAST_ATTEMPT, op.opLastAttempt);
        values.put(PendingOpsDBSchema.IS_NETWORK, op.isNetwork);
        values.put(PendingOpsDBSchema.OP_TTL, op.opTTL);
        values.put(PendingOpsDBSchema.CURR_WAIT_INTERVAL, op.currWaitInterval);
        values.put(PendingOpsDBSchema.OP_MAX_WAIT_INTERVAL, op.maxWaitInterval);
        values.put(PendingOpsDBSchema.OP_INTERVAL_EXPONENT, op.intervalExponent);
        values.put(PendingOpsDBSchema.OP_EXTRA, op.extra);
        // CONFLICT_REPLACE deletes a row that breaks one of the table's unique constraints before
        // inserting this one. Where OP_ID is unique, saving an existing op updates it.
        db.getWritableDatabase().insertWithOnConflict(PendingOpsDBSchema.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    protected synchronized void removeOp(String opID) {
        // The id is passed as a bound argument. An unknown id deletes nothing and raises no error.
        db.getWritableDatabase().delete(PendingOpsDBSchema.TABLE_NAME, PendingOpsDBSchema.OP_ID + "=?", new String[]{opID});
    }
}
