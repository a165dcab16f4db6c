/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text "null".
 * Only e(Throwable) uses the fixed TAG, and it passes the throwable on so that its stack trace is
 * logged too.
 */
package uk.co.garnolia.garnolia.utils;

public class Log {
    private static final String TAG = "GarnoLia";

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
