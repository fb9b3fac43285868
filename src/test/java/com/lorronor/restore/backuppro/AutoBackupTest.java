/*
 * Drives BackgroundBackupService directly with a package_name intent after setting the two
 * auto-backup preferences. Each test then checks the copy in the Auto folder on external storage
 * and the notifications Robolectric recorded. installNotes runs before each test; it gives Notes a
 * real APK source file and points the Browdefault preference at the folder, with a trailing slash.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The automatic backup: the package-added broadcast starts the service, which copies and notifies. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Auto");
    private File source;

    @Before
    public void installNotes() throws Exception {
        source = new File(TestApps.install("com.example.notes", "Notes", "2.1", "notes-2.1.apk", 0).applicationInfo.sourceDir);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Browdefault", folder + "/").commit();
    }

    private List<Notification> runService(boolean autoBackup, boolean notify) {
        TestApps.setPreference("preference_auto_backup", autoBackup);
        TestApps.setPreference("preference_auto_backup_notify", notify);
        // onHandleIntent is called on the built service itself, so the copy runs on the test
        // thread and is finished when the call returns.
        Robolectric.buildIntentService(BackgroundBackupService.class).create().get()
                .onHandleIntent(new Intent().putExtra("package_name", "com.example.notes"));
        // Returns every notification posted so far in the test, not only this run's.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Robolectric registers a manifest receiver with its actions only, so a broadcast with data
     * misses it: the receiver is resolved from the manifest's filter, scheme included, as on a
     * device, and handed the broadcast.
     */
    @Test
    public void packageAddedBroadcastStartsTheServiceForThatPackage() throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        // Exactly one receiver must match, which shows the manifest filter accepts the package
        // scheme.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, added);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundBackupService.class.getName(), started.getComponent().getClassName());
        // The package name reaches the service as a plain string extra.
        assertEquals("com.example.notes", started.getStringExtra("package_name"));
    }

    @Test
    public void serviceCopiesTheApkAndPostsTheNotification() {
        List<Notification> posted = runService(true, true);

        // Equal lengths stand for a full copy; the copy is named after the app label, Notes.apk.
        assertEquals(source.length(), new File(folder, "Notes.apk").length());
        assertEquals(1, posted.size());
        assertEquals("Backup done for Notes", shadowOf(posted.get(0)).getContentTitle().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // With the version override on, the name gains the version: Notes plus 2.1 gives
        // Notes2.1.apk.
        TestApps.setPreference("preference_key_override_app_version", true);
        runService(true, true);
        assertTrue(new File(folder, "Notes2.1.apk").exists());
    }

    @Test
    public void autoBackupOffCopiesAndPostsNothing() {
        // Auto-backup off stops both the copy and the notification, even with notify on.
        assertTrue(runService(false, true).isEmpty());
        assertFalse(new File(folder, "Notes.apk").exists());
    }

    @Test
    public void notifyOffCopiesButPostsNothing() {
        // Notify off only silences the notification; the copy is still made.
        assertTrue(runService(true, false).isEmpty());
        assertTrue(new File(folder, "Notes.apk").exists());
    }
}
