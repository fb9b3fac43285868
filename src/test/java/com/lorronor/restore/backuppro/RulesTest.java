/*
 * Checks, under Robolectric, the rules the app's lists rest on: how Utils words byte counts, which
 * files of a folder it reports as APK packages, how AppListAdapter swaps its items and tracks
 * selected positions, and when two AppInfo objects are equal. Each test builds its own fixtures
 * through app and adapter, so no state passes between tests.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorronor.restore.backuppro.a.AppListAdapter;
import com.lorronor.restore.backuppro.model.AppInfo;
import com.lorronor.restore.backuppro.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The rules the lists rest on: sizes, archive scanning, list updates, selection and identity. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static AppInfo app(String packageName, String version) {
        AppInfo app = new AppInfo();
        app.setPackageName(packageName);
        app.setVersionName(version);
        app.setAppName(packageName);
        return app;
    }

    /**
     * get() without setup() creates MainActivity but runs none of its lifecycle steps.
     * Arrays.asList is fixed-size, so the items are copied into an ArrayList that the adapter may
     * change.
     */
    private static AppListAdapter adapter(AppInfo... apps) {
        return new AppListAdapter(Robolectric.buildActivity(MainActivity.class).get(),
                new ArrayList<>(Arrays.asList(apps)), ListMode.INSTALL);
    }

    @Test
    public void formatSizeUsesKilobytesMegabytesAndGigabytes() {
        assertEquals("0.50 KB", Utils.formatSize(512L));
        // The unit switches at 1024: 1023 KB stays in KB, and 1572864 bytes is 1.5 × 1024 × 1024,
        // which gives 1.50 MB.
        assertEquals("1023.00 KB", Utils.formatSize(1023L * 1024));
        assertEquals("1.50 MB", Utils.formatSize(1572864L));
        assertEquals("3.00 GB", Utils.formatSize(3L * 1024 * 1024 * 1024));
        // One terabyte is past the largest unit and gives an empty string.
        assertEquals("", Utils.formatSize(1024L * 1024 * 1024 * 1024));
    }

    @Test
    public void apkPackagesListsReadableApksOnlyAndNothingForAMissingFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "apks");
        dir.mkdirs();
        Files.copy(TestApps.testApk("notes-2.1.apk").toPath(), new File(dir, "Notes.apk").toPath());
        Files.copy(TestApps.testApk("maps-3.0.apk").toPath(), new File(dir, "Maps.apk").toPath());
        // Only readable files named .apk count: this real APK under a .txt name is skipped, and so
        // is junk.apk, which cannot be parsed.
        Files.copy(TestApps.testApk("notes-1.0.apk").toPath(), new File(dir, "notes.txt").toPath());
        Files.write(new File(dir, "junk.apk").toPath(), "not an apk".getBytes());

        // Each expected entry is the package name followed directly by its version, as in
        // com.example.maps3.0.
        assertEquals(new HashSet<>(Arrays.asList("com.example.notes2.1", "com.example.maps3.0")),
                new HashSet<>(Utils.getApkPackages(RuntimeEnvironment.getApplication(), dir.getPath())));
        assertTrue(Utils.getApkPackages(RuntimeEnvironment.getApplication(), dir.getPath() + "/none").isEmpty());
    }

    @Test
    public void updateListRemovesInsertsAndReorders() {
        AppInfo a = app("a", "1"), b = app("b", "1"), c = app("c", "1"), d = app("d", "1");
        AppListAdapter adapter = adapter(a, b, c);

        // From a, b, c to c, d, a: b goes, d comes in and c moves ahead of a. The next update
        // brings b back between a and c.
        adapter.updateList(new ArrayList<>(Arrays.asList(c, d, a)));
        assertEquals(Arrays.asList(c, d, a), adapter.getItems());
        adapter.updateList(new ArrayList<>(Arrays.asList(a, b, c, d)));
        assertEquals(Arrays.asList(a, b, c, d), adapter.getItems());
    }

    @Test
    public void selectionCountsTogglesAndSelectAll() {
        AppListAdapter adapter = adapter(app("a", "1"), app("b", "1"), app("c", "1"));

        // Toggled as 2 then 0, the selection is still reported in ascending position order.
        adapter.toggleSelection(2);
        adapter.toggleSelection(0);
        assertEquals(Arrays.asList(0, 2), adapter.getSelectedItems());
        adapter.toggleSelection(2);
        assertEquals(1, adapter.getSelectedCount());
        adapter.selectAll(true);
        assertEquals(3, adapter.getSelectedCount());
        adapter.selectAll(false);
        assertEquals(0, adapter.getSelectedCount());
    }

    @Test
    public void appsAreTheSameWhenPackageAndVersionMatch() {
        AppInfo first = app("com.example.notes", "2.1");
        AppInfo renamed = app("com.example.notes", "2.1");
        renamed.setAppName("Other");

        // Identity is the package name plus the version. A new display name keeps equality and the
        // hash code, but a change to either of the other two breaks equality.
        assertEquals(first, renamed);
        assertEquals(first.hashCode(), renamed.hashCode());
        assertNotEquals(first, app("com.example.notes", "2.2"));
        assertNotEquals(first, app("com.example.maps", "2.1"));
    }
}
