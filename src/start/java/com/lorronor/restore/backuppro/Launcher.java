/*
 * One Robolectric test drives the whole run in a fixed order. It resolves the launch intent,
 * builds the activity through setup, and drains the main looper with settle. It then walks the
 * decor view to print the title, each tab's texts and any open dialog. Last, it draws screen and
 * dialog into one bitmap, dialog second so it lands on top; find and texts are depth-first walks
 * of the view tree.
 */
package com.lorronor.restore.backuppro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: the launcher entry of the manifest is resolved
 * as a device does, the application and that activity run their real lifecycle, and what the main
 * screen shows is printed and saved as target/screen.png. Run it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Whichever activity the manifest marks as the launcher entry is started, not a fixed
        // class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the views are laid out and
        // have a width and height before drawing.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        settle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Application: " + app.getClass().getName() + ", activity: " + main.getName());
        System.out.println("Title: " + find(screen, Toolbar.class).getTitle());
        TabLayout tabs = find(screen, TabLayout.class);
        // The cast assumes the launch activity is MainActivity; tab i's rows come from fragment i
        // of its pager adapter.
        MainActivity.SectionsPagerAdapter pages = (MainActivity.SectionsPagerAdapter) ((MainActivity) activity).viewPager.getAdapter();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
            StringBuilder rows = new StringBuilder();
            texts(pages.getFragment(i).getView(), rows);
            System.out.print(rows);
        }
        // Only the most recently shown dialog is reported, and only while it is still open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder text = new StringBuilder();
            texts(dialog.getWindow().getDecorView(), text);
            System.out.print("Dialog:\n" + text);
        }

        // Filled white first so transparent parts of the window come out white in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // The dialog window is drawn separately, centred over the screen: for a 1080x1920
            // screen and a 900x600 dialog the canvas shifts by 90 and 660.
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /** Lets the background loads finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling the paused main looper with a 50 ms sleep, about one second,
        // give background threads time to post results that a later idle then runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Pre-order search: the root itself counts, the first match wins, and null comes back when
     * nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each shown text, one line each. */
    private static void texts(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A non-empty TextView is printed and not descended into; an empty one matches neither
        // branch, so it prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
