/*
 * Opens one Room database file, history.db, that holds CountRecord rows, and hands the same object
 * to every caller. Dates are stored as milliseconds through the nested converters.
 */
package com.ralvevia.prayercounter.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.Date;

import model.CountRecord;

/**
 * The count history kept on the device. Queries must run off the main thread.
 */
@Database(entities = {CountRecord.class}, version = 1, exportSchema = false)
@TypeConverters(HistoryDatabase.Converters.class)
public abstract class HistoryDatabase extends RoomDatabase {
    private static HistoryDatabase instance;

    public abstract CountDao countDao();

    // Synchronized so that two first calls cannot build two databases. The application context is
    // kept, so the singleton holds on to no screen.
    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), HistoryDatabase.class,
                    "history.db").build();
        }
        return instance;
    }

    public static class Converters {
        @TypeConverter
        public static Date toDate(Long time) {
            // Null passes through in both directions, so an empty date column reads back as null.
            return time == null ? null : new Date(time);
        }

        @TypeConverter
        public static Long fromDate(Date date) {
            return date == null ? null : date.getTime();
        }
    }
}
