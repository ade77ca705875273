package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.RequestData;

import org.json.JSONObject;

class HttpServiceListener implements Response.Listener {
    final HttpService service;
    final RequestData data;

    HttpServiceListener(HttpService service, RequestData data) {
        this.service = service;
        this.data = data;
    }
    public void handleResponse(JSONObject response) {
        service.postPayloadResponse(true, this.data);
    }
    @Override
    public void onResponse(Object o) {
        handleResponse((JSONObject)o);
    }
}
