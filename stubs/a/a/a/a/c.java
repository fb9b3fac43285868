package a.a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's start-up call (a shrunk name in the app). The service
 * is not rebuilt: starting it here does nothing.
 */
public class c {

    public static void a(Context context, Object... kits) {
    }
}
