/*
 * The Volley success listener for a single-record post. Whatever the response holds, it reports
 * success for the record it was built with to HttpService.postPayloadResponse, which deletes that
 * record and sends the next one.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.RequestData;

import org.json.JSONObject;

class PayloadSuccessListener implements Response.Listener {
    final HttpService service;
    final RequestData payload;

    PayloadSuccessListener(HttpService service, RequestData payload) {
        this.service = service;
        this.payload = payload;
    }
    public void handleResponse(JSONObject response) {
        service.postPayloadResponse(true, this.payload);
    }
    @Override
    public void onResponse(Object o) {
        // The raw Listener type delivers the response as Object. It is cast to JSONObject, so any
        // other response type throws ClassCastException here.
        handleResponse((JSONObject)o);
    }
}
