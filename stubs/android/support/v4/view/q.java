package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stub: the shrunk name of the support library's MenuItemCompat, handing on to the real one.
 */
public class q {

    /** getActionView. */
    public static View a(MenuItem item) {
        return MenuItemCompat.getActionView(item);
    }
}
