/*
 * Builds a three-line plain-text block for the support e-mail: app version from the package
 * manager, Android release with API level, and device maker and model from Build.
 */
package com.lorronor.restore.backuppro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device and app details appended to the support e-mail.
 */
public class DebugInfo {

    public static String collect(Context context) {
        String appVersion;
        // Looking up the app's own package can still throw the checked NameNotFoundException,
        // which gives unknown here instead of failing the whole text.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "unknown";
        }
        return "App version: " + appVersion
                + "\nAndroid version: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
