/*
 * Tracking, watching and the callback-less getCurrentPosition all register through requestUpdates
 * and all feed onTrackedLocation. onTrackedLocation adds the distance from the previous fix to the
 * stored odometer, persists the built record on one background thread, and passes the fix to the
 * GeofenceManager. getCurrentPosition with a callback instead answers once through
 * SingleLocationRequest, and that fix is neither persisted nor counted on the odometer.
 * requestUpdates reports a refused permission as a SecurityExceptionEvent tagged with the
 * request's code.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Location updates from Android's GPS and network providers. Each tracked fix adds to the
 * odometer, is persisted and is handed to the GeofenceManager.
 */
public class TSLocationManager {
    /**
     * Tried in this order. Each provider the device has gets the same listener.
     */
    private static final String[] PROVIDERS     = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long TRACKING_INTERVAL = 10000;    // <-- ms between tracked fixes
    private static final float TRACKING_DISTANCE = 10;      // <-- metres between tracked fixes
    private static final long WATCH_INTERVAL    = 1000;     // <-- default watchPosition interval (ms)
    private static final long TIMEOUT           = 30000;    // <-- default getCurrentPosition timeout (ms)

    // SecurityExceptionEvent codes: which request the platform refused.
    private static final int CODE_TRACKING          = 1;
    /**
     * Each code is passed only by the request kind it names, so a subscriber can tell which
     * request failed.
     */
    private static final int CODE_WATCH             = 2;
    private static final int CODE_CURRENT_POSITION  = 3;

    public Context mContext;

    /**
     * Package-visible so that SingleLocationRequest can remove its own updates.
     */
    final LocationManager locationManager;
    /**
     * Bound to the main Looper, which is where SingleLocationRequest's timeout is posted and
     * cancelled.
     */
    final Handler handler;

    /**
     * A single thread, so the persist tasks run in the order the fixes arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by tracking, watch and one-shot fixes, so the odometer measures between consecutive
     * fixes of any of them.
     */
    private Location lastLocation;

    // One listener per request, so that each can be removed on its own.
    private final LocationListener trackingListener = this::onTrackedLocation;
    /**
     * Registered only by watchPosition and removed only by stopWatchPosition, independently of the
     * tracking listener.
     */
    private final LocationListener watchListener    = this::onTrackedLocation;

    public TSLocationManager(Context context) {
        mContext        = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        handler         = new Handler(Looper.getMainLooper());
    }

    public void startUpdates() {
        // Asks for a fix at most every 10 s and after at least 10 m of movement.
        requestUpdates(TRACKING_INTERVAL, TRACKING_DISTANCE, trackingListener, CODE_TRACKING);
    }

    public void stopUpdates() {
        locationManager.removeUpdates(trackingListener);
    }

    public void watchPosition(JSONObject options) {
        // A missing or non-numeric "interval" falls back to 1000 ms. Distance 0 means every fix is
        // delivered.
        requestUpdates(options.optLong("interval", WATCH_INTERVAL), 0, watchListener, CODE_WATCH);
    }

    public void stopWatchPosition() {
        locationManager.removeUpdates(watchListener);
    }

    public void getCurrentPosition() {
        // Interval 0 and distance 0 take the first fix from either provider. removeUpdates
        // unregisters this listener from both providers, so only one fix is handled.
        requestUpdates(0, 0, new LocationListener() {
            private boolean done;   // <-- a fix already queued when the listener is removed is dropped

            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                if (!done) {
                    done = true;
                    onTrackedLocation(location);
                }
            }
        }, CODE_CURRENT_POSITION);
    }

    public void getCurrentPosition(JSONObject options, TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(this, callback);
        // Posted before registering. Since requestUpdates catches a SecurityException, the timeout
        // stays scheduled even when registration fails.
        handler.postDelayed(request.timeout, options.optLong("timeout", TIMEOUT));
        requestUpdates(0, 0, request, CODE_CURRENT_POSITION);
    }

    public void resetOdometer() {
        // Only the stored total is reset, and lastLocation is kept. The next fix therefore still
        // adds its distance from the last fix before the reset.
        Settings.setOdometer(0);
    }

    /**
     * The timestamp is the fix time as an ISO-8601 UTC instant; for example, a time of 0 ms gives
     * 1970-01-01T00:00:00Z. The odometer is the stored total at the moment of the call.
     */
    public static JSONObject buildLocation(Location location) {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("altitude", location.getAltitude());
            coords.put("heading", location.getBearing());

            // Random on every call, so two records built from the same fix differ.
            json.put("uuid", UUID.randomUUID().toString());
            json.put("coords", coords);
            json.put("timestamp", Instant.ofEpochMilli(location.getTime()).toString());
            json.put("odometer", Settings.getOdometer());
        } catch (JSONException e) {
            // Logged, and the partly filled object is still returned.
            TSLog.logger.error(e.getMessage(), e);
        }
        return json;
    }

    // Listeners run on the main Looper, whichever thread asked for the updates.
    private void requestUpdates(long interval, float distance, LocationListener listener, int code) {
        // Passes the main Looper explicitly, so listener callbacks run there whichever thread made
        // the request.
        try {
            for (String provider : PROVIDERS) {
                // Providers the device lacks are skipped. If none is present, nothing is
                // registered and nothing is reported.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, interval, distance, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // A refusal on the first provider ends the loop, so the second provider is not tried.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            EventBus.getDefault().post(new SecurityExceptionEvent(e, code));
        }
    }

    private void onTrackedLocation(Location location) {
        if (lastLocation != null) {
            // distanceTo gives metres. For example, a fix 100 m from the last one raises an
            // odometer of 250 to 350.
            Settings.setOdometer(Settings.getOdometer() + lastLocation.distanceTo(location));
        }
        lastLocation = location;

        // The record is built here, after the odometer update, so it includes the distance to this
        // fix. Only the storing runs off this thread.
        executor.execute(new LocationPersistTask(this, buildLocation(location)));
        GeofenceManager.getInstance(mContext, null).onLocationUpdate(location, Settings.getIsMoving());
    }
}
