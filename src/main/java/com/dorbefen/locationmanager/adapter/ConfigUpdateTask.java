/*
 * Applies a JSON configuration update to the shared Settings and announces it with a
 * ConfigChangeEvent on the default EventBus. It then brings the running services in line with the
 * new values: the schedule, the HTTP queue, geofence monitoring, the log level and the log history
 * limit each react only when their own Settings.changed check passes. The callback receives
 * Settings.getState() only after all of these side effects have run.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class ConfigUpdateTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public ConfigUpdateTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config      = config;
        this.callback    = callback;
    }
    @Override
    public void run() {
        // The update comes first so that the changed checks and getters below read the new values.
        Settings.update(config);
        EventBus.getDefault().post(new ConfigChangeEvent());

        if (Settings.changed(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")))) {
            // A null schedule stops the scheduler. A non-null schedule starts it only when the
            // scheduler is enabled; otherwise the scheduler is left as it is.
            if (Settings.getSchedule() == null) {
                geolocation.stopSchedule();
            } else if (Settings.getSchedulerEnabled()) {
                geolocation.startSchedule();
            }
        }
        // Besides the changed check, a flush needs a configured URL, auto-sync turned on and an
        // available network.
        if (Settings.changed(ConfigureTask.decrypt(GetGeofencesTask.decrypt(""))) && Settings.getUrl() != null && Settings.getAutoSync() && geolocation.httpService.isNetworkAvailable()) {
            geolocation.httpService.flush();
        }

        if (Settings.changed(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")))) {
            geolocation.geofenceManager.forceRefresh();
        }

        if (Settings.changed(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")))) {
            TSLog.setLogLevel(Settings.getLogLevel());
        }
        if (Settings.changed(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")))) {
            TSLog.setMaxHistory(Settings.getLogMaxDays());
        }

        callback.success(Settings.getState());
        TSLog.logger.debug(TSLog.ok(ConfigureTask.decrypt(GetGeofencesTask.decrypt(""))));
    }
}
