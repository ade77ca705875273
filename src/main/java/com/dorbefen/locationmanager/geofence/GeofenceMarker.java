/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.dorbefen.locationmanager.geofence;

class GeofenceMarker {
}
