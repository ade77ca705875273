/*
 * Clears the log history on the executor thread and answers success or error, depending on the
 * boolean returned by LogHistory.clear; each answer carries a message string produced by decrypt.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.logger.LogHistory;

class DestroyLogTask implements Runnable {
    final BackgroundGeolocation geolocation;
    TSCallback callback;

    public DestroyLogTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    public void run() {
        if (LogHistory.clear()) {
            callback.success(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")));
        } else {
            callback.error(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")));
        }
    }
}
