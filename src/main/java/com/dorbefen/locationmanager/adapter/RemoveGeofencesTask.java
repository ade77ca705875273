/*
 * Handles both single and batch geofence removal. Each constructor sets only one of identifier or
 * identifiers, and run takes the single-identifier path whenever identifier is non-null.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class RemoveGeofencesTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private String identifier;
    private JSONArray identifiers;
    private TSCallback callback;

    public RemoveGeofencesTask(BackgroundGeolocation geolocation, String identifier, TSCallback callback) {
        this.geolocation    = geolocation;
        this.identifier     = identifier;
        this.callback       = callback;
    }

    public RemoveGeofencesTask(BackgroundGeolocation geolocation, JSONArray identifiers, TSCallback callback) {
        this.geolocation    = geolocation;
        this.callback       = callback;
        this.identifiers    = identifiers;
    }

    @Override
    public void run() {
        // A null String passed to the first constructor leaves both fields null, so it falls
        // through to removeGeofences with a null array.
        if (identifier != null) {
            geolocation.geofenceManager.removeGeofence(identifier, callback);
        } else {
            geolocation.geofenceManager.removeGeofences(identifiers, callback);
        }
    }
}
