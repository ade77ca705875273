/*
 * Runnable that saves one JSON location, or each JSON object in a list, to the SQLite store and
 * may then trigger an upload. Each constructor sets only one of the two fields, and run checks the
 * single object first. If both are null, nothing is saved, but the sync check still runs.
 */
package com.dorbefen.locationmanager.location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class LocationPersistTask implements Runnable {
    final TSLocationManager locationManager;

    private List locations;
    private JSONObject location;

    public LocationPersistTask(TSLocationManager locationManager, JSONObject jsonObject) {
        this.locationManager = locationManager;
        this.location = jsonObject;
    }
    public LocationPersistTask(TSLocationManager locationManager, List locations) {
        this.locationManager = locationManager;
        this.locations = locations;
    }

    @Override
    public void run() {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(locationManager.mContext);
        int maxRecords = Settings.getMaxRecordsToPersist();

        if (location != null) {
            locationDAO.persist(location, maxRecords);
        } else if (locations != null){
            Iterator it = locations.iterator();
            while (it.hasNext()) {
                // Each element is cast to JSONObject; any other type throws ClassCastException,
                // which stops the remaining saves and the sync check.
                locationDAO.persist((JSONObject) it.next(), maxRecords);
            }
        }
        if (Settings.getAutoSync() && Settings.getUrl() != null) {
            Integer threshold = Settings.getAutoSyncThreshold();
            // A threshold of zero or less flushes after every run; with 50, for example, the flush
            // waits until count() reports at least 50 stored records.
            if (threshold <= 0 || locationDAO.count() >= threshold) {
                HttpService.getInstance(locationManager.mContext).flush();
            }
        }
    }
}
