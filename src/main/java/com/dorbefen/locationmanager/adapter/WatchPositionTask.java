/*
 * Starts a continuous position watch with the given options from the executor thread;
 * StopWatchPositionTask on the same executor ends it.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class WatchPositionTask implements Runnable {
    final BackgroundGeolocation geolocation;
    final JSONObject options;

    WatchPositionTask(BackgroundGeolocation geolocation, JSONObject options) {
        this.geolocation = geolocation;
        this.options = options;
    }

    public void run() {
        geolocation.locationManager.watchPosition(options);
    }
}
