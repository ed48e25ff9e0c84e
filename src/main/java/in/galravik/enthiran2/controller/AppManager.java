/*
 * Reads and writes the cast and crew tables through one shared DataProvider held by a process-wide
 * singleton. Callers get the instance with getInstance and must call init with a Context before
 * any other method. closeDb releases the connection, and later queries still work because
 * DataProvider reopens it on every call. Read methods walk a Cursor row by row into InfoItem
 * objects or an id-to-name SparseArray, then close the cursor. Write methods build ContentValues
 * from an InfoItem and either insert a new row or update the row whose id matches.
 */
package in.galravik.enthiran2.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class AppManager {
    private static AppManager sManager;
    /**
     * Null until init runs. getCastInfoList, getCrewInfoList and closeDb use it without a check,
     * so calling them first throws NullPointerException. getIdsListByTableName, addCast and
     * addCrew check it and return an empty result or do nothing.
     */
    private DataProvider mDataProvider;

    private AppManager() {
    }

    /**
     * Builds a DataProvider, whose constructor opens a writable database at once.
     */
    public void init(Context context) {
        mDataProvider = new DataProvider(context);
    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances. init is
     * a separate step, so the returned instance may not have a provider yet.
     */
    public static synchronized AppManager getInstance() {
        if (sManager == null) sManager = new AppManager();
        return sManager;
    }

    public List<InfoItem> getCastInfoList() {
        List<InfoItem> castInfoList = new ArrayList<>();
        // All null arguments select every column and every row, in the store's default order.
        final Cursor cursor = mDataProvider.query(DataProvider.Cast.TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name on every row. The second constructor argument is
                // the constant 2 for every cast item.
                InfoItem item = new InfoItem(cursor.getInt(cursor.getColumnIndex(DataProvider.Cast.COLUMN_ID)),
                        2,
                        cursor.getString(cursor.getColumnIndex(DataProvider.Cast.COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndex(DataProvider.Cast.COLUMN_ROLE)),
                        cursor.getString(cursor.getColumnIndex(DataProvider.Cast.COLUMN_IMAGE_URL)),
                        cursor.getString(cursor.getColumnIndex(DataProvider.Cast.COLUMN_INFO_URL)));
                castInfoList.add(item);
            }

            // Closed only after the loop has read every row. The list stays empty when the table
            // has no rows.
            cursor.close();

        } else {
            Log.e("enthiran_2.o", "getCastInfoList :: cursor is null");
        }
        return castInfoList;
    }

    public List<InfoItem> getCrewInfoList() {
        List<InfoItem> crewInfoList = new ArrayList<>();
        // Same read as getCastInfoList but on the crew table. A null cursor returns an empty list
        // without logging.
        final Cursor cursor = mDataProvider.query(DataProvider.Crew.TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                InfoItem item = new InfoItem(cursor.getInt(cursor.getColumnIndex(DataProvider.Crew.COLUMN_ID)), 2,
                        cursor.getString(cursor.getColumnIndex(DataProvider.Crew.COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndex(DataProvider.Crew.COLUMN_ROLE)),
                        cursor.getString(cursor.getColumnIndex(DataProvider.Crew.COLUMN_IMAGE_URL)),
                        cursor.getString(cursor.getColumnIndex(DataProvider.Crew.COLUMN_INFO_URL)));
                crewInfoList.add(item);
            }

            cursor.close();

        }
        return crewInfoList;
    }

    public void closeDb() {
        mDataProvider.closeDb();
    }

    @NonNull
    public SparseArray<String> getIdsListByTableName(String tableName) {
        SparseArray<String> idsMap = new SparseArray<>();
        // An empty or null table name, or a missing provider, gives an empty SparseArray rather
        // than null, which the @NonNull contract relies on.
        if (!TextUtils.isEmpty(tableName) && mDataProvider != null) {
            final Cursor cursor;
            String columnId, columnName;

            switch (tableName) {
                case DataProvider.Crew.TABLE_NAME:
                    columnId = DataProvider.Crew.COLUMN_ID;
                    columnName = DataProvider.Crew.COLUMN_NAME;
                    break;
                // Any table name other than the crew table falls through to the cast column names.
                // Both tables define _id and name, so the lookup works for either.
                case DataProvider.Cast.TABLE_NAME:
                default:
                    columnId = DataProvider.Cast.COLUMN_ID;
                    columnName = DataProvider.Cast.COLUMN_NAME;
                    break;
            }

            cursor = mDataProvider.query(tableName, null, null, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Keys are the integer _id values. Because _id is the primary key, no two rows
                    // share a key and put never overwrites an earlier entry.
                    idsMap.put(cursor.getInt(cursor.getColumnIndex(columnId))
                            , cursor.getString(cursor.getColumnIndex(columnName)));
                }

                cursor.close();
            }
        }
        return idsMap;
    }

    /**
     * Writes nothing unless all inputs and the provider are non-null. The provider's return value
     * is ignored, so the caller is not told whether the write succeeded.
     */
    public void addCast(Context context, InfoItem cast, boolean isUpdate) {
        if (context != null && cast != null && mDataProvider != null) {
            ContentValues values = new ContentValues();
            values.put(DataProvider.Cast.COLUMN_ID, cast.getId());
            // Title and description go into the name and role columns. The schema declares these
            // NOT NULL, so a null title or description makes the SQLite write fail.
            values.put(DataProvider.Cast.COLUMN_NAME, cast.getTitle());
            values.put(DataProvider.Cast.COLUMN_ROLE, cast.getDescription());
            values.put(DataProvider.Cast.COLUMN_IMAGE_URL, cast.getImageUrl());

            // The info column stores what Utility.getFileNameFromPath returns for the item's info
            // file path, not the path itself.
            String fileName = Utility.getFileNameFromPath(cast.getInfoFilePath());
            values.put(DataProvider.Cast.COLUMN_INFO_URL, fileName);
            // Update matches on _id through a bound argument. An insert with an _id that already
            // exists breaks the primary key, so the caller must set isUpdate according to whether
            // the row exists.
            if (isUpdate) {
                String whereClause = DataProvider.Cast.COLUMN_ID + " = ?";
                String[] whereArgs = new String[]{ String.valueOf(cast.getId())};
                mDataProvider.update(DataProvider.Cast.TABLE_NAME, values, whereClause, whereArgs);
            } else {
                mDataProvider.insert(DataProvider.Cast.TABLE_NAME, values);
            }
        }
    }

    /**
     * Same mapping and insert-or-update choice as addCast, applied to the crew table.
     */
    public void addCrew(Context context, InfoItem crew, boolean isUpdate) {
        if (context != null && crew != null && mDataProvider != null) {
            ContentValues values = new ContentValues();
            values.put(DataProvider.Crew.COLUMN_ID, crew.getId());
            values.put(DataProvider.Crew.COLUMN_NAME, crew.getTitle());
            values.put(DataProvider.Crew.COLUMN_ROLE, crew.getDescription());
            values.put(DataProvider.Crew.COLUMN_IMAGE_URL, crew.getImageUrl());

            String fileName = Utility.getFileNameFromPath(crew.getInfoFilePath());
            values.put(DataProvider.Crew.COLUMN_INFO_URL, fileName);
            if (isUpdate) {
                String whereClause = DataProvider.Crew.COLUMN_ID + " = ?";
                String[] whereArgs = new String[]{ String.valueOf(crew.getId())};
                mDataProvider.update(DataProvider.Crew.TABLE_NAME, values, whereClause, whereArgs);
            } else {
                mDataProvider.insert(DataProvider.Crew.TABLE_NAME, values);
            }
        }
    }
}
