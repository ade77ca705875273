/*
 * Stores one location record, reports the outcome through the callback and, after a successful
 * store, may flush pending records over HTTP.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class InsertLocationTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject location;
    private String successValue;
    private TSCallback callback;

    public InsertLocationTask(BackgroundGeolocation geolocation, JSONObject location, String successValue, TSCallback callback) {
        this.geolocation = geolocation;
        this.location = location;
        this.successValue = successValue;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (BackgroundGeolocation.getLocationDAO(geolocation.context).persist(location, Settings.getMaxRecordsToPersist())) {
            // Success is reported before any flush is attempted, so the callback does not wait on
            // the network.
            callback.success(successValue);
            if (Settings.getUrl() != null && Settings.getAutoSync() && geolocation.httpService.isNetworkAvailable()) {
                Integer autoSyncThreshold = Settings.getAutoSyncThreshold();
                // A threshold of zero or less flushes on every insert. Otherwise the stored count
                // must reach the threshold: with a threshold of 5, a count of 4 waits and a count
                // of 5 flushes.
                if ((autoSyncThreshold <= 0) || (BackgroundGeolocation.locationDAO.count() >= autoSyncThreshold)) {
                    geolocation.httpService.flush();
                }
            }
        } else {
            // When persist fails, the task reports the error and skips syncing entirely.
            callback.error(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")));
        }
    }
}
