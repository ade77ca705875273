package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class b implements Runnable {
    final BackgroundGeolocation b;
    final JSONObject a;

    b(BackgroundGeolocation adapter, JSONObject options) {
        this.b = adapter;
        this.a = options;
    }

    public void run() {
        b.locationManager.watchPosition(a);
    }
}
