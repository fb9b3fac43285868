/*
 * Relays the package-added broadcast to BackgroundBackupService as a service start.
 */
package com.lorronor.restore.backuppro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts BackgroundBackupService for the package that the system reports as installed or updated.
 */
public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A package:com.example.notes data URI yields com.example.notes as the package_name extra.
        context.startService(new Intent(context, BackgroundBackupService.class)
                .putExtra("package_name", intent.getData().getSchemeSpecificPart()));
    }
}
