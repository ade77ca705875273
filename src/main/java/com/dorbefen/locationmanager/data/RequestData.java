/*
 * Pairs a table row id with its parsed JSON, so a record can later be deleted by id through
 * SQLiteLocationDAO.destroy.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location: its row id and its JSON.
 */
public class RequestData {
    public int id;
    public JSONObject data;

    public RequestData(int id, JSONObject data) {
        this.id = id;
        this.data = data;
    }
}
