/*
 * Empties the locations table on the executor thread and then answers true; if clear throws, the
 * callback is never called.
 */
package com.dorbefen.locationmanager.adapter;

class ClearDatabaseTask implements Runnable {
    final BackgroundGeolocation geolocation;
    TSCallback callback;

    public ClearDatabaseTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    public void run() {
        BackgroundGeolocation.getLocationDAO(geolocation.context).clear();
        callback.success(true);
    }
}
