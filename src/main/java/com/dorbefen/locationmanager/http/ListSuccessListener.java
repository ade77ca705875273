package com.dorbefen.locationmanager.http;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

/**
 * Success callback for a batch request. The response body is ignored and success is always posted.
 */
class ListSuccessListener implements Response.Listener {
    final HttpService service;
    final List items;

    ListSuccessListener(HttpService service, List items) {
        this.service = service;
        this.items = items;
    }

    @Override
    public void onResponse(Object o) {
        // A response that is not a JSONObject throws ClassCastException here.
        handleResponse((JSONObject) o);
    }

    public void handleResponse(JSONObject jsonResponse) { service.postItemsResponse(true, items); }
}
