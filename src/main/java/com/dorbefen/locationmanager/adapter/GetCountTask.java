/*
 * Counts the stored location rows on the executor thread and passes the int, boxed as an Integer,
 * to the callback's success.
 */
package com.dorbefen.locationmanager.adapter;

class GetCountTask implements Runnable {
    final BackgroundGeolocation geolocation;

    private TSCallback callback;

    public GetCountTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    public void run() {
        callback.success(BackgroundGeolocation.getLocationDAO(geolocation.context).count());
    }
}
