/*
 * Ends the continuous position watch from the executor thread; it runs after any watchPosition
 * task queued before it.
 */
package com.dorbefen.locationmanager.adapter;

class StopWatchPositionTask implements Runnable {

    final BackgroundGeolocation geolocation;

    StopWatchPositionTask(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }
    public void run() {
        geolocation.locationManager.stopWatchPosition();
    }
}
