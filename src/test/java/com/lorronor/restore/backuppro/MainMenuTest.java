/*
 * Run counting and the rate flag live in the PREFERENCE shared preferences, which runs reads,
 * while the theme choice lives in the default preferences. menu fires a toolbar item by id and
 * returns the activity it started. Tests call start several times, so what is written before one
 * start is what that start reads.
 */
package com.lorronor.restore.backuppro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.TextView;

import com.lorronor.restore.backuppro.util.DebugInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start, the options menu and the back key with its rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends TestApps {

    private static SharedPreferences runs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    private boolean lightTheme() {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to a boolean whose data is nonzero when true.
        return value.data != 0;
    }

    private Intent menu(int id) {
        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
        // The item's action runs by id without opening the overflow; the activity it started is
        // returned.
        return nextStarted();
    }

    @Test
    public void firstStartMakesTheFolderAndShowsTheNoticeLaterStartsCountRunsAndThemeFollowsThePreference() {
        start();
        assertTrue(backupDir().isDirectory());
        Dialog notice = ShadowDialog.getLatestDialog();
        // The first-start notice cannot be dismissed by back or an outside tap.
        assertFalse(shadowOf(notice).isCancelable());
        assertEquals(1, runs().getInt("RUN_COUNT", 0));
        assertTrue(lightTheme());

        // Theme 1 in the default preferences selects the dark theme on the next start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Theme", 1).commit();
        start();
        // The latest dialog is still the first one, so the second start shows no new notice.
        assertEquals(notice, ShadowDialog.getLatestDialog());
        assertEquals(2, runs().getInt("RUN_COUNT", 0));
        assertFalse(lightTheme());
    }

    @Test
    public void menuOpensSettingsSendsFeedbackAndSharesTheApp() {
        start();
        assertEquals(PrefAct.class.getName(), menu(R.id.action_settings).getComponent().getClassName());

        Intent mail = menu(R.id.action_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is blank lines and a dashed separator, then DebugInfo's block, leaving room for
        // the user's text above it.
        assertEquals("\n\n----------\n" + DebugInfo.collect(activity), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(DebugInfo.collect(activity).startsWith("App version: 1.0"));

        Intent share = menu(R.id.action_share).getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the ending is checked: the shared text ends with this app's own package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lorronor.restore.backuppro"));
    }

    @Test
    public void backShowsTheRateDialogOnEveryThirdRunUntilRatedOtherwiseLeaves() {
        // isFirstRun false skips the notice; start raises RUN_COUNT from 2 to 3, a multiple of
        // three, so back opens the rate dialog.
        runs().edit().putBoolean("isFirstRun", false).putInt("RUN_COUNT", 2).putBoolean("RATE_ME", true).commit();
        start();
        activity.onBackPressed();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate this app", ((TextView) rate.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(activity.isFinishing());
        // Neutral closes the dialog and finishes the activity.
        press(rate, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());

        // 5 becomes 6 on start, the next multiple; negative also leaves.
        runs().edit().putInt("RUN_COUNT", 5).commit();
        start();
        activity.onBackPressed();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        runs().edit().putInt("RUN_COUNT", 8).commit();
        start();
        activity.onBackPressed();
        rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive dismisses the dialog, stores RATE_ME false and opens the market page.
        press(rate, DialogInterface.BUTTON_POSITIVE);
        assertFalse(rate.isShowing());
        assertFalse(runs().getBoolean("RATE_ME", true));
        assertEquals("market://details?id=com.example.appbackuprestore", nextStarted().getDataString());

        // 11 becomes 12, a multiple, but with RATE_ME false back leaves at once.
        runs().edit().putInt("RUN_COUNT", 11).commit();
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // With RATE_ME true again but a count of 4, not a multiple of three, back leaves without a
        // dialog.
        runs().edit().putInt("RUN_COUNT", 3).putBoolean("RATE_ME", true).commit();
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
