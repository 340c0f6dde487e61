/*
 * Defines the local SQLite file and its single table, which holds favorite stop ids and their
 * display order for FavoriteBusStopDataSource. The framework calls onCreate the first time the
 * database is opened. It calls onUpgrade when DATABASE_VERSION is higher than the version stored
 * in the file.
 */
package com.seldabex.gijonenbus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/********************************************************************************
 FavoriteBusStopDbHelper is a class to save the favorite bus stops in a local SQLite database.
 *********************************************************************************/

public class FavoriteBusStopDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "FavoriteBusStops.db";
    // Table contents
    public static final String TABLE_NAME = "favorite_bus_stop";
    public static final String COLUMN_NAME_FAVORITE_ID = "favorite_id";
    public static final String COLUMN_NAME_INDEX_ORDER = "index_order";
    /**
     * Making favorite_id INTEGER PRIMARY KEY keeps each stop id unique, which the data source's
     * INSERT OR REPLACE depends on.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    COLUMN_NAME_FAVORITE_ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_NAME_INDEX_ORDER + " INTEGER )";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public FavoriteBusStopDbHelper(Context context) {
        // A null factory means the default cursor factory is used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and recreates it empty, so stored favorites are lost on any
        // version change.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
