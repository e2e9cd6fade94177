/*
 * Room database over the Monitor table at schema version 1, exposing its DAO.
 */
package com.android.bthsrv.monitor;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Monitor.class}, version = 1)
public abstract class MonitorDatabase extends RoomDatabase {
    public abstract MonitorDao monitorDao();
}
