/*
 * Holds one app's display and file data (name, icon, version, size text, update time, status, APK
 * path and package name), set through plain setters. Two instances are equal when both package
 * name and version name match, so the same package at another version counts as a separate entry
 * in sets and lists.
 */
package com.lorronor.restore.backuppro.model;

import android.graphics.drawable.Drawable;

/**
 * Model for installed app info.
 */
public class AppInfo {
    private String appName;
    private Drawable icon;
    private String versionName;
    private String size;
    private long lastUpdated;
    private String status;
    private String apkPath;
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppInfo appInfo = (AppInfo) o;

        // Both packageName and versionName must be set. A null in either throws
        // NullPointerException here and in hashCode.
        return packageName.equals(appInfo.packageName) && versionName.equals(appInfo.versionName);

    }

    @Override
    public int hashCode() {
        int result = packageName.hashCode();
        result = 31 * result + versionName.hashCode();
        return result;
    }
}
