/*
 * Drives GPIO lines by piping echo commands into a privileged shell and by writing files directly.
 * openShell runs "ubiot" when that binary exists in /system/bin or /system/xbin, and "su"
 * otherwise; runShellCommand writes one command to it and closes its input. The sysfs methods
 * export a pin, pause 300 ms, then check for the pin's directory or value file before setting
 * direction or value. The /proc/driver methods echo 0x01 or 0x00 and also write the same value
 * directly. Results report whether an expected path existed or the direct write succeeded, not
 * whether a shell command took effect.
 */
package app.shell;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GpioController {
    /**
     * Each call starts a new shell process and never waits for it, so the command may still be
     * running when this returns; that is why callers pause before checking for files the command
     * creates.
     */
    private static void runShellCommand(String command) {
        try {
            Process process = openShell();
            // If no shell could be started, the command is silently dropped.
            if (process == null) {
                return;
            }
            OutputStream os = process.getOutputStream();
            DataOutputStream oos = new DataOutputStream(os);
            // The command has no trailing newline; closing the stream gives the shell
            // end-of-input, which makes it run the last line.
            oos.writeBytes(command);
            oos.flush();
            oos.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when exec throws, for example when no su binary is present.
     */
    public static Process openShell() {
        try {
            if (fileExists(new File("/system/bin/ubiot")) || fileExists(new File("/system/xbin/ubiot"))) {
                return Runtime.getRuntime().exec("ubiot");
            } else {
                return Runtime.getRuntime().exec("su");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: gpio "33" exports 33, waits, and if /sys/class/gpio/gpio33 exists writes "high" to
     * its direction file, which makes it an output driven high. If the directory never appeared,
     * it returns false without touching the direction.
     */
    public static boolean enableGpioHigh(String gpio) {
        String command1 = "echo " + gpio + " > /sys/class/gpio/export";
        String gpioDir = "/sys/class/gpio/gpio" + gpio;
        String command3 = "echo high > " + "/sys/class/gpio/gpio" + gpio + "/direction";
        runShellCommand(command1);
        try {
            // Gives the asynchronously running export time to create the gpio directory before the
            // check.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean result;
        if (new File(gpioDir).exists()) {
            runShellCommand(command3);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Example: gpio "led" echoes 0x01 to /proc/driver/led through the shell when the file exists,
     * then writes "0x01\n" directly. Only the direct write decides the result, so it returns false
     * whenever this process cannot open the file itself.
     */
    public static boolean writeProcHigh(String gpio) {
        String command1 = "echo 0x01 > " + "/proc/driver/" + gpio;
        String gpio_output_highQiay = "/proc/driver/" + gpio;
        try {
            File f = new File(gpio_output_highQiay);
            Log.d("dev MainActivity", "gpio_output_highQiay exists: " + f.exists());
            if (f.exists()) {
                runShellCommand(command1);
            }
        } catch (Exception e) {
            Log.e("dev MainActivity", "gpio_output_highQiay Exception e: " + e);
        }
        return writeFile(gpio_output_highQiay, "0x01\n");
    }

    /**
     * Pin 9 is exported on every call; when isNeedExport is true, its direction is also set to
     * "out" with a second 300 ms pause before the value is written.
     */
    public static boolean setGpio9High(boolean isNeedExport) {
        String directionPath = "/sys/class/gpio/gpio9/direction";
        String command2 = "echo 1 > " + "/sys/class/gpio/gpio9/value";
        String command3 = "echo 9 > /sys/class/gpio/export";

        runShellCommand(command3);

        boolean result = false;
        try {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isNeedExport) {
                runShellCommand("echo out > " + directionPath);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String gpio9ValuePath = "/sys/class/gpio/gpio9/value";
            File f = new File(gpio9ValuePath);
            Log.d("dev MainActivity", "gpio_output_highVeltra exists: " + f.exists());
            // Returns false without writing when the value file is missing on both checks; true
            // means only that the write of "1" was sent.
            if (f.exists()) {
                runShellCommand(command2);
            } else {
                File f2 = new File(gpio9ValuePath);
                if (f2.exists()) {
                    runShellCommand(command2);
                } else {
                    return result;
                }
            }
            result = true;
        } catch (Exception e) {
            Log.e("dev MainActivity", "gpio_output_highVeltra Exception e: " + e);
        }
        return result;
    }

    /**
     * Same sequence as enableGpioHigh but writes "low", making the pin an output driven low.
     */
    public static boolean enableGpioLow(String gpio) {
        String command1 = "echo " + gpio + " > /sys/class/gpio/export";
        String gpioDir = "/sys/class/gpio/gpio" + gpio;
        String command3 = "echo low > " + "/sys/class/gpio/gpio" + gpio + "/direction";
        runShellCommand(command1);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean result;
        if (new File(gpioDir).exists()) {
            runShellCommand(command3);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same steps as writeProcHigh with 0x00; here the existence check and shell step are not
     * inside a try, and the result again comes only from the direct write.
     */
    public static boolean writeProcLow(String gpio) {
        String command1 = "echo 0x00 > " + "/proc/driver/" + gpio;
        String gpio_output_lowQiay = "/proc/driver/" + gpio;
        File f = new File(gpio_output_lowQiay);
        Log.d("dev MainActivity", "gpio_output_lowQiay exists: " + f.exists());
        if (f.exists()) {
            runShellCommand(command1);
        }
        return writeFile(gpio_output_lowQiay, "0x00\n");
    }

    public static boolean setGpio9Low(boolean isNeedExport) {
        String directionPath = "/sys/class/gpio/gpio9/direction";
        String command2 = "echo 0 > " + "/sys/class/gpio/gpio9/value";
        String command3 = "echo 9 > /sys/class/gpio/export";

        runShellCommand(command3);

        boolean result = false;
        try {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isNeedExport) {
                runShellCommand("echo out > " + directionPath);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String gpio9ValuePath = "/sys/class/gpio/gpio9/value";
            File f = new File(gpio9ValuePath);
            Log.d("dev MainActivity", "L gpio_output_lowVeltra exists: " + f.exists());
            // Direction is written as "out" again right before the value, even when isNeedExport
            // already set it; each write runs in its own shell, started back to back without a
            // pause.
            if (f.exists()) {
                runShellCommand("echo out > " + directionPath);
                runShellCommand(command2);
            } else {
                File f2 = new File(gpio9ValuePath);

                if (f2.exists()) {
                    runShellCommand("echo out > " + directionPath);
                    runShellCommand(command2);
                } else {
                    return result;
                }

            }
            result = true;
        } catch (Exception e) {
            Log.e("dev MainActivity", "gpio_output_lowVeltra Exception e: " + e);
        }

        return result;
    }

    public static boolean fileExists(File f) {
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false on any exception.
     */
    public static boolean writeFile(String path, String str) {
        boolean result = false;
        // FileOutputStream opens the path for writing from the start, so the string goes out as
        // one write; try-with-resources closes it again after the explicit close, which has no
        // further effect.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            byte[] bytes = str.getBytes();
            fos.write(bytes);
            fos.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
