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

    public GeofenceRecord(JSONObject config) {
        try {
            this.requestId  = config.getString(d.run(e.run("")));
            this.radius     = (float) config.getDouble(d.run(e.run("")));
            this.latitude   = config.getDouble(d.run(e.run("")));
            this.longitude  = config.getDouble(d.run(e.run("")));

            if (config.has(d.run(e.run("")))) {
                this.entryEnabled = config.getBoolean(d.run(e.run("")));
            }
            if (config.has(d.run(e.run(""))) ) {
                this.exitEnabled = config.getBoolean(d.run(e.run("")));
            }
            if (config.has(d.run(e.run("")))) {
                this.dwellEnabled = config.getBoolean(d.run(e.run("")));
                if (config.has(d.run(e.run("")))) {
                    this.loiteringDelay = config.getInt(d.run(e.run("")));
                }
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public Geofence toGeofence() {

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

    public JSONObject toJson() {
        JSONObject params = new JSONObject();
        try {
            params.put(d.run(e.run("")), this.requestId);
            params.put(d.run(e.run("")), this.radius);
            params.put(d.run(e.run("")), this.latitude);
            params.put(d.run(e.run("")), this.longitude);
            params.put(d.run(e.run("")), this.entryEnabled);
            params.put(d.run(e.run("")), this.exitEnabled);
            params.put(d.run(e.run("")), this.dwellEnabled);
            params.put(d.run(e.run("")), this.loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
