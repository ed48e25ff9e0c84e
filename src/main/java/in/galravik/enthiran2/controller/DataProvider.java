/*
 * Wraps one SQLite database holding two tables, cast and crew, with the same five-column layout,
 * behind small insert, delete, query, update and clear methods. The constructor opens a writable
 * connection at once. Each operation first calls openDb, so it still works after closeDb has set
 * the connection to null. Table and column names are public constants in the nested Cast and Crew
 * classes. The private helper creates both tables on first open and drops and recreates them when
 * the version rises.
 */
package in.galravik.enthiran2.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DataProvider {
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDbHelper;

    DataProvider(Context context) {
        mDbHelper = new DatabaseHelper(context);
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 when the table name is empty or values is null.
     * SQLiteDatabase.insert also returns -1 when the insert fails, for example on a duplicate _id.
     */
    public long insert(String table, ContentValues values) {
        openDb();
        long id = -1;
        if (mDatabase != null && !TextUtils.isEmpty(table) && values != null) {
            id = mDatabase.insert(table, null, values);
        }
        return id;
    }

    /**
     * Returns the number of deleted rows, or -1 for an empty table name. A null whereClause
     * deletes every row.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        openDb();
        int count = -1;
        if (mDatabase != null && !TextUtils.isEmpty(table)) {
            count = mDatabase.delete(table, whereClause, whereArgs);
        }
        return count;
    }

    /**
     * Returns null for an empty table name. The caller owns the returned cursor and must close it.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        openDb();
        Cursor cursor = null;
        if (mDatabase != null && !TextUtils.isEmpty(table)) {
            cursor = mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        return cursor;
    }

    /**
     * Returns the number of rows changed, or -1 for an empty table name.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        openDb();
        int count = -1;
        if (mDatabase != null && !TextUtils.isEmpty(table)) {
            count = mDatabase.update(table, values, whereClause, whereArgs);
        }
        return count;
    }

    /**
     * Setting the field to null after closing makes the next operation reopen through openDb
     * instead of using a closed connection.
     */
    public void closeDb() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Reopens when the field is null or the connection was closed elsewhere. getWritableDatabase
     * runs onCreate or onUpgrade when needed.
     */
    private void openDb() {
        if (mDatabase == null || !mDatabase.isOpen())
            mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Removes all rows but keeps the table.
     */
    public void clearRecords(String table) {
        openDb();
        if (mDatabase != null && !TextUtils.isEmpty(table)) {
            mDatabase.delete(table, null, null);
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "e2_data_storage";
        /**
         * Raising this value triggers onUpgrade on the next open, which discards every stored row
         * in both tables.
         */
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db != null) {
                db.execSQL(Cast.CREATE_TABLE);
                db.execSQL(Crew.CREATE_TABLE);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (db != null) {
                // Both tables are dropped before onCreate, so its CREATE TABLE IF NOT EXISTS
                // statements rebuild them with the current schema.
                db.execSQL("DROP TABLE IF EXISTS " + Cast.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + Crew.TABLE_NAME);
                onCreate(db);
            }
        }
    }

    public static class Cast {
        public static final String TABLE_NAME = "cast";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ROLE = "role";
        public static final String COLUMN_IMAGE_URL = "image_url";
        public static final String COLUMN_INFO_URL = "info_url";
        /**
         * _id INTEGER PRIMARY KEY makes the id the rowid, so rows need distinct ids. name and role
         * reject null.
         */
        private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NAME + " VARCHAR(1000) NOT NULL, "
                + COLUMN_ROLE + " VARCHAR(1000) NOT NULL, "
                + COLUMN_IMAGE_URL + " TEXT, "
                + COLUMN_INFO_URL + " TEXT"
                + " )";
    }

    public static class Crew {
        public static final String TABLE_NAME = "crew";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ROLE = "role";
        public static final String COLUMN_IMAGE_URL = "image_url";
        public static final String COLUMN_INFO_URL = "info_url";
        private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NAME + " VARCHAR(1000) NOT NULL, "
                + COLUMN_ROLE + " VARCHAR(1000) NOT NULL, "
                + COLUMN_IMAGE_URL + " TEXT, "
                + COLUMN_INFO_URL + " TEXT"
                + " )";
    }
}
