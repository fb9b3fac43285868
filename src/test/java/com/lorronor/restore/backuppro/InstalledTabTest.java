/*
 * Tests the Installed tab, page 0 of the pager. It covers listing and sorting of user and system
 * apps, the Archived mark, tap and select-all selection, the button bar, the six-item long-press
 * menu, and search across tabs. Rows are read as text with fields joined by ' / ', and names, row
 * and tap locate a row by the label before the first separator. Each test installs packages and
 * writes backup files before start opens the activity.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.lorronor.restore.backuppro.archive.AppListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledTabTest extends TestApps {

    /**
     * Keeps only the label: for 'Notes / 2.1 / ...' that is Notes.
     */
    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            names.add(row.split(" / ")[0]);
        }
        return names;
    }

    private String row(String name) {
        // indexOf gives -1 for a missing name, so get then throws IndexOutOfBoundsException.
        return rows(list(0)).get(names(list(0)).indexOf(name));
    }

    private void tap(String name) {
        list(0).getChildAt(names(list(0)).indexOf(name)).performClick();
        idle();
    }

    private boolean checked(int row) {
        rows(list(0));
        // getChildAt indexes the list's attached child views, so a position matches a row only
        // while every row is laid out.
        return ((CheckBox) list(0).getChildAt(row).findViewById(R.id.checkbox_app)).isChecked();
    }

    @Test
    public void listShowsUserAppsSortedMarksArchivedVersionsAndSystemAppsOnlyWhenAsked() throws Exception {
        install("com.example.notes", "Notes", "2.1", null, 0);
        install("com.example.maps", "Maps", "2.0", null, 0);
        // Clock is a plain system app and stays hidden; Camera is an updated system app and is
        // listed by default.
        install("com.example.clock", "Clock", "1.0", null, ApplicationInfo.FLAG_SYSTEM);
        install("com.example.camera", "Camera", "4.0", null, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        archive("notes-2.1.apk", "Notes.apk");
        archive("maps-3.0.apk", "Maps.apk");
        start();

        // The app itself appears as App Backup Restore; labels sort alphabetically.
        assertEquals(Arrays.asList("App Backup Restore", "Camera", "Maps", "Notes"), names(list(0)));
        // Notes is marked because Notes.apk holds version 2.1; Maps has a 3.0 archive but 2.0
        // installed, so it gets no mark.
        assertTrue(row("Notes"), row("Notes").matches("Notes / 2\\.1 / 2\\.00 KB \\| \\w{3} \\d+, \\d{4} / Archived"));
        assertFalse(row("Maps"), row("Maps").endsWith("Archived"));

        setPreference("preference_key_show_system_apps", true);
        // The system-apps preference takes effect on refresh, adding Clock.
        click(0, R.id.button_refresh);
        assertEquals(Arrays.asList("App Backup Restore", "Camera", "Clock", "Maps", "Notes"), names(list(0)));
    }

    @Test
    public void tapsAndSelectAllDriveTheChecksTitleAndSelectAllBox() throws Exception {
        install("com.example.notes", "Notes", "2.1", null, 0);
        install("com.example.maps", "Maps", "2.0", null, 0);
        start();
        CheckBox all = (CheckBox) page(0).findViewById(R.id.checkBox_all);

        tap("Maps");
        // Maps is row 1, after the app itself at 0 and before Notes at 2.
        assertTrue(checked(1));
        assertEquals("Selected: 1", title());

        all.performClick();
        // Select-all checks all three rows, and the title counts them.
        assertTrue(checked(0) && checked(1) && checked(2));
        assertEquals("Selected: 3", title());

        tap("Maps");
        assertFalse(checked(1));
        // Unchecking one row unchecks the select-all box; checking it again below re-checks the
        // box.
        assertFalse(all.isChecked());
        assertEquals("Selected: 2", title());

        tap("Maps");
        assertTrue(all.isChecked());
        all.performClick();
        assertFalse(checked(0) || checked(1) || checked(2));
        // With nothing selected the title returns to the app name.
        assertEquals("App Backup Restore", title());
    }

    @Test
    public void backupCopiesTheSelectedApkMarksItArchivedAndAddsItToTheArchivedTab() throws Exception {
        File source = new File(install("com.example.notes", "Notes", "2.1", "notes-2.1.apk", 0).applicationInfo.sourceDir);
        start();
        tap("Notes");

        page(0).findViewById(R.id.button_backup).performClick();
        // The ProgressDialog stays open until the background copy runs on idle.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();
        assertFalse(progress.isShowing());

        assertEquals(source.length(), new File(backupDir(), "Notes.apk").length());
        assertTrue(row("Notes"), row("Notes").endsWith(" / Archived"));
        // The new archive also appears on the Archived tab without a manual refresh.
        assertTrue(rows(list(1)).toString(), rows(list(1)).get(0).startsWith("Notes / v2.1 / "));

        setPreference("preference_key_override_app_version", true);
        // A second backup with the version override writes Notes2.1.apk next to the first copy.
        click(0, R.id.button_backup);
        assertEquals(source.length(), new File(backupDir(), "Notes2.1.apk").length());
    }

    @Test
    public void shareUninstallAndRefreshButtons() throws Exception {
        String source = install("com.example.notes", "Notes", "2.1", null, 0).applicationInfo.sourceDir;
        start();

        click(0, R.id.button_share);
        assertEquals("please select App to share", ShadowToast.getTextOfLatestToast());
        click(0, R.id.button_delete);
        assertEquals("Please select apps first", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        tap("Notes");
        click(0, R.id.button_share);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Even a single app is shared with ACTION_SEND_MULTIPLE and a list holding a file URI of
        // its installed APK.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.parse("file://" + source)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        click(0, R.id.button_delete);
        // Uninstall is handed to the system as ACTION_DELETE on a package: URI.
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());

        install("com.example.maps", "Maps", "2.0", null, 0);
        click(0, R.id.button_refresh);
        assertEquals(Arrays.asList("App Backup Restore", "Maps", "Notes"), names(list(0)));
        // Refresh also clears the selection, leaving a selected count of 0.
        assertEquals(0, ((AppListFragment) ((MainActivity.SectionsPagerAdapter) activity.viewPager.getAdapter()).getFragment(0)).getAdapter().getSelectedCount());
    }

    @Test
    public void longPressMenuRunsEachOfItsSixItems() throws Exception {
        install("com.example.notes", "Notes", "2.1", "notes-2.1.apk", 0);
        install("com.example.maps", "Maps", "2.0", null, 0);
        // Notes gets a launcher activity so the launch item has something to start; Maps is left
        // without one.
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        start();
        int notes = names(list(0)).indexOf("Notes");

        // Menu items by position: 0 backs up, 1 starts a package: intent, 2 launches, 3 opens app
        // details settings, 4 shares a store link, 5 opens the market page.
        contextItem(list(0), notes, 0);
        assertTrue(new File(backupDir(), "Notes.apk").exists());
        contextItem(list(0), notes, 1);
        assertEquals("package:com.example.notes", nextStarted().getDataString());
        contextItem(list(0), names(list(0)).indexOf("Maps"), 2);
        // For Maps, which has no launcher activity, the launch item starts nothing.
        assertNull(nextStarted());
        contextItem(list(0), notes, 2);
        assertEquals(main, nextStarted().getComponent());
        contextItem(list(0), notes, 3);
        Intent info = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());
        contextItem(list(0), notes, 4);
        assertEquals(" https://play.google.com/store/apps/details?id=com.example.notes",
                ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        contextItem(list(0), notes, 5);
        assertEquals("market://details?id=com.example.notes", nextStarted().getDataString());
    }

    @Test
    public void searchFiltersTheVisibleTabAndSwitchingTabsBringsTheFullListBack() throws Exception {
        install("com.example.notes", "Notes", "2.1", null, 0);
        install("com.example.maps", "Maps", "2.0", null, 0);
        archive("notes-2.1.apk", "Notes.apk");
        archive("maps-3.0.apk", "Maps.apk");
        start();
        tap("Maps");
        MenuItem item = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search_menu);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        search.setQuery("NOT", false);
        idle();
        // The query matches regardless of case, so NOT keeps only Notes.
        assertEquals(Arrays.asList("Notes"), names(list(0)));
        // Notes now sits at position 0 and is unchecked, so the earlier tap on Maps has not
        // carried over to it by position.
        assertFalse(checked(0));
        // Menu actions act on the filtered row: item 5 opens the market page for Notes.
        contextItem(list(0), 0, 5);
        assertEquals("market://details?id=com.example.notes", nextStarted().getDataString());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        idle();
        // Switching tabs clears the query and collapses the search view.
        assertEquals("", search.getQuery().toString());
        assertTrue(search.isIconified());
        item.expandActionView();
        search.setQuery("NOT", false);
        idle();
        // On the Archived tab item 1 is the market page, so the filtered row 0 is the Notes
        // archive.
        contextItem(list(1), 0, 1);
        assertEquals("market://details?id=com.example.notes", nextStarted().getDataString());
        tabs.getTabAt(0).select();
        idle();
        // Returning to Installed shows the full list again.
        assertEquals(Arrays.asList("App Backup Restore", "Maps", "Notes"), names(list(0)));
    }
}
