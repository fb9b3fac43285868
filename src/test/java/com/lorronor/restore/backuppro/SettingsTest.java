/*
 * Drives PrefAct as a user would: open starts the screen, tap clicks a preference row by its key,
 * and choosePath fills in and confirms the storage-path dialog. Results are read back from the
 * default shared preferences, from preference summaries, from intents the activity started, and
 * from a fresh MainActivity. The path tests cover three routes. A folder on primary storage is
 * saved at once. A folder on another mount needs a persisted document-tree grant, asked for
 * through a hint dialog and the system tree picker. An existing grant is reused only when its tree
 * already holds the folder.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The settings screen: PrefAct and its SettingsFragment over the default shared preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Stays null until open or the first tap in a test. JUnit makes a new instance for each test,
     * so no screen carries over.
     */
    private PrefAct settings;

    private PreferenceFragment fragment() {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible. Idling
        // the main looper then runs whatever the screen posted to it.
        settings = Robolectric.buildActivity(PrefAct.class).setup().get();
        TestApps.idle();
    }

    /** Opens the settings when they are not open and taps the preference with that key, as in the list. */
    private Preference tap(String key) {
        // Opening lazily lets a test tap several times on the same screen, so state such as
        // enabled flags carries from one tap to the next.
        if (settings == null) {
            open();
        }
        Preference preference = fragment().findPreference(key);
        ListView list = (ListView) fragment().getView().findViewById(android.R.id.list);
        // The preference's order is used as its row position in the ListView. This holds only
        // while rows appear in the same order as the preferences, with nothing between them such
        // as a category header.
        list.performItemClick(null, preference.getOrder(), 0);
        TestApps.idle();
        return preference;
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog, so each call sees whichever dialog the last step
        // opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a mount in the path dialog, adding it to the listed ones when it is not there, and presses OK. */
    private static void choosePath(String mount, String folder) {
        Spinner spinner = (Spinner) dialog().findViewById(R.id.spinner1);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> mounts = (ArrayAdapter<String>) spinner.getAdapter();
        // getPosition gives -1 for a mount that is not listed. Adding it lets a test pick a
        // removable mount, such as /storage/1A2B-3C4D, that the test device does not report.
        if (mounts.getPosition(mount) < 0) {
            mounts.add(mount);
        }
        spinner.setSelection(mounts.getPosition(mount));
        ((EditText) dialog().findViewById(R.id.editText1)).setText(folder);
        TestApps.press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void backArrowLeavesTheSettings() {
        open();
        Toolbar toolbar = (Toolbar) settings.findViewById(R.id.set_toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        // The back arrow is reached as the toolbar's ImageButton child, since the test has no
        // direct handle to it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void themeChoiceIsStoredShownAndRestartsTheApp() {
        Preference theme = tap("preference_key_app_theme");
        // With nothing stored, the summary shows the first choice, Light.
        assertEquals("Light", theme.getSummary().toString());

        // Row 1 of the choice dialog is stored as the int 1 under the key Theme and shown as Dark.
        // The app restarts by starting MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the
        // activities above it in the task.
        dialog().getListView().performItemClick(null, 1, 0);
        TestApps.idle();
        assertEquals(1, preferences().getInt("Theme", 0));
        assertEquals("Dark", theme.getSummary().toString());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void pathOnPrimaryStorageIsCreatedSavedShownAndUsedByTheLists() throws Exception {
        Preference path = tap("preference_dialog");
        String primary = Environment.getExternalStorageDirectory().toString();
        choosePath(primary, "Backups");

        // The saved path is the mount, the folder and a trailing slash: the primary storage path
        // followed by /Backups/. The folder is also created on disk.
        String saved = primary + "/Backups/";
        assertTrue(new File(saved).isDirectory());
        assertEquals(saved, preferences().getString("Browdefault", null));
        assertEquals(saved, path.getSummary().toString());

        // A fresh MainActivity reads the saved path, so the APK copied into the new folder shows
        // as the first row of tab 1, starting with Maps / v3.0.
        Files.copy(TestApps.testApk("maps-3.0.apk").toPath(), new File(saved, "Maps.apk").toPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApps.idle();
        RecyclerView archives = (RecyclerView) ((MainActivity.SectionsPagerAdapter) main.viewPager.getAdapter())
                .getFragment(1).getView().findViewById(R.id.my_recycler_view);
        assertTrue(TestApps.rows(archives).get(0).startsWith("Maps / v3.0"));
    }

    @Test
    public void pathOnAnotherMountWithoutAGrantShowsTheHintAndStartsTheTreePicker() {
        tap("preference_dialog");
        // With no grant, a mount other than primary storage is not saved. Instead, a hint dialog
        // opens with four pictures, and its OK button starts ACTION_OPEN_DOCUMENT_TREE for a
        // result with request code 42.
        choosePath("/storage/1A2B-3C4D", "Backups");

        AlertDialog hint = dialog();
        assertTrue(hint.isShowing());
        RecyclerView pictures = (RecyclerView) hint.findViewById(R.id.dialog_recyclerView);
        assertEquals(4, pictures.getAdapter().getItemCount());
        assertNull(preferences().getString("Browdefault", null));

        TestApps.press(hint, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
    }

    @Test
    @Config(shadows = BundleQueryShadow.class)
    public void treePickerResultCreatesTheFolderPersistsTheGrantAndSavesThePath() {
        // sdcard1 is the folder behind the tree URI. Receiving that URI as the picker's result
        // creates Backups inside it and persists the grant, while the saved path and the summary
        // keep the mount name that was chosen.
        File sdcard = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard1");
        Uri tree = TestApps.sdcardTree(sdcard);
        Preference path = tap("preference_dialog");
        choosePath("/storage/1A2B-3C4D", "Backups");
        TestApps.press(dialog(), DialogInterface.BUTTON_POSITIVE);

        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(new File(sdcard, "Backups").isDirectory());
        assertEquals(tree, settings.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("/storage/1A2B-3C4D/Backups/", preferences().getString("Browdefault", null));
        assertEquals("/storage/1A2B-3C4D/Backups/", path.getSummary().toString());
    }

    @Test
    @Config(shadows = BundleQueryShadow.class)
    public void pathOnAnotherMountWithAGrantSavesWhenItsTreeHasTheFolderElseAsksForATreeAgain() {
        File sdcard = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard1");
        // The existing grant covers sdcard1, whose tree holds only Apps_backup_reinstall and not
        // Backups. So the choice is not saved, and the hint asks for a tree again.
        new File(sdcard, "Apps_backup_reinstall").mkdirs();
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(TestApps.sdcardTree(sdcard),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        tap("preference_dialog");
        choosePath("/storage/1A2B-3C4D", "Backups");
        assertNull(preferences().getString("Browdefault", null));

        Uri other = TestApps.sdcardTree(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard2"));
        TestApps.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(other));
        // After the grant for sdcard2 is taken, exactly one permission stays persisted, so the
        // earlier grant for sdcard1 has been released.
        assertEquals(1, settings.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(other, settings.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        tap("preference_dialog");
        // The picker result created Backups inside sdcard2's tree. With that grant held, this
        // choice is saved at once, even under another mount name.
        choosePath("/storage/5E6F-7A8B", "Backups");
        assertEquals("/storage/5E6F-7A8B/Backups/", preferences().getString("Browdefault", null));
    }

    @Test
    public void checkBoxesStoreTheirValuesAndNotifyIsEnabledOnlyWithAutoBackup() {
        tap("preference_key_show_system_apps");
        assertTrue(preferences().getBoolean("preference_key_show_system_apps", false));
        tap("preference_key_override_app_version");
        assertTrue(preferences().getBoolean("preference_key_override_app_version", false));

        Preference notify = fragment().findPreference("preference_auto_backup_notify");
        // The notify box depends on auto backup. It is disabled while auto backup is off, enabled
        // once auto backup is on, and disabled again when auto backup is turned off.
        assertFalse(notify.isEnabled());
        tap("preference_auto_backup");
        assertTrue(preferences().getBoolean("preference_auto_backup", false));
        assertTrue(notify.isEnabled());
        tap("preference_auto_backup_notify");
        assertTrue(preferences().getBoolean("preference_auto_backup_notify", false));
        tap("preference_auto_backup");
        assertFalse(notify.isEnabled());
    }
}
