/*
 * Wraps a Volley JSON object request so that callers pass headers as a JSONObject, get a fixed
 * 20-second single-attempt timeout, and can cancel requests by their URL tag. Every response that
 * reaches parsing is logged and posted as an HttpResponse on the default EventBus, then turned
 * into either a JSON success or a VolleyError.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private final static String TAG = PayloadErrorListener.decodeString(HttpResponse.decode(""));
    private JSONObject headers = null;

    public HttpRequest(int method, String url, JSONObject params, JSONObject headers, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);

        // Timeout of 20000 ms, zero retries and a backoff multiplier of 1.0, so each request is
        // sent at most once.
        this.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
        // Using the URL as the tag lets RequestQueue.cancelAll(url) drop every pending request to
        // that endpoint.
        this.setTag(url);
        this.headers = headers;
    }

    @Override
    public Map getHeaders() {
        Map params = new HashMap();
        // Copies each header into a string map and skips null keys. If reading a value throws
        // JSONException, the loop stops and the headers copied so far are returned.
        Iterator<String> iterator = headers.keys();
        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    params.put(key, headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(PayloadErrorListener.decodeString(HttpResponse.decode("")) + response.statusCode));
        HttpResponse httpResponse = new HttpResponse(response.statusCode, response.data);
        // The post happens before the success or error decision, so subscribers see the status and
        // body of every parsed response, failures included.
        EventBus.getDefault().post(httpResponse);

        Response result;

        // A 401 falls into the success branch, so its body reaches the listener as JSON. Only
        // codes other than 200, 201, 204 and 401 become errors.
        if (!httpResponse.isSuccessful() && (response.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED)) {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(PayloadErrorListener.decodeString(HttpResponse.decode("")) + httpResponse.responseText));
                result = Response.error(new VolleyError(PayloadErrorListener.decodeString(HttpResponse.decode("")) + response.statusCode));
            } else {
                result = Response.error(new VolleyError(PayloadErrorListener.decodeString(HttpResponse.decode(""))));
            }
        } else {
            // An empty or unparseable body yields an empty JSONObject, so the success listener is
            // given a non-null object.
            JSONObject responseJSON = new JSONObject();
            if ((httpResponse.responseText != null) && (httpResponse.responseText.length() > 0)) {
                try {
                    responseJSON = new JSONObject(httpResponse.responseText);
                } catch (JSONException e) {
                    TSLog.logger.debug(TSLog.info(PayloadErrorListener.decodeString(HttpResponse.decode(""))));
                }
            }

            result = Response.success(responseJSON, HttpHeaderParser.parseCacheHeaders(response));
        }
       return result;
    }
}
