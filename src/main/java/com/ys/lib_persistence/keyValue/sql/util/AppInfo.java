/*
 * Returns the package name of the given context's application.
 */
package com.ys.lib_persistence.keyValue.sql.util;

import android.content.Context;

public class AppInfo {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
