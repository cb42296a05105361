package app.log;

import android.util.Log;

/**
 * Writes the formatted text that Logger hands on to the Android log.
 */
public class LogWriter {
    public static void write(String tag, String text) {
        Log.i(tag, text);
    }
}
