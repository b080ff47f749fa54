/*
 * Writes info and error messages to the Android log under the single tag that all themis code
 * shares.
 */
package themis;

import android.util.Log;

final class ThemisLog {
    private static final String TAG = "themis";

    private ThemisLog() {}

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void error(String message) {
        // An exception's message may be null.
        Log.e(TAG, String.valueOf(message));
    }
}
