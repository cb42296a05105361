/*
 * Static helpers that turn the phone's device ID into an MD5 hex string and write it to a named
 * file in a given directory. saveDeviceId reads the ID through TelephonyManager, hashes it with
 * md5 and toHex, and stores it with writeFile. writeFile does nothing if the directory is missing.
 * Errors are printed and turned into an empty result or a skipped write instead of being thrown.
 */
package controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;

public class DeviceIdHelper {

    /**
     * Each byte becomes exactly two hex digits: a negative byte is moved into 0 to 255, and values
     * below 16 get a leading zero. Example: byte -1 becomes 255, written ff, and byte 10 becomes
     * 0a. A 16-byte MD5 digest gives 32 characters.
     */
    public static String toHex(byte[] bytes, boolean upperCase) {
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        // Integer.toHexString already produces lower case, so the lower-case branch leaves the
        // text as built.
        if (upperCase) {
            return md5str.toString().toUpperCase();
        } else {
            return md5str.toString().toLowerCase();
        }
    }

    //保存device id的md5到DataAPPPath目录下的md5FileName文件
    public static String saveDeviceId(Context context, String DataAPPPath, String md5FileName) {

        // Without the phone-state permission readDeviceId returns null, and an exception leaves
        // device_id null. In both cases no hash is computed, an empty string is returned and no
        // file is written.
        String device_id = null;
        try {
            device_id = readDeviceId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        device_id = TextUtils.isEmpty(device_id) ? "" : md5(device_id, false);

        if (!TextUtils.isEmpty(device_id)) {
            writeFile(device_id, DataAPPPath, md5FileName);
        }

        return device_id;
    }


    /**
     * Returns null when the path is missing or is not a directory. The directory is never created
     * here.
     */
    private static File getDeviceIdFile(String DataAPPPath, String md5FileName) {
        File appDir = new File(DataAPPPath);
        if (!appDir.exists() || !appDir.isDirectory()) {
            return null;
        }

        return new File(appDir, md5FileName);
    }

    /**
     * getDeviceId can itself return null or throw on newer platforms, and saveDeviceId handles
     * both cases.
     */
    private static String readDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        return tm.getDeviceId();
    }

    /**
     * Hashes the string's bytes in the platform default charset. Returns an empty string if
     * hashing fails, including when source is null.
     */
    public static String md5(String source, boolean charUpperCase) {
        String target_md5 = "";
        try {
            // 得到一个信息摘要器
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(source.getBytes());
            target_md5 = toHex(result, charUpperCase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return target_md5;
    }

    public static void writeFile(String info, String DataAPPPath, String fileName) {
        File file = getDeviceIdFile(DataAPPPath, fileName);
        if (file == null) {
            return;
        }

        // Replaces any existing file content rather than appending. Closing the writer flushes its
        // buffered text into the stream before try-with-resources closes the stream.
        try (FileOutputStream os = new FileOutputStream(file)) {
            OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
            writer.write(info);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
