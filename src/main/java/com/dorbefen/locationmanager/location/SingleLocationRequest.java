/*
 * Pairs a location listener with its SingleLocationTimeout. TSLocationManager schedules the
 * timeout on its handler, then registers this object with every provider. Whichever of a fix or
 * the timeout reaches finish first produces the single answer.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;
import android.location.LocationListener;

import com.dorbefen.locationmanager.adapter.TSCallback;

/**
 * One getCurrentPosition request: ended by its first fix or by its SingleLocationTimeout,
 * whichever comes first, and calls back once.
 */
class SingleLocationRequest implements LocationListener {
    final TSLocationManager manager;
    final SingleLocationTimeout timeout;

    /**
     * Read by finish to choose the error answer over the success answer. No code in this class
     * sets it.
     */
    boolean timedOut;

    private TSCallback callback;
    private Location location;
    private boolean finished;

    SingleLocationRequest(TSLocationManager manager, TSCallback callback) {
        this.manager  = manager;
        this.callback = callback;
        this.timeout  = new SingleLocationTimeout(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        finish();
    }

    void finish() {
        // Runs before the finished check, so every call, even a late one, leaves no registered
        // listener and no pending timeout behind.
        manager.locationManager.removeUpdates(this);
        manager.handler.removeCallbacks(timeout);
        // A second call answers nothing, for example a fix that was already queued when the
        // timeout fired.
        if (finished) { return; }
        finished = true;

        if (timedOut) {
            callback.error("Location request timed out");
        } else {
            callback.success(TSLocationManager.buildLocation(location));
        }
    }
}
