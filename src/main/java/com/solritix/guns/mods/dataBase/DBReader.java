/*
 * Reads, adds and removes favorite ids in the table defined by DBHelper. Each method gets its own
 * database handle from the helper. Add and delete close the helper after one statement, and any
 * later call reopens it.
 */
package com.solritix.guns.mods.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBReader {

    private DBHelper dBHelper;

    public DBReader(Context context) {
        dBHelper = new DBHelper(context);
    }


    /**
     * Returns every stored id as a string in an array sized from the cursor's row count. An empty
     * table gives an empty array. With no ORDER BY, rows come back in no set order.
     */
    public String[] viewFavoriteModsAndMaps() {

        SQLiteDatabase sqLiteDatabase = dBHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(DBHelper.GuestEntry.MODS_MAPS_FAVORITE,
                new String[]{DBHelper.GuestEntry._ID},
                null, null, null, null, null);


        // Stays null only when the cursor count itself fails.
        String[] favorite = null;
        try {
            favorite = new String[cursor.getCount()];
            int i = 0;
            int idIndex = cursor.getColumnIndex(DBHelper.GuestEntry._ID);
            while (cursor.moveToNext()) {
                favorite[i] = cursor.getString(idIndex);
                i++;
            }
        } catch (Throwable e) {
            // errors are swallowed; whatever was read so far is returned
        } finally {
            cursor.close();
        }
        return favorite;
    }


    /**
     * A duplicate id breaks the primary key; insert then returns -1 instead of throwing, so the
     * table stays as it was.
     */
    public void addModsAndMaps(String id) {
        SQLiteDatabase sqLiteDatabase = dBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.GuestEntry._ID, id);
        sqLiteDatabase.insert(DBHelper.GuestEntry.MODS_MAPS_FAVORITE, null, values);
        dBHelper.close();
    }

    public void deleteModsAndMaps(String id) {
        SQLiteDatabase sqLiteDatabase = dBHelper.getWritableDatabase();
        // The id is bound as a parameter rather than joined into the SQL text; an id that is not
        // stored deletes nothing.
        sqLiteDatabase.delete(
                DBHelper.GuestEntry.MODS_MAPS_FAVORITE,
                DBHelper.GuestEntry._ID + "=?",
                new String[]{id});
        dBHelper.close();
    }
}
