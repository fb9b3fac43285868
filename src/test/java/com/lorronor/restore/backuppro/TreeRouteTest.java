/*
 * Runs backup, delete and automatic backup against a backup folder that lies outside primary
 * storage and is reached through a persisted document-tree grant. Before each test, the notes app
 * is installed, the tree of the local folder sdcard1 is granted, and Browdefault points at
 * sdcard1/Backups. The archive therefore has to be written and removed through
 * LocalDocumentsProvider's tree.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.lorronor.restore.backuppro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The backup folder outside primary storage, reached through a persisted document-tree grant. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BundleQueryShadow.class)
public class TreeRouteTest extends TestApps {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File sdcard = new File(app.getCacheDir(), "sdcard1");
    private final File folder = new File(sdcard, "Backups");
    /**
     * The installed copy of the notes APK, kept so its size can be compared with what gets
     * written.
     */
    private File source;

    @Before
    public void grantTheTreeAndPointTheBackupFolderAtIt() throws Exception {
        source = new File(install("com.example.notes", "Notes", "2.1", "notes-2.1.apk", 0).applicationInfo.sourceDir);
        app.getContentResolver().takePersistableUriPermission(sdcardTree(sdcard),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The saved path ends in a slash, the same form the settings screen stores. Backups itself
        // does not exist yet.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Browdefault", folder + "/").commit();
    }

    @Test
    public void backupWritesTheApkThroughTheTreeAndTheArchivedTabListsItWithItsDate() {
        start();
        list(0).getChildAt(1).performClick();
        click(0, R.id.button_backup);

        File copy = new File(folder, "Notes.apk");
        // The archive is named after the app label, Notes.apk, and is a full copy. The archived
        // tab then shows the label, the version, size | date, and Installed.
        assertEquals(source.length(), copy.length());
        assertEquals("Notes / v2.1 / " + Utils.formatSize(copy.length()) + " | " + Utils.formatDate(copy.lastModified()) + " / Installed",
                rows(list(1)).get(0));
    }

    @Test
    public void backupGoesOnWhenTheScreenIsClosedMeanwhile() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        idle();
        // Background runnables are held back here. The screen is paused, stopped and destroyed,
        // and only then does the held work run, so the write must not depend on the activity still
        // being alive.
        List<Runnable> backup = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(backup::add);
        list(0).getChildAt(1).performClick();
        click(0, R.id.button_backup);
        screen.pause().stop().destroy();
        backup.forEach(Runnable::run);
        idle();

        assertEquals(source.length(), new File(folder, "Notes.apk").length());
    }

    @Test
    public void deleteRemovesTheArchiveThroughTheTree() throws Exception {
        folder.mkdirs();
        File archive = new File(folder, "Notes.apk");
        Files.copy(source.toPath(), archive.toPath());
        start();
        activity.viewPager.setCurrentItem(1);
        idle();
        assertEquals(1, rows(list(1)).size());

        list(1).getChildAt(0).performClick();
        click(1, R.id.button_delete);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(archive.exists());
        assertTrue(rows(list(1)).isEmpty());

        // An archive that another app removed meanwhile is no longer in the tree.
        Files.copy(source.toPath(), archive.toPath());
        click(1, R.id.button_refresh);
        archive.delete();
        click(1, R.id.checkBox_all);
        click(1, R.id.button_delete);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(archive.exists());
    }

    @Test
    public void automaticBackupWritesThroughTheTree() {
        setPreference("preference_auto_backup", true);
        setPreference("preference_auto_backup_notify", true);
        // Calls onHandleIntent directly, with the package given as the package_name extra. With
        // notify on, exactly one notification is posted.
        Robolectric.buildIntentService(BackgroundBackupService.class).create().get()
                .onHandleIntent(new Intent().putExtra("package_name", "com.example.notes"));

        assertEquals(source.length(), new File(folder, "Notes.apk").length());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
