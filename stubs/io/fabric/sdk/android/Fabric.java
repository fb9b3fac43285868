/*
 * Here with ignores its context and kits and starts nothing, unlike Fabric, which initializes each
 * kit it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's start-up call. The service is not rebuilt: starting
 * it here does nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
