package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class DispatchTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private String key;
    private JSONArray array;
    private TSCallback callback;

    public DispatchTask(BackgroundGeolocation geolocation, String key, TSCallback callback) {
        this.geolocation    = geolocation;
        this.key            = key;
        this.callback       = callback;
    }

    public DispatchTask(BackgroundGeolocation geolocation, JSONArray array, TSCallback callback) {
        this.geolocation    = geolocation;
        this.callback       = callback;
        this.array          = array;
    }

    @Override
    public void run() {
        if (key != null) {
            geolocation.geofenceManager.removeGeofence(key, callback);
        } else {
            geolocation.geofenceManager.removeGeofences(array, callback);
        }
    }
}
