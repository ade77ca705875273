/*
 * Wraps one Location, set at construction and returned unchanged by getLocation.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class LocationHolder {
    private Location location;

    public LocationHolder(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

}
