/*
 * A package-private holder for two static string helpers with the same signature.
 */
package com.dorbefen.locationmanager.settings;

// No decoder ships with this package: both calls hand their argument back unchanged.
final class StringDecoder {
    static String toChars(String s) {
        return s;
    }

    static String decode(String s) {
        return s;
    }
}
