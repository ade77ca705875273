package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class e implements Runnable {
    final BackgroundGeolocation a;
    private JSONArray b;
    private TSCallback c;

    public e(BackgroundGeolocation adapter, JSONArray json, TSCallback success) {
        this.a = adapter;
        this.b = json;
        this.c = success;
    }
    public void run() {
        a.geofenceManager.addGeofences(this.b, this.c);
    }
}
