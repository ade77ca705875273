/*
 * A package-private holder for a single static string helper.
 */
package com.dorbefen.locationmanager.geofence;

// No decoder ships with this package: decode hands its argument back unchanged.
final class StringDecoder {
    static String decode(String s) {
        return s;
    }
}
