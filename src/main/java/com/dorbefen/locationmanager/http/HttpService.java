/*
 * A process-wide singleton that owns one Volley queue. flush reads every stored record from the
 * location DAO and queues the posts. The listeners answer through postPayloadResponse or
 * postItemsResponse, which delete what was accepted and end the flush. The flushing flag and the
 * pending list are shared state guarded by the instance lock, so a flush called while one is
 * running returns at once.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.RequestData;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the stored locations to the configured url: all in one request when batchSync, else one
 * at a time, each after the previous one succeeded. What the server takes is deleted; a failure
 * keeps the rest and ends the flush.
 */
public class HttpService {
    /**
     * Created lazily by the synchronized getInstance, so there is only one per process.
     */
    private static HttpService instance = null;

    private final Context context;
    private final RequestQueue queue;

    /**
     * True from the moment a flush queues its first request until a response handler ends the
     * flush.
     */
    private boolean flushing = false;
    /**
     * In a one-at-a-time flush, holds the records still to send, in the order the DAO returned
     * them.
     */
    private final LinkedList<RequestData> pending = new LinkedList<>();

    public static synchronized HttpService getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, which lives as long as the process, rather than the
            // context of the first caller.
            instance = new HttpService(context.getApplicationContext());
        }
        return instance;
    }

    private HttpService(Context context) {
        this.context = context;
        this.queue = Volley.newRequestQueue(context);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, or when it is not connected.
        return (info != null) && info.isConnected();
    }

    public synchronized void flush() {
        // Without a url there is nothing to post. flushing stays false, so a later flush can try
        // again.
        if (flushing || Settings.getUrl() == null) {
            return;
        }
        List<RequestData> records = BackgroundGeolocation.getLocationDAO(context).all();
        // With no stored records, nothing is sent and flushing stays false.
        if (records.isEmpty()) {
            return;
        }
        // Set before any request is queued, so another flush arriving before the response returns
        // without sending.
        flushing = true;
        if (Settings.getBatchSync()) {
            JSONArray locations = new JSONArray();
            for (RequestData record : records) {
                locations.put(record.data);
            }
            JSONObject body = new JSONObject();
            try {
                body.put("locations", locations);
            } catch (JSONException e) {
                // The failure is only logged, and the request below is still sent.
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            // Both listeners hold the whole list, so one response deletes all of these records or
            // none.
            queue.add(new HttpRequest(Request.Method.POST, Settings.getUrl(), body, Settings.getHeaders(), new ListSuccessListener(this, records), new ListErrorListener(this, records)));
        } else {
            // Example with records A, B, C: A is sent now. If A succeeds it is deleted and B is
            // sent. If B then fails, C is dropped from pending but stays stored, and the flush
            // ends.
            pending.addAll(records);
            post(pending.poll());
        }
    }

    private void post(RequestData record) {
        queue.add(new HttpRequest(Request.Method.POST, Settings.getUrl(), record.data, Settings.getHeaders(), new PayloadSuccessListener(this, record), new PayloadErrorListener(this, record)));
    }

    /**
     * Called once for each single-record post, on its success or its failure.
     */
    synchronized void postPayloadResponse(boolean success, RequestData record) {
        if (success) {
            BackgroundGeolocation.getLocationDAO(context).destroy(record);
            if (!pending.isEmpty()) {
                post(pending.poll());
                return;
            }
        }
        // Reached on a failure, or after the last success leaves nothing pending. Either way the
        // flush ends and the next flush starts over from the DAO.
        pending.clear();
        flushing = false;
    }

    /**
     * The batch is deleted together, and only on success. Either way the flush ends.
     */
    synchronized void postItemsResponse(boolean success, List items) {
        if (success) {
            BackgroundGeolocation.getLocationDAO(context).destroyAll(items);
        }
        flushing = false;
    }

    /**
     * Only logs. It changes neither flushing nor pending.
     */
    void onRequestError(VolleyError error) {
        TSLog.logger.error(TSLog.error(error.toString()));
    }
}
