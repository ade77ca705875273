/*
 * Stores geofences in a SQLite table keyed by a unique identifier, through one lazily created
 * shared instance. create turns JSON into a GeofenceRecord and inserts it, replacing any row with
 * the same identifier. all reads every row back into records in id order. allWithinRadius filters
 * those records in memory by distance from a point, sorts them nearest first and trims the result
 * to a limit.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.GeofenceRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored geofences, one row per identifier.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";
    /**
     * Created under the class lock in getInstance and never replaced.
     */
    private static GeofenceDAO instance = null;

    private final SQLiteOpenHelper helper;

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        // The database is at version 1, and onUpgrade does nothing, so raising the version alone
        // leaves the existing table unchanged.
        helper = new SQLiteOpenHelper(context, "geofences.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraint on identifier is what lets CONFLICT_REPLACE in create swap
                // out a same-named row; the boolean flags are stored as the integers 0 and 1.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL UNIQUE, radius REAL, latitude REAL, longitude REAL, notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER)");
            }
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public List<GeofenceRecord> all() {
        List<GeofenceRecord> records = new ArrayList<>();
        // A replaced row is deleted and reinserted with a new AUTOINCREMENT id, so it moves to the
        // end of this order.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"identifier", "radius", "latitude", "longitude", "notifyOnEntry", "notifyOnExit", "notifyOnDwell", "loiteringDelay"}, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order, and a flag reads back true only when
                // it is stored as 1.
                records.add(new GeofenceRecord(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4) == 1, cursor.getInt(5) == 1, cursor.getInt(6) == 1, cursor.getInt(7)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    /**
     * The geofences whose centre lies within radius metres of the point, nearest first, at most limit.
     */
    public List<GeofenceRecord> allWithinRadius(double radius, double latitude, double longitude, int limit) {
        // Records are keyed by object identity, so two records with equal contents still keep
        // separate distances.
        final Map<GeofenceRecord, Float> distances = new IdentityHashMap<>();
        List<GeofenceRecord> records = new ArrayList<>();
        // distanceBetween writes the distance in metres into result[0], and the array is reused
        // for every record.
        float[] result = new float[1];
        for (GeofenceRecord record : all()) {
            Location.distanceBetween(latitude, longitude, record.latitude, record.longitude, result);
            // The test is inclusive and uses only the centre: with radius 100, a centre exactly
            // 100.0 m away is kept, whatever the geofence's own radius.
            if (result[0] <= radius) {
                distances.put(record, result[0]);
                records.add(record);
            }
        }
        // Sorts by ascending distance; Collections.sort is stable, so equal distances keep id
        // order.
        Collections.sort(records, (a, b) -> Float.compare(distances.get(a), distances.get(b)));
        // The sublist is copied into a new list. A limit at or above the match count returns all
        // matches, a limit of 0 returns an empty list, and a negative limit makes subList throw.
        return (records.size() > limit) ? new ArrayList<>(records.subList(0, limit)) : records;
    }

    /**
     * Stores the geofence, replacing one with the same identifier; false when it has none.
     */
    public boolean create(JSONObject config) {
        GeofenceRecord record = new GeofenceRecord(config);
        if (record.requestId == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("identifier", record.requestId);
        values.put("radius", record.radius);
        values.put("latitude", record.latitude);
        values.put("longitude", record.longitude);
        values.put("notifyOnEntry", record.entryEnabled ? 1 : 0);
        values.put("notifyOnExit", record.exitEnabled ? 1 : 0);
        values.put("notifyOnDwell", record.dwellEnabled ? 1 : 0);
        values.put("loiteringDelay", record.loiteringDelay);
        // insertWithOnConflict returns -1 on failure and the new row id otherwise.
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public int create(JSONArray geofences) {
        int count = 0;
        // Entries that are not JSON objects are skipped, and the count covers only rows actually
        // stored. Each insert is a separate write, so a failure partway keeps the earlier rows.
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject config = geofences.optJSONObject(i);
            if (config != null && create(config)) {
                count++;
            }
        }
        return count;
    }

    public boolean destroy(String identifier) {
        // The identifier is bound as an argument; the result is true only when a row was actually
        // deleted.
        return helper.getWritableDatabase().delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        // AUTOINCREMENT does not reuse ids, so rows added after this keep getting higher ids.
        helper.getWritableDatabase().delete(TABLE, null, null);
    }
}
