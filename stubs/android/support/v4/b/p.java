package android.support.v4.b;

import android.support.v4.app.FragmentManager;

/**
 * Stub: the shrunk name of the support library's FragmentManager, carrying the real manager from
 * the activity to the pager adapter.
 */
public class p {
    final FragmentManager manager;

    public p(FragmentManager manager) {
        this.manager = manager;
    }
}
