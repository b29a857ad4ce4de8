/*
 * An immutable snapshot of the SDK level, the package name, the version code and name, and the
 * default locale's language. of collects these from the package manager and the platform at the
 * moment it is called.
 */
package com.solrozo.qcm.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;

/**
 * What the application runs on, read once when the engine starts.
 */
public class EnvironmentInfo {
    public final int sdkInt;
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final String language;

    EnvironmentInfo(int sdkInt, String packageName, long versionCode, String versionName, String language) {
        this.sdkInt = sdkInt;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.language = language;
    }

    public static EnvironmentInfo of(Context context) {
        // When the package lookup throws, -1 and null stay as the version values and a snapshot is
        // still returned.
        long versionCode = -1;
        String versionName = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode joins the major and base version codes into one long.
            versionCode = info.getLongVersionCode();
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The language is the default locale's code at call time, e.g. "fr" for fr_FR. A later
        // LocaleManager.setLanguage with asDefault changes later snapshots, not this one.
        return new EnvironmentInfo(Build.VERSION.SDK_INT, context.getPackageName(), versionCode, versionName,
                Locale.getDefault().getLanguage());
    }
}
