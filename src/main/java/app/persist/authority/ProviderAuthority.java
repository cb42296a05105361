/*
 * Chooses the content-provider authority the key-value provider should use and records that
 * choice. If the provider's current authority resolves on the device, it is kept. Otherwise,
 * installed packages whose names start with "com.ys" or "com.tcn" are probed for a provider named
 * after the package plus ".sql". Each chosen authority is stored under "KVAuthority@s" and set on
 * KeyValueProvider.
 */
package app.persist.authority;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

import java.util.List;

import app.log.Logger;

import com.ys.lib_persistence.keyValue.sql.KeyValueDatabase;
import com.ys.lib_persistence.keyValue.sql.KeyValueProvider;
import com.ys.lib_persistence.keyValue.sql.entity.StringEntry;

public class ProviderAuthority {
    public static void configureAuthority(Context context) {
        try {
            // 检测自定义authority的数据库存在（tcn和ys前缀）
            if (context.getPackageManager().resolveContentProvider(KeyValueProvider.getContentUri().getAuthority(), 0) != null) {
                // The key ends in "@s", the suffix the key-value stores use for string values.
                KeyValueDatabase.getInstance(context).keyValueDao().insertString(new StringEntry("KVAuthority@s", KeyValueProvider.getContentUri().getAuthority()));
                KeyValueProvider.setAuthority(KeyValueProvider.getContentUri().getAuthority());
            } else {
                List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
                // No loop break: every matching package repeats the insert and setAuthority, so
                // with several matches the last one in the list is the final authority; with no
                // match the authority is left unchanged.
                for (PackageInfo packageInfo : packageInfoList) {
                    String pkgName = packageInfo.applicationInfo.packageName;
                    if (!(pkgName.startsWith("com.ys")) && !(pkgName.startsWith("com.tcn")))
                        continue;
                    // Example: for package "com.ys.demo" the probed authority is
                    // "com.ys.demo.sql".
                    ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(pkgName + ".sql", 0);
                    if (providerInfo != null) {
                        KeyValueDatabase.getInstance(context).keyValueDao().insertString(new StringEntry("KVAuthority@s", providerInfo.authority));
                        KeyValueProvider.setAuthority(providerInfo.authority);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are swallowed; only exceptions with a non-empty message are logged, under
            // the UI tag with "setAuthority" as the method name.
            if (!TextUtils.isEmpty(e.getMessage()))
                Logger.getInstance().logUi("setAuthority", e.getMessage());
        }
    }
}
