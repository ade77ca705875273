/*
 * Keeps TSLog's entries in memory for the whole process, each with its wall-clock time and a
 * one-letter level. Every add, every change of retention and every read first drops entries older
 * than maxDays days. All access goes through the class lock.
 */
package com.dorbefen.locationmanager.logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The entries that TSLog kept, in order; entries older than the configured number of days leave.
 */
public class LogHistory {
    /**
     * Oldest first, because add appends entries stamped with the current time.
     */
    private static final List<Entry> entries = new ArrayList<>();
    /**
     * Three days until setMaxDays changes it.
     */
    private static int maxDays = 3;

    private static class Entry {
        final long time;
        final String text;

        Entry(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    static synchronized void add(int priority, String text) {
        // Android's priorities run from VERBOSE 2 to ASSERT 7, so 2 gives V and 6 gives E. A
        // priority outside 2 to 7 throws StringIndexOutOfBoundsException.
        entries.add(new Entry(System.currentTimeMillis(), "VDIWEA".charAt(priority - 2) + " " + text));
        prune();
    }

    static synchronized void setMaxDays(int days) {
        maxDays = days;
        prune();
    }

    public static synchronized boolean clear() {
        entries.clear();
        // Always returns true.
        return true;
    }

    /** The history as text, one entry a line, or null when it is empty. */
    public static synchronized String getHistory() {
        prune();
        if (entries.isEmpty()) {
            return null;
        }
        // Formats in the device's default time zone, with US locale digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder history = new StringBuilder();
        for (Entry entry : entries) {
            history.append(format.format(new Date(entry.time))).append(' ').append(entry.text).append('\n');
        }
        return history.toString();
    }

    /**
     * Every caller is synchronized on the class, so this runs under the lock.
     */
    private static void prune() {
        // Example: with maxDays 3, entries stamped more than 72 hours ago go. A maxDays of 0 drops
        // every entry stamped before now.
        long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays);
        Iterator<Entry> iterator = entries.iterator();
        // Stops at the first entry inside the window, relying on the list being in time order.
        while (iterator.hasNext() && iterator.next().time < oldest) {
            iterator.remove();
        }
    }
}
