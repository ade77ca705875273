/*
 * Gives each thread its own English-locale SimpleDateFormat, created lazily via initialValue and
 * createFormat the first time that thread calls get.
 */
package com.dorbefen.locationmanager.settings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

// Keeps one SimpleDateFormat per thread, since SimpleDateFormat is not thread-safe
final class ThreadLocalDateFormat extends ThreadLocal {
    protected SimpleDateFormat createFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(StringDecoder.toChars("")), Locale.ENGLISH);
        // The time zone is set before the formatter is returned, so every thread's copy already
        // has it applied.
        sdf.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode(StringDecoder.toChars(""))));
        return sdf;
    }

    @Override
    protected Object initialValue()
    {
        return createFormat();
    }
}
