package com.dorbefen.locationmanager.geofence;

// No decoder ships with this package: run hands its argument back unchanged.
final class e {
    static String run(String s) {
        return s;
    }
}
