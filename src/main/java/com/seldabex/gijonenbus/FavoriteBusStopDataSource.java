/*
 * Reads and writes favorite bus stop ids in the SQLite table defined by FavoriteBusStopDbHelper.
 * open must run before any query, because database stays null until then; close releases the
 * helper's connection. Each new favorite gets an index_order one above the current maximum.
 * getFavoriteIds sorts on that column in descending order, so the most recently added stop comes
 * first.
 */
package com.seldabex.gijonenbus;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FavoriteBusStopDataSource {

    /*
     * Database fields
     */
    String table = FavoriteBusStopDbHelper.TABLE_NAME;
    String idColumn = FavoriteBusStopDbHelper.COLUMN_NAME_FAVORITE_ID;
    String indexOrderColumn = FavoriteBusStopDbHelper.COLUMN_NAME_INDEX_ORDER;
    /**
     * Null until open() is called.
     */
    private SQLiteDatabase database;
    private FavoriteBusStopDbHelper dbHelper;

    public FavoriteBusStopDataSource(Context context) {
        dbHelper = new FavoriteBusStopDbHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /*
     * Returns true if the bus stop id provided is in the favorites database
     */
    public boolean isFavorite(int id) {
        Cursor cursor = database.rawQuery("SELECT " + idColumn + " FROM " + table + " WHERE "
                + idColumn + " = " + id, null);
        boolean result;
        // Any row means the stop is a favorite; the primary key allows at most one.
        if (cursor.getCount() > 0)
            result = true;
        else
            result = false;
        cursor.close();
        return result;
    }

    /* add  a bust stop id to the favorites database */
    public void addFavorite(int id) {
        int maxIndexOrder = 0;
        // MAX over the table always returns exactly one row, so the count check passes even when
        // the table is empty.
        Cursor cursor = database.rawQuery("SELECT MAX(" + indexOrderColumn + ") FROM " + table, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            maxIndexOrder = cursor.getInt(0);
        }
        // With orders 1, 2 and 4 stored, the new id gets 5.
        int indexOrder = maxIndexOrder + 1;

        // favorite_id is the primary key, so re-adding a stored stop replaces its row with the new
        // highest order and moves it to the front of getFavoriteIds.
        String insert = "INSERT OR REPLACE INTO " + table + "(" + idColumn + ", " + indexOrderColumn + ") " +
                "VALUES (" + id + ", " + indexOrder + ");";
        database.execSQL(insert);
        cursor.close();
    }

    /* get all the bus stop ids that are in the favorites database ordered from last added to first */
    public ArrayList<Integer> getFavoriteIds() {
        ArrayList<Integer> favoriteIds = new ArrayList<>();
        String[] columns = {FavoriteBusStopDbHelper.COLUMN_NAME_FAVORITE_ID};
        Cursor cursor = database.query(FavoriteBusStopDbHelper.TABLE_NAME, columns, null, null, null,
                null, FavoriteBusStopDbHelper.COLUMN_NAME_INDEX_ORDER + " DESC");
        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            favoriteIds.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();

        return favoriteIds;
    }

    /* remove a bus stop id from the favorites database */
    public void removeFavorite(int id) {
        String delete = "DELETE FROM " + table +
                " WHERE " + idColumn + " = " + id + ";";
        // Deleting an id that is not stored changes nothing; the remaining orders keep any gaps.
        database.execSQL(delete);
    }
}
