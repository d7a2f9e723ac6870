/*
 * Static helpers that pass each message straight to android.util.Log. log() always tags with TAG
 * at debug level, and the other three take the caller's tag and choose debug, warning or error
 * level.
 */
package app.ads;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log.
 */
public class Logger {
    private static final String TAG = "padEN";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
