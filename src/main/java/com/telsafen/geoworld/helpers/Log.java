package com.telsafen.geoworld.helpers;

/**
 * The app's log: writes to the system log. A null message is logged as "null" instead of
 * failing, since callers pass exception messages, which may be null.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }
}
