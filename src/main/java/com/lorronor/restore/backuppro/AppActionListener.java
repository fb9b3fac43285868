/*
 * Callbacks through which the list pages report selection counts, finished backups and deleted
 * archives to their host.
 */
package com.lorronor.restore.backuppro;

import com.lorronor.restore.backuppro.model.AppInfo;

import java.util.ArrayList;

public interface AppActionListener {
    void onSelectionChanged(int selectedCount, int totalCount);
    void onBackupFinished(ArrayList<String> fileList);
    void onArchivesDeleted(ArrayList<AppInfo> deletedArchives);
}
