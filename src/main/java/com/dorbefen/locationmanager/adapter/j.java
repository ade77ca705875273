package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class j implements Runnable {
    final BackgroundGeolocation a;
    private TSCallback c;
    private JSONObject b;

    public j(BackgroundGeolocation adapter, JSONObject options, TSCallback success) {
        a = adapter;
        this.c = success;
        this.b = options;
    }

    public void run() {
        a.locationManager.getCurrentPosition(b, c);
    }
}
