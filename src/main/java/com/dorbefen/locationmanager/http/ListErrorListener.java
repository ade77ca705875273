package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Error callback for a batch request: reports the error, then posts failure for the same items.
 */
class ListErrorListener implements Response.ErrorListener {
    final HttpService service;
    final List items;

    ListErrorListener(HttpService service, List items) {
        this.service = service;
        this.items = items;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.onRequestError(error);
        service.postItemsResponse(false, items);
    }
}
