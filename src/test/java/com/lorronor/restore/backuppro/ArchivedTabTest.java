/*
 * Tests the Archived tab, page 1 of the pager, on files written into the backup folder.
 * startOnArchivedTab installs Notes 2.1 and writes three readable archives plus a non-APK name and
 * an empty .apk, then starts the activity and switches pages. rowOf finds a file's row by its
 * label and version prefix, and tap, confirm and dialogText drive the list and the latest dialog.
 * The tests cover listing and sorting, the button bar, deletion and the long-press menu.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ArchivedTabTest extends TestApps {
    private File notes, oldNotes, maps;

    private void startOnArchivedTab() throws Exception {
        install("com.example.notes", "Notes", "2.1", null, 0);
        notes = archive("notes-2.1.apk", "Notes.apk");
        oldNotes = archive("notes-1.0.apk", "Notes1.0.apk");
        maps = archive("maps-3.0.apk", "Maps.apk");
        // Neither the .txt name nor the empty junk.apk is expected in the list, which is why it
        // holds three rows.
        archive("notes-1.0.apk", "readme.txt");
        new File(backupDir(), "junk.apk").createNewFile();
        start();
        activity.viewPager.setCurrentItem(1);
        idle();
    }

    private int rowOf(File file) {
        List<String> rows = rows(list(1));
        for (int i = 0; i < rows.size(); i++) {
            // Any file other than maps or notes is taken as oldNotes; the prefix includes the
            // version because both Notes archives share one label.
            if (rows.get(i).startsWith(file == maps ? "Maps" : file == notes ? "Notes / v2.1" : "Notes / v1.0")) {
                return i;
            }
        }
        return -1;
    }

    private void tap(File file) {
        list(1).getChildAt(rowOf(file)).performClick();
        idle();
    }

    private void confirm() {
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsReadableApksSortedByLabelWithInstalledOnlyForTheSameVersion() throws Exception {
        startOnArchivedTab();
        List<String> rows = rows(list(1));

        assertEquals(3, rows.size());
        // Maps sorts first by label; the two Notes rows share a label, so their order is left open
        // and the set check below ignores it.
        assertTrue(rows.get(0), rows.get(0).startsWith("Maps / v3.0 / 1."));
        // Size and date vary, so the ' / 1.xx KB | Mon d, yyyy' tail is stripped; only the v2.1
        // archive, matching the installed 2.1, carries Installed.
        assertEquals(new HashSet<>(Arrays.asList("Maps / v3.0", "Notes / v2.1 / Installed", "Notes / v1.0")),
                rows.stream().map(row -> row.replaceAll(" / 1\\.\\d\\d KB \\| \\w{3} \\d+, \\d{4}", "")).collect(Collectors.toSet()));
    }

    @Test
    public void restoreShareRefreshAndSelectAllButtons() throws Exception {
        List<Runnable> firstLoad = new ArrayList<>();
        // The first loads are queued instead of run, so presses made before any row exists can be
        // checked to start nothing.
        ShadowPausedAsyncTask.overrideExecutor(firstLoad::add);
        startOnArchivedTab();
        click(1, R.id.button_delete);
        click(1, R.id.button_backup);
        click(1, R.id.button_share);
        assertNull(nextStarted());
        // From here AsyncTasks run inline, and the held loads are released.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        firstLoad.forEach(Runnable::run);
        idle();

        // With rows loaded but none selected, restore shows a toast instead of starting anything.
        click(1, R.id.button_backup);
        assertEquals("Please select archives to restore", ShadowToast.getTextOfLatestToast());

        tap(maps);
        assertEquals("Selected: 1", title());
        click(1, R.id.button_backup);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Restore opens the APK through a file URI with the package-archive MIME type.
        assertEquals(Uri.parse("file://" + maps.getPath()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        click(1, R.id.button_share);
        // The share result wraps the actual send intent in EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Uri.parse("file://" + maps.getPath())), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        click(1, R.id.checkBox_all);
        assertEquals("Selected: 3", title());

        // A fourth readable archive shows only after refresh rescans the folder.
        archive("maps-3.0.apk", "Maps copy.apk");
        click(1, R.id.button_refresh);
        assertEquals(4, rows(list(1)).size());
    }

    @Test
    public void deleteRemovesFilesAndRowsAndClearsTheInstalledArchivedMark() throws Exception {
        startOnArchivedTab();
        // Row 1 of the Installed tab is Notes, after the app itself; it is marked Archived while a
        // same-version archive exists.
        assertTrue(rows(list(0)).toString(), rows(list(0)).get(1).endsWith(" / Archived"));

        tap(notes);
        click(1, R.id.button_delete);
        confirm();
        assertFalse(notes.exists());
        assertEquals(2, rows(list(1)).size());
        assertEquals(-1, rowOf(notes));
        assertFalse(((CheckBox) page(1).findViewById(R.id.checkBox_all)).isChecked());
        // With Notes.apk gone, the remaining v1.0 archive does not keep the Installed tab's
        // Archived mark.
        assertFalse(rows(list(0)).toString(), rows(list(0)).get(1).endsWith(" / Archived"));

        click(1, R.id.checkBox_all);
        click(1, R.id.button_delete);
        confirm();
        assertFalse(maps.exists() || oldNotes.exists());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void longPressMenuRunsEachOfItsSixItems() throws Exception {
        startOnArchivedTab();
        // Menu items by position: 0 opens the file, 1 the market page, 2 a details dialog, 3
        // delete, 4 share the file, 5 share a store link.
        int row = rowOf(maps);

        contextItem(list(1), row, 0);
        assertEquals(Uri.parse("file://" + maps.getPath()), nextStarted().getData());
        contextItem(list(1), row, 1);
        assertEquals("market://details?id=com.example.maps", nextStarted().getDataString());
        contextItem(list(1), row, 2);
        assertEquals("Maps v3.0", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        assertTrue(dialogText(android.R.id.message).matches(
                "Path: " + maps.getPath() + "\n\nSize: 1\\.\\d\\d KB\n\nDate: \\w{3} \\d+, \\d{4}"));
        contextItem(list(1), row, 3);
        confirm();
        assertFalse(maps.exists());
        // The row is looked up again because deleting Maps moved the other rows up.
        row = rowOf(oldNotes);
        contextItem(list(1), row, 4);
        assertEquals(Arrays.asList(Uri.parse("file://" + oldNotes.getPath())),
                ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        contextItem(list(1), row, 5);
        assertEquals(" https://play.google.com/store/apps/details?id=com.example.notes",
                ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
