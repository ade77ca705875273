/*
 * Stores one location through the location DAO, capped by the configured maximum record count, and
 * triggers a sync when auto-sync is on. The task has no callback, so a failed insert is reported
 * only as a warning in the Android log, with the location appended.
 */
package com.dorbefen.locationmanager.adapter;

import android.util.Log;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class InsertAndSyncTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject location;

    public InsertAndSyncTask(BackgroundGeolocation geolocation, JSONObject location) {
        this.geolocation    = geolocation;
        this.location       = location;
    }
    @Override
    public void run() {
        if (BackgroundGeolocation.getLocationDAO(geolocation.context).persist(location, Settings.getMaxRecordsToPersist())) {
            if (Settings.getAutoSync()) {
                // Unlike InsertLocationTask, this task makes no URL, network or threshold check
                // before calling sync.
                geolocation.sync();
            }
        } else {
            Log.w(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")), ConfigureTask.decrypt(GetGeofencesTask.decrypt("")) + location);
        }
    }
}
