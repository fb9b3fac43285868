package com.lorronor.restore.backuppro;

import com.lorronor.restore.backuppro.model.AppInfo;

import java.util.ArrayList;

/**
 * Callbacks MainActivity receives for selection counts and for installed and archived state.
 */
public interface AppActionListener {
    void onSelectionChanged(int selectedCount, int totalCount);
    void setArchivedPackages(ArrayList<String> packages);
    void setInstalledApps(ArrayList<AppInfo> installedApps);
}
