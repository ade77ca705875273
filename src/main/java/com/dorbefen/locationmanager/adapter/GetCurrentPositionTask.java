/*
 * Forwards a one-off position request and its options from the executor thread to the
 * TSLocationManager, which answers through the callback; this needs onConnected to have built that
 * manager.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class GetCurrentPositionTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    private JSONObject options;

    public GetCurrentPositionTask(BackgroundGeolocation geolocation, JSONObject options, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
        this.options = options;
    }

    public void run() {
        geolocation.locationManager.getCurrentPosition(options, callback);
    }
}
