/*
 * Keeps a bounded set of stored geofences registered with the Play Services geofencing API, chosen
 * by nearness to the device's latest location. onLocationUpdate decides whether a scan is due.
 * processLocation then queries GeofenceDAO for nearby rows, unregisters monitored ids that fell
 * out of range and registers new ones with a PendingIntent aimed at GeofenceService. It also
 * reports the added and removed sets to the registered callbacks. Store edits post a delayed
 * ReloadTask on the Handler, and reload recounts stored rows and rescans the last location. start
 * must come before any scan; stop clears monitoring and the remembered location.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    private static GeofenceManager instance = null;
    private static long defaultDelay        = 1000;
    private static String defaultKey        = ReloadTask.decode(StringDecoder.decode(""));
    private static int limit                = 100;      // <-- maximum number of nearby geofences fetched per scan.

    /**
     * Created with the no-argument constructor, so posted refresh tasks run on the Looper of the
     * thread that built the manager.
     */
    Handler handler;

    long minUpdateInterval;
    private long retryInterval;

    private Context context;
    private GoogleApiClient apiClient;
    private PendingIntent pendingIntent;

    private String pendingTag;
    private double scanDelay;
    private Runnable retryTask;
    /**
     * Fix time of the last scanned location in ms; null before the first scan and after stop,
     * which makes the next update count as a first event.
     */
    private Long lastLocationTime;
    private Location lastLocation;
    /**
     * Row count of the store; while zero, onLocationUpdate only remembers locations and never
     * scans.
     */
    private int storedCount;
    /**
     * Request ids currently registered with the geofencing API; each scan diffs the nearby query
     * against this list.
     */
    private List monitoredIds;

    private boolean lastInside;
    private boolean started;
    /**
     * False until the first scan after start or forceRefresh; while false, every nearby row is
     * reported to callbacks as added, even rows already monitored.
     */
    private boolean processed;

    private ArrayList staleIds = new ArrayList<>();

    private List callbacks = new ArrayList();

    /**
     * Builds the instance on the first call, using the application context rather than the
     * caller's; later calls ignore both arguments and return the existing instance.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            context = context.getApplicationContext();
            instance = new GeofenceManager(context, apiClient);
        }

        return instance;
    }

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        super();
        this.context        = context;
        this.apiClient      = apiClient;

        handler             = new Handler();

        minUpdateInterval   = 30000;    // <-- minimum 30s between scans while inside
        retryInterval       = 250;      // <-- delay in ms before a scheduled refresh runs
        scanDelay           = defaultDelay;     // only reported in the scan log
        lastInside          = false;
        started             = false;
        processed           = false;
        storedCount         = GeofenceDAO.getInstance(context).count();
        monitoredIds        = new ArrayList();
    }

    private void processLocation(Location location) {
        if (!started) {
            TSLog.logger.warn(TSLog.warn(ReloadTask.decode(StringDecoder.decode(""))));
            return;
        }

        if (location == null) {
            TSLog.logger.warn(TSLog.warn(ReloadTask.decode(StringDecoder.decode(""))));
            return;
        }
        // Recorded before the query so onLocationUpdate measures minUpdateInterval from this scan.
        lastLocationTime = location.getTime();

        // Fetch stored geofences lying near the location.
        List rows = GeofenceDAO.getInstance(context).allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), limit);
        List didStopIds = new ArrayList<>();
        // Indexes the query rows by request id so each monitored id is matched with a single
        // lookup.
        HashMap searchResults = new HashMap();
        Iterator iterator = rows.iterator();
        while(iterator.hasNext()) {
            GeofenceRecord geofence = (GeofenceRecord) iterator.next();
            searchResults.put(geofence.requestId, geofence);
        }
        List toAdd = new ArrayList<>();
        // On the first scan after start or forceRefresh, every nearby row goes into the added
        // report, including rows that are already registered.
        if (!processed) {
            iterator = rows.iterator();
            while(iterator.hasNext()) {
                GeofenceRecord geofence = (GeofenceRecord) iterator.next();
                toAdd.add(geofence);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(ReloadTask.decode(StringDecoder.decode(""))
                + rows.size() + ReloadTask.decode(StringDecoder.decode("")) + storedCount + ReloadTask.decode(StringDecoder.decode("")) + scanDelay + ReloadTask.decode(StringDecoder.decode(""))));

        // Match monitored ids with results from query.
        String requestId;
        iterator = monitoredIds.iterator();
        while(iterator.hasNext()) {
            requestId = (String) iterator.next();
            // Still monitored and still nearby, so the row is dropped from rows and not registered
            // twice; afterwards rows holds only geofences that are new.
            if (searchResults.containsKey(requestId)) {
                rows.remove(searchResults.get(requestId));
                sb.append(TSLog.boxRow(ReloadTask.decode(StringDecoder.decode("")) + requestId));
            } else {
                didStopIds.add(requestId);
            }
        }
        // Example: with A and B monitored and a query that returns B and C, A is unregistered here
        // and C is registered below.
        if (didStopIds.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(apiClient, didStopIds);
            iterator = didStopIds.iterator();
            while(iterator.hasNext()) {
                requestId = (String) iterator.next();
                sb.append(TSLog.boxRow(ReloadTask.decode(StringDecoder.decode("")) + requestId));
                monitoredIds.remove(requestId);
            }
        }
        // Register the nearby geofences that are not monitored yet.
        if (rows.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER makes the API fire an enter event at once for a geofence the
            // device is already inside when it is registered.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

            iterator = rows.iterator();
            while(iterator.hasNext()) {
                GeofenceRecord geofence = (GeofenceRecord) iterator.next();
                // toAdd may already hold this row from the first-scan pass; the contains check
                // keeps it from being listed twice.
                if (!toAdd.contains(geofence)) {
                    toAdd.add(geofence);
                }
                monitoredIds.add(geofence.requestId);
                sb.append(TSLog.boxRow(ReloadTask.decode(StringDecoder.decode("")) + geofence.requestId));
                builder.addGeofence(geofence.toGeofence());
            }
            GeofencingRequest request = builder.build();

            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every scan,
            // which lets clearMonitoring remove all registrations through it at once.
            this.pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent);
            } catch(SecurityException ex) {
                TSLog.logger.error(TSLog.error(ReloadTask.decode(StringDecoder.decode("")) + ex.getMessage()), ex);
            }
        }
        sb.append(ReloadTask.decode(StringDecoder.decode("")));
        TSLog.logger.debug(sb.toString());

        // Set before the early return so that later scans report only changes.
        processed = true;
        // When nothing changed and the store is not empty, callbacks are skipped; with an empty
        // store they still fire, with empty arrays.
        if (didStopIds.size() + toAdd.size() == 0 && storedCount > 0) {
            return;
        }
        iterator = callbacks.iterator();
        // The JSON payload is built only when at least one callback exists, and every callback
        // receives the same object.
        if (iterator.hasNext()) {
            JSONArray added = new JSONArray();
            JSONArray removed = new JSONArray();
            JSONObject parameters = new JSONObject();
            try {
                iterator = didStopIds.iterator();
                while(iterator.hasNext()) {
                    removed.put(iterator.next());
                }
                iterator =toAdd.iterator();
                while(iterator.hasNext()) {
                    GeofenceRecord record = (GeofenceRecord) iterator.next();
                    added.put(record.toJson());
                }
                parameters.put(ReloadTask.decode(StringDecoder.decode("")), added);
                parameters.put(ReloadTask.decode(StringDecoder.decode("")), removed);

                iterator = callbacks.iterator();
                while(iterator.hasNext()) {
                    TSCallback cb = (TSCallback) iterator.next();
                    cb.success(parameters);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    /**
     * Forgets the monitored ids in every case, but unregisters from the API only with a
     * PendingIntent and a connected client; removing by PendingIntent drops every geofence
     * registered through it.
     */
    private void clearMonitoring() {
        monitoredIds.clear();

        if (pendingIntent == null) return;
        if (apiClient == null) return;
        if (!apiClient.isConnected()) return;

        TSLog.logger.debug(TSLog.off(ReloadTask.decode(StringDecoder.decode(""))));
        LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent);
        pendingIntent = null;
    }

    /**
     * Debounces store edits: each call cancels the pending task and reposts it retryInterval ms
     * later, so edits that arrive within 250 ms of each other lead to one posted task.
     */
    private void scheduleRefresh() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        } else {
            retryTask = new ReloadTask(this);
        }
        handler.postDelayed(retryTask, retryInterval);
    }

    /**
     * Cancels any pending task and clears retryTask, so the next scheduleRefresh creates a fresh
     * one. The recount lets onLocationUpdate resume scanning once rows exist.
     */
    final void reload() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
        storedCount = GeofenceDAO.getInstance(context).count();
        if (started && lastLocation != null) {
            processLocation(lastLocation);
        }
    }

    /**
     * Resetting processed makes the first scan report every nearby geofence; the ids are forgotten
     * here but not unregistered from the API.
     */
    public void start() {
        started = true;
        processed = false;
        monitoredIds.clear();
    }

    /**
     * Remembers the location and scans for nearby geofences when inside and the
     * inside-state changed or the minimum interval since the last scan has passed,
     * or when no location was known yet.
     */
    public void onLocationUpdate(Location location, boolean inside) {
        // The location is kept even when no scan runs, so reload or forceRefresh can scan it
        // later.
        if (!started || storedCount == 0) {
            lastLocation = location;
            return;
        }

        // With the 30000 ms default, fix times 0 then 30000 count as a first event, while 0 then
        // 29999 do not.
        boolean isFirstEvent = (lastLocationTime == null) || ((location.getTime() - lastLocationTime) >= minUpdateInterval);
        boolean isNewHysteresis = (inside != lastInside);

        lastInside = inside;

        if (inside && (isNewHysteresis || isFirstEvent)) {
            processLocation(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            processLocation(location);
        }
        lastLocation = location;
    }

    /**
     * Add a listener to geofence-changes event
     */
    public void registerCallback(String event, TSCallback callback) {
        // Only one event name is accepted, and any other name is ignored. Registering forces a
        // full scan so the new listener receives the current set.
        if (event.equalsIgnoreCase(ReloadTask.decode(StringDecoder.decode("")))) {
            callbacks.add(callback);
            forceRefresh();
        }
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        GeofenceDAO db = GeofenceDAO.getInstance(context);
        int count = db.create(geofences);

        // The refresh is scheduled whatever the count; success needs at least one created row.
        scheduleRefresh();

        if (count > 0) {
            callback.success(true);
        } else {
            callback.error(ReloadTask.decode(StringDecoder.decode("")));
        }
    }

    public void addGeofence(JSONObject params, TSCallback callback) {
        GeofenceDAO db = GeofenceDAO.getInstance(context);

        scheduleRefresh();

        String requestId = "";
        try {
            // A missing id is only logged: the reply then carries an empty requestId, and the
            // insert is still attempted.
            requestId = params.getString(ReloadTask.decode(StringDecoder.decode("")));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        boolean result = db.create(params);

        if (result) {
            callback.success(requestId);
        } else {
            callback.error(ReloadTask.decode(StringDecoder.decode("")) + requestId);
        }
    }

    public void stop() {
        // Clearing lastLocation and lastLocationTime makes the first update after a restart count
        // as a first event.
        started      = false;
        lastLocation = null;
        lastLocationTime = null;

        clearMonitoring();
    }

    public void removeGeofence(String requestId, TSCallback callback) {
        GeofenceDAO db = GeofenceDAO.getInstance(context);
        boolean result = db.destroy(requestId);
        if (result) {
            callback.success(requestId);
        } else {
            callback.error(ReloadTask.decode(StringDecoder.decode("")) + requestId + ReloadTask.decode(StringDecoder.decode("")));
        }
        // The refresh is scheduled whether or not the delete succeeded.
        scheduleRefresh();
    }

    public void removeGeofences(JSONArray ids, TSCallback callback) {
        GeofenceDAO db = GeofenceDAO.getInstance(context);
        // An empty id array removes every stored geofence.
        if (ids.length() == 0) {
            db.destroyAll();
            callback.success(true);
        } else {
            try {
                // Each destroy result is ignored; only an exception reports an error, and any ids
                // before it have already been deleted.
                for (int i=0;i<ids.length();i++) {
                    db.destroy(ids.getString(i));
                }
                callback.success(true);
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.error(e.getMessage());
            }
        }
        scheduleRefresh();
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    public void forceRefresh() {
        // Makes the next scan report all nearby geofences as added; does nothing until a location
        // is known.
        processed = false;
        reprocessLastLocation();
    }

    public void reprocessLastLocation() {
        if (lastLocation != null) {
            processLocation(lastLocation);
        }
    }

    public void destroy() {
        this.stop();
        this.apiClient = null;
        // Clearing the static reference makes the next getInstance build a new manager.
        instance = null;
    }
}
