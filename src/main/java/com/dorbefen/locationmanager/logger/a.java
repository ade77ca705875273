package com.dorbefen.locationmanager.logger;

public final class a {
    /** Clears the log history; true when done. */
    public static boolean b() {
        return LogHistory.clear();
    }
}
