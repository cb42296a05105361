/*
 * Static device helpers: the external storage root, network state, current time as text, a digit
 * check and the own-package guard.
 */
package controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppUtils {

    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public static String formatCurrentTime(String pattern) {
        // Locale.US keeps digits and month names in ASCII whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static boolean isNumeric(String text) {
        // Digits only, and at least one: "123" passes, while null, empty text, "-1" and "1.5"
        // fail.
        return text != null && text.length() > 0 && Pattern.matches("^[0-9]*$", text);
    }

    /**
     * This app's own package may not be uninstalled through ServiceController.
     */
    public static boolean isProtectedPackage(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }
}
