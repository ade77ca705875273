/*
 * Hands the log history string to the callback's success path, or an error message to its error
 * path when the history is null.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.logger.LogHistory;

class GetLogTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public GetLogTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation    = geolocation;
        this.callback       = callback;
    }

    @Override
    public void run() {
        String log = LogHistory.getHistory();
        // An empty but non-null history still counts as success.
        if (log != null) {
            callback.success(log);
        } else {
            callback.error(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")));
        }
    }
}
