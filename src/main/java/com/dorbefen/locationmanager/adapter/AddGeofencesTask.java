/*
 * Defers a batch geofence addition to the adapter's executor thread: run passes the whole JSON
 * array and the callback to the GeofenceManager in one call, so ordering against other queued
 * tasks is preserved.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class AddGeofencesTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONArray geofences;
    private TSCallback callback;

    public AddGeofencesTask(BackgroundGeolocation geolocation, JSONArray geofences, TSCallback callback) {
        this.geolocation = geolocation;
        this.geofences = geofences;
        this.callback = callback;
    }
    public void run() {
        geolocation.geofenceManager.addGeofences(this.geofences, this.callback);
    }
}
