// Stand-in for the messenger core's FileLog: writes to the Android log (see README).
package org.telegram.messenger;

import android.util.Log;

/**
 * Every level logs under the tag "tmessages". Only d checks BuildVars.LOGS_ENABLED.
 */
public class FileLog {

    private static final String TAG = "tmessages";

    public static void e(String message, Throwable exception) {
        Log.e(TAG, message, exception);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable e) {
        e(e, true);
    }

    public static void e(Throwable e, boolean logToAppCenter) {
        Log.e(TAG, "error", e);
    }

    public static void d(String message) {
        if (BuildVars.LOGS_ENABLED) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
