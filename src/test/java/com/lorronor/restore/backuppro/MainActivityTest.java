/*
 * One start-up test. With Notes installed, start shows the Backup folder notice, labels the two
 * tabs Installed and Archived, and lists Notes with its version and size on the first tab.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestApps {

    @Test
    public void startShowsNoticeBothTabsAndTheInstalledApp() throws Exception {
        install("com.example.notes", "Notes", "2.1", null, 0);
        start();

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Backup folder", ((TextView) notice.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals("Installed", tabs.getTabAt(0).getText().toString());
        assertEquals("Archived", tabs.getTabAt(1).getText().toString());

        List<String> rows = rows(list(0));
        // The date varies, so only the text up to the size separator is compared; anyMatch avoids
        // depending on where Notes sorts.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("Notes / 2.1 / 2.00 KB | ")));
    }
}
