/*
 * Handles each geofencing intent on IntentService's worker thread. An event that reports an error
 * is logged and dropped. Otherwise every triggering geofence gets its own record, built from the
 * single triggering fix and tagged with the geofence's request id and a transition name. Each
 * record then goes to the adapter's onLocationChange, in the order Play services listed the
 * geofences.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the geofence transitions from Play services: each becomes a location record that
 * carries the geofence and its transition.
 */
public class GeofenceService extends IntentService {
    public GeofenceService() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error " + event.getErrorCode()));
            return;
        }
        // Fetched once and shared by all the geofences of this event.
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getApplicationContext(), null);
        // Computed once, because one event has one transition for all of its triggering geofences.
        String action = transitionName(event.getGeofenceTransition());
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Built anew for each geofence from the same fix, so each record gets its own random
            // uuid.
            JSONObject location = TSLocationManager.buildLocation(event.getTriggeringLocation());
            try {
                JSONObject params = new JSONObject();
                params.put("identifier", geofence.getRequestId());
                params.put("action", action);
                location.put("geofence", params);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            adapter.onLocationChange(location);
        }
    }

    private static String transitionName(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            // Every code other than enter and exit is named DWELL, including any code the switch
            // does not list.
            default:
                return "DWELL";
        }
    }
}
