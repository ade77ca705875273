/*
 * A Runnable that calls reload on the manager it was built with, each time it runs.
 */
package com.dorbefen.locationmanager.geofence;

/**
 * The GeofenceManager's scheduled refresh: reloads the stored geofences. decode(String) hands
 * its argument back unchanged, since no decoder ships with this package.
 */
final class ReloadTask implements Runnable {
    final GeofenceManager manager;

    ReloadTask(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.reload();
    }

    static String decode(String s) {
        return s;
    }
}
