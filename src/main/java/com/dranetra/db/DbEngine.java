/*
 * Creates SQLiteOpenHelper instances for a given database file name. Each getDbHelper call builds
 * a new helper fixed at schema version 1, whose create and upgrade hooks do nothing.
 */
package com.dranetra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbEngine {

    /**
     * Callers outside this class cannot name DBHelper, so they can hold the result only as an
     * SQLiteOpenHelper.
     */
    public DBHelper getDbHelper(Context context, String databaseName) {
        return new DBHelper(context, databaseName);
    }
//-------------------------------------------------------------------------------------------------


    /**
     * DBHelper
     * */
    private class DBHelper extends SQLiteOpenHelper {
        private static final int INITIAL_DB_VERSION = 1;

        public DBHelper(Context context, String databaseName) {
            super(context, databaseName, null, INITIAL_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        }
    }

}
