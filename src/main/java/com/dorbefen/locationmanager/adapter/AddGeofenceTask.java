/*
 * Defers adding one geofence to the adapter's single executor thread: run hands the JSON config
 * and the callback to the shared GeofenceManager, which reports the outcome through that callback.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class AddGeofenceTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public AddGeofenceTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }
    public void run() {
        geolocation.geofenceManager.addGeofence(this.config, this.callback);
    }
}
