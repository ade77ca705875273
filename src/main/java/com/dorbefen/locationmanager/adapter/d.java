package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class d implements Runnable {
    final BackgroundGeolocation a;
    private JSONObject c;
    private TSCallback b;

    public d(BackgroundGeolocation adapter, JSONObject config, TSCallback success) {
        this.a = adapter;
        this.c = config;
        this.b = success;
    }
    public void run() {
        a.geofenceManager.addGeofence(this.c, this.b);
    }
}
