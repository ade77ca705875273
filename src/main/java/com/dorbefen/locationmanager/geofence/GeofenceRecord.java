/*
 * Holds one circular geofence as plain fields, built either from constructor arguments or from a
 * JSON config. It converts itself to a Play Services Geofence for registration and back to JSON
 * for callback payloads. The Geofence is built once and cached.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceRecord {
    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean entryEnabled = false;
    public boolean exitEnabled = false;
    public boolean dwellEnabled = false;
    public int loiteringDelay = 0;

    /**
     * Filled in by toGeofence from the three enabled flags.
     */
    public int transitionMask;
    public int spare;

    private Geofence geofence;

    public GeofenceRecord(String requestId, double radius, double latitude, double longitude, boolean entryEnabled, boolean exitEnabled, boolean dwellEnabled, int loiteringDelay) {
        this.requestId = requestId;
        this.radius = (float) radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.entryEnabled = entryEnabled;
        this.exitEnabled = exitEnabled;
        this.dwellEnabled = dwellEnabled;
        this.loiteringDelay = loiteringDelay;
    }

    /**
     * A missing required key throws at that point and is only logged, leaving that field and every
     * later field at its default, such as null requestId or zero radius.
     */
    public GeofenceRecord(JSONObject config) {
        try {
            this.requestId  = config.getString(ReloadTask.decode(StringDecoder.decode("")));
            this.radius     = (float) config.getDouble(ReloadTask.decode(StringDecoder.decode("")));
            this.latitude   = config.getDouble(ReloadTask.decode(StringDecoder.decode("")));
            this.longitude  = config.getDouble(ReloadTask.decode(StringDecoder.decode("")));

            if (config.has(ReloadTask.decode(StringDecoder.decode("")))) {
                this.entryEnabled = config.getBoolean(ReloadTask.decode(StringDecoder.decode("")));
            }
            if (config.has(ReloadTask.decode(StringDecoder.decode(""))) ) {
                this.exitEnabled = config.getBoolean(ReloadTask.decode(StringDecoder.decode("")));
            }
            if (config.has(ReloadTask.decode(StringDecoder.decode("")))) {
                this.dwellEnabled = config.getBoolean(ReloadTask.decode(StringDecoder.decode("")));
                // The loitering delay is read only when the dwell key is present.
                if (config.has(ReloadTask.decode(StringDecoder.decode("")))) {
                    this.loiteringDelay = config.getInt(ReloadTask.decode(StringDecoder.decode("")));
                }
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * Mask example: entry and dwell enabled give ENTER|DWELL, which is 1|4 = 5. The region never
     * expires, so it stays until removed.
     */
    public Geofence toGeofence() {

        // Returned from the cache after the first call, so later edits to the fields do not reach
        // the built Geofence.
        if (geofence != null) {
            return geofence;
        }
        transitionMask = 0;

        if (entryEnabled) {
            transitionMask |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (exitEnabled) {
            transitionMask |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (dwellEnabled) {
            transitionMask |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }

        geofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionMask)
                .setLoiteringDelay(loiteringDelay)
                .build();

        return geofence;
    }

    /**
     * Writes all eight fields under their keys; on a JSONException the stack trace is printed and
     * the object is returned with the keys put so far.
     */
    public JSONObject toJson() {
        JSONObject params = new JSONObject();
        try {
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.requestId);
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.radius);
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.latitude);
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.longitude);
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.entryEnabled);
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.exitEnabled);
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.dwellEnabled);
            params.put(ReloadTask.decode(StringDecoder.decode("")), this.loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
