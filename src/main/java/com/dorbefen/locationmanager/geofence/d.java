package com.dorbefen.locationmanager.geofence;

/**
 * The GeofenceManager's scheduled refresh: reloads the stored geofences. run(String) hands its
 * argument back unchanged, since no decoder ships with this package.
 */
final class d implements Runnable {
    final GeofenceManager manager;

    d(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.reload();
    }

    static String run(String s) {
        return s;
    }
}
