package util.apk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import app.shell.GpioController;

/**
 * Installs and uninstalls packages through the device's root shell and its package manager.
 */
public class ApkInstaller {

    /**
     * Runs the command in the root shell and returns what it printed, one line each.
     */
    public static String execCommand(String command) {
        StringBuilder output = new StringBuilder();
        Process process = GpioController.openShell();
        if (process == null) {
            return "";
        }
        try {
            OutputStream os = process.getOutputStream();
            os.write((command + "\nexit\n").getBytes());
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            process.waitFor();
        } catch (Exception e) {
            Log.e("ApkInstaller", "ys--execCommand " + command + " e: " + e);
        }
        return output.toString();
    }

    /**
     * True when the package manager answers Success for "pm install -r path".
     */
    public static boolean install(int flags, Context context, String path, String packageName, String activityName) {
        String result = execCommand("pm install -r " + path);
        Log.i("ApkInstaller", "ys--install " + path + " result: " + result);
        return result.contains("Success");
    }

    public static boolean uninstallSilently(Context context, String packageName) {
        String result = execCommand("pm uninstall " + packageName);
        Log.i("ApkInstaller", "ys--uninstall " + packageName + " result: " + result);
        return result.contains("Success");
    }
}
