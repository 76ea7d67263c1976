/*
 * Defines the local SQLite database "favorite", with one table holding a single id column of
 * favorites; DBReader uses this helper for all reads and writes.
 */
package com.solritix.guns.mods.dataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATA_BASE_FAVORITE = "favorite";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing, so existing tables
     * stay unchanged.
     */
    private static final int VERSION_DB = 1;

    public DBHelper(Context context) {
        super(context, DATA_BASE_FAVORITE, null, VERSION_DB);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the database file is first created. An INTEGER PRIMARY KEY column aliases
        // the SQLite rowid, so each stored id is unique.
        db.execSQL("CREATE TABLE " + GuestEntry.MODS_MAPS_FAVORITE + " (" +
                GuestEntry._ID + " INTEGER PRIMARY KEY " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public static final class GuestEntry implements BaseColumns {

        public static final String
                MODS_MAPS_FAVORITE = "modAndMapFav",
                _ID = "_id";
    }
}
