/*
 * Shared fixtures for the screen tests, used both as static helpers and as a base class. The
 * static part fills Robolectric's package manager with apps, copies test APKs into the backup
 * folder, registers a documents provider over a local folder, and drives the main looper and
 * dialogs. The instance part keeps the MainActivity started by start and reaches into its pager,
 * lists and toolbar. Every instance helper reads activity, so start, or an assignment to activity,
 * must come first.
 */
package com.lorronor.restore.backuppro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import storage.LocalDocumentsProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the screen tests: installs apps into Robolectric's package manager, puts test APKs
 * (made by build/resources.sh) into the backup folder, starts MainActivity and reads its lists.
 */
public class TestApps {
    protected MainActivity activity;

    @Before
    public void runBackgroundWorkInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Installs a user app whose sourceDir is a copy of the named test APK, or of size zero bytes. */
    public static PackageInfo install(String packageName, String label, String version, String apk, int flags) throws IOException {
        // The copy is named after the package and placed in the cache folder. Files.copy refuses
        // an existing target, so each package can be installed only once per test. Without an APK,
        // the file holds 2048 zero bytes, which is not a readable archive.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        if (apk != null) {
            Files.copy(testApk(apk).toPath(), source.toPath());
        } else {
            Files.write(source.toPath(), new byte[2048]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = source.getPath();
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Every installed app gets the same plain 8 × 8 bitmap as its unbadged icon.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon(packageName,
                new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        return info;
    }

    public static File testApk(String name) {
        // The path is relative, so it resolves against the working directory the tests run in.
        return new File("target/test-apks/" + name);
    }

    public static File backupDir() {
        return new File(Environment.getExternalStorageDirectory(), "Apps_backup_reinstall");
    }

    /** Copies a test APK into the backup folder under the given name. */
    public static File archive(String apk, String name) throws IOException {
        // The folder is created on demand. As in install, copying onto a name that already exists
        // fails.
        backupDir().mkdirs();
        File file = new File(backupDir(), name);
        Files.copy(testApk(apk).toPath(), file.toPath());
        return file;
    }

    /**
     * Registers the stand-in documents provider and returns the tree URI of a local folder that
     * stands for a removable storage outside primary external storage.
     */
    public static Uri sdcardTree(File sdcard) {
        sdcard.mkdirs();
        ProviderInfo info = new ProviderInfo();
        // The authority is that of the platform's external-storage documents provider, so the tree
        // URIs built here have the same form as those the system picker returns.
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
        // The document id is the folder's path, which is how LocalDocumentsProvider names every
        // document.
        return DocumentsContract.buildTreeDocumentUri(info.authority, sdcard.getPath());
    }

    public static void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    public static void idle() {
        // Runs the tasks due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of a support AlertDialog; the dialog's handler then runs the listener. */
    public static void press(android.support.v7.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected RecyclerView list(int tab) {
        return (RecyclerView) page(tab).findViewById(R.id.my_recycler_view);
    }

    protected View page(int tab) {
        return ((MainActivity.SectionsPagerAdapter) activity.viewPager.getAdapter()).getFragment(tab).getView();
    }

    protected void click(int tab, int id) {
        page(tab).findViewById(id).performClick();
        idle();
    }

    protected String title() {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString();
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Long-presses a row and picks an item of its context menu. */
    protected void contextItem(RecyclerView list, int row, int item) {
        // Lays the list out first so its row views exist. getChildAt counts only laid-out rows.
        rows(list);
        list.getChildAt(row).performLongClick();
        idle();
        // The context menu is a platform AlertDialog, not a support one, and item is its list
        // index.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    /** The texts of each row of a list, joined with " / ", after laying it out. */
    public static List<String> rows(RecyclerView list) {
        // A fixed 480 × 4000 pixel size gives the RecyclerView room to create a view for each row
        // the tests use. Rows below that height would not appear.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        // Walks the row depth first, keeping only non-empty TextViews and putting " / " between
        // them, so a row reads like Notes / v2.1 / size | date / Installed.
        if (view instanceof TextView && !((TextView) view).getText().toString().isEmpty()) {
            out.append(out.length() > 0 ? " / " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
