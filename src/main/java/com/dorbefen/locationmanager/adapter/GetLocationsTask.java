/*
 * Returns every stored location record to the callback as a JSON array, reading the records
 * through the location DAO for the task's context.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.data.RequestData;

import java.util.List;

import org.json.JSONArray;

class GetLocationsTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public GetLocationsTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation        = geolocation;
        this.callback           = callback;
    }

    @Override
    public void run() {
        List<RequestData> records = BackgroundGeolocation.getLocationDAO(geolocation.context).all();
        JSONArray result = new JSONArray();
        for (RequestData requestData : records) {
            // Each record's data value is appended as it is, in the order all() returns; an empty
            // store yields an empty array.
            result.put(requestData.data);
        }
        callback.success(result);
    }
}
