package com.zig;

import android.content.Context;

/**
 * Stand-in for an outside SDK that MainActivity starts. The SDK is not served by any registry and
 * is not rebuilt: starting it here does nothing.
 */
public class ZikZak {

    public static void init(Context context) {
    }
}
