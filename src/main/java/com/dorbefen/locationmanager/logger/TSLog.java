/*
 * All of Logger's methods go through one filter. A message below logLevel is dropped; otherwise
 * the message, with any throwable's stack trace appended, is printed under one tag and added to
 * LogHistory. The static string helpers only prefix or frame a message with a symbol and log
 * nothing, so callers wrap the text first, as in logger.error(TSLog.error(msg)).
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The library's log: messages at or above the configured level go to android.util.Log and to
 * the LogHistory.
 */
public class TSLog {
    public static final Logger logger = new Logger();

    private static final String TAG = "TSLocationManager";
    /**
     * Volatile, so a level set on one thread is seen by logging on others. VERBOSE lets every
     * message through.
     */
    private static volatile int logLevel = Log.VERBOSE;

    public static class Logger {
        public void debug(String message) {
            log(Log.DEBUG, message, null);
        }

        public void info(String message) {
            log(Log.INFO, message, null);
        }

        public void warn(String message) {
            log(Log.WARN, message, null);
        }

        public void error(String message) {
            log(Log.ERROR, message, null);
        }

        public void error(String message, Throwable error) {
            log(Log.ERROR, message, error);
        }

        private void log(int priority, String message, Throwable error) {
            // Priorities rise from VERBOSE 2 to ASSERT 7. For example, a level of WARN (5) drops
            // debug (3) and info (4).
            if (priority < logLevel) {
                return;
            }
            // The stack trace follows on new lines, so it becomes part of the single history
            // entry.
            String text = (error == null) ? message : message + "\n" + Log.getStackTraceString(error);
            Log.println(priority, TAG, text);
            LogHistory.add(priority, text);
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        // Changing the retention prunes the history at once.
        LogHistory.setMaxDays(days);
    }

    public static String header(String message) {
        // A rule of 60 horizontal box characters. header returns three lines: this rule, the
        // message behind a vertical bar, and the same rule with its corner swapped for a tee, so
        // that boxRow lines can follow.
        String line = "\u2554" + "\u2550".repeat(60);
        return "\n" + line + "\n\u2551 " + message + "\n" + line.replace('\u2554', '\u2560') + "\n";
    }

    public static String boxRow(String message) {
        return "\u2551 " + message + "\n";
    }

    public static String ok(String message) {
        return "\u2705  " + message;
    }

    public static String notice(String message) {
        // notice and info produce the same prefix.
        return "\u2139\ufe0f  " + message;
    }

    public static String warn(String message) {
        return "\u26a0\ufe0f  " + message;
    }

    public static String error(String message) {
        return "\u203c\ufe0f  " + message;
    }

    public static String info(String message) {
        return "\u2139\ufe0f  " + message;
    }

    public static String off(String message) {
        return "\ud83d\udd34  " + message;
    }
}
