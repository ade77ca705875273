/*
 * A process-wide map mirrors one JSON string stored in SharedPreferences. load fills the map once.
 * Every setter, configure and update rewrites the whole stored string. configure replaces the
 * configuration but carries over the state keys that the new config leaves out; update merges.
 * Both record which keys changed. The typed getters read the map and use their fallback for a
 * missing or JSON-null value. Writes made before load change only the map and are not stored.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's configuration and tracking state, kept in SharedPreferences so that both survive
 * a restart of the app.
 */
public class Settings {
    private static final String PREFS = "TSLocationManager";
    /**
     * Keys set while tracking runs, which configure carries over.
     */
    private static final String[] STATE_KEYS = {"enabled", "schedulerEnabled", "isMoving", "odometer"};

    /**
     * Public and mutable. All reads and writes in this class go through it.
     */
    public static Map<String, Object> values = new HashMap<>();

    private static SharedPreferences preferences;
    /**
     * Replaced, not cleared, by each configure or update, so it describes only the last call.
     */
    private static Set<String> changes = new HashSet<>();

    public static synchronized void load(Context context) {
        // Later calls, even with another context, keep the first preferences and map.
        if (preferences != null) {
            return;
        }
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // A missing string reads as {}. Unparsable text falls back to an empty map, so the
            // stored state is lost.
            JSONObject stored = new JSONObject(preferences.getString(PREFS, "{}"));
            values = toMap(stored);
        } catch (JSONException e) {
            values = new HashMap<>();
        }
    }

    /** Takes the whole configuration at start; the tracking state is kept. */
    public static synchronized void configure(JSONObject config) {
        Map<String, Object> next = toMap(config);
        for (String key : STATE_KEYS) {
            // Example: with a stored odometer of 12.5, a config without "odometer" keeps 12.5, and
            // a config with 0 sets 0.
            if (!next.containsKey(key) && values.containsKey(key)) {
                next.put(key, values.get(key));
            }
        }
        apply(next);
    }

    /** Merges a change into the configuration. */
    public static synchronized void update(JSONObject config) {
        Map<String, Object> next = new HashMap<>(values);
        // Keys absent from config keep their values. A key given as JSON null is stored as NULL,
        // which the getters treat as missing.
        next.putAll(toMap(config));
        apply(next);
    }

    /** Did the last configure or update change the value of key? */
    public static synchronized boolean changed(String key) {
        return changes.contains(key);
    }

    public static synchronized JSONObject getState() {
        // A new object over the current map at the time of the call.
        return new JSONObject(values);
    }

    public static Boolean getEnabled() {
        return get("enabled", false);
    }

    public static void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public static Boolean getSchedulerEnabled() {
        return get("schedulerEnabled", false);
    }

    public static void setSchedulerEnabled(boolean enabled) {
        set("schedulerEnabled", enabled);
    }

    public static Boolean getIsMoving() {
        return get("isMoving", false);
    }

    public static void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public static float getOdometer() {
        // number accepts any Number type. A float saved as JSON may come back as a Double after
        // load, and floatValue handles both.
        return number("odometer", 0).floatValue();
    }

    public static void setOdometer(float odometer) {
        set("odometer", odometer);
    }

    public static JSONArray getSchedule() {
        return get("schedule", null);
    }

    public static String getUrl() {
        return get("url", null);
    }

    public static Boolean getAutoSync() {
        return get("autoSync", true);
    }

    public static Integer getAutoSyncThreshold() {
        return number("autoSyncThreshold", 0).intValue();
    }

    public static boolean getBatchSync() {
        return get("batchSync", false);
    }

    public static JSONObject getHeaders() {
        return get("headers", new JSONObject());
    }

    public static int getMaxRecordsToPersist() {
        // -1 when unset.
        return number("maxRecordsToPersist", -1).intValue();
    }

    public static int getLogLevel() {
        return number("logLevel", Log.VERBOSE).intValue();
    }

    public static int getLogMaxDays() {
        return number("logMaxDays", 3).intValue();
    }

    public static double getGeofenceProximityRadius() {
        return number("geofenceProximityRadius", 1000).doubleValue();
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T get(String key, T fallback) {
        // The cast is unchecked, so a value of another type fails with ClassCastException at the
        // caller. For example, "autoSync":"yes" fails in getAutoSync.
        Object value = values.get(key);
        return (value == null || value == JSONObject.NULL) ? fallback : (T) value;
    }

    private static Number number(String key, Number fallback) {
        return get(key, fallback);
    }

    private static synchronized void set(String key, Object value) {
        values.put(key, value);
        // Every single set rewrites the whole stored string.
        save();
    }

    private static void apply(Map<String, Object> next) {
        changes = new HashSet<>();
        Set<String> keys = new HashSet<>(values.keySet());
        keys.addAll(next.keySet());
        for (String key : keys) {
            Object before = values.get(key);
            Object after = next.get(key);
            // Compares by text. An Integer 5 replaced by a Double 5.0 therefore counts as changed,
            // and so does a key that was added or removed.
            if (before == null ? after != null : (after == null || !before.toString().equals(after.toString()))) {
                changes.add(key);
            }
        }
        // The changes are computed against the old map before it is replaced.
        values = next;
        save();
    }

    private static void save() {
        if (preferences != null) {
            // The editor's apply writes to disk asynchronously. With no preferences loaded,
            // nothing is stored.
            preferences.edit().putString(PREFS, new JSONObject(values).toString()).apply();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt keeps nested JSONObject and JSONArray values as they are, so getHeaders and
            // getSchedule receive them directly.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
