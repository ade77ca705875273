/*
 * Queues location JSON as text rows in SQLite. persist appends a row, optionally trimming to the
 * newest rows, inside one transaction. all reads the rows back oldest first and skips any whose
 * text fails to parse. destroy and destroyAll remove rows by id. The class is not a singleton
 * itself; BackgroundGeolocation.getLocationDAO shares one instance.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.data.RequestData;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locations waiting to be synced, oldest first.
 */
public class SQLiteLocationDAO {
    private static final String TABLE = "locations";

    private final SQLiteOpenHelper helper;

    public SQLiteLocationDAO(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "locations.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
            }
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores the location; when max > 0 only the newest max records are kept.
     */
    public synchronized boolean persist(JSONObject location, int max) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", location.toString());
        // The insert and the trim commit together; returning early without
        // setTransactionSuccessful makes endTransaction roll the insert back.
        db.beginTransaction();
        try {
            if (db.insert(TABLE, null, values) == -1) {
                return false;
            }
            if (max > 0) {
                // Keeps only the max highest ids: with max 3 and ids 1 to 4 stored, ids 4, 3 and 2
                // stay and id 1 is deleted.
                db.delete(TABLE, "id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)", new String[]{String.valueOf(max)});
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public List<RequestData> all() {
        List<RequestData> records = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id", "data"}, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                try {
                    // A row that fails to parse is logged and left out of the list but stays in
                    // the table, since nothing here deletes it.
                    records.add(new RequestData(cursor.getInt(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    public void clear() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    public boolean destroy(RequestData record) {
        // Deletes by id only; the result is false if the row is already gone.
        return helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(record.id)}) > 0;
    }

    public void destroyAll(List<RequestData> records) {
        // Each record is deleted separately, outside a transaction, so a failure partway leaves
        // the later rows in place.
        for (RequestData record : records) {
            destroy(record);
        }
    }
}
