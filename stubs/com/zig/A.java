package com.zig;

import android.content.Context;

/**
 * Stand-in for a second entry point of the outside SDK that MainActivity starts. It is not
 * rebuilt: the call does nothing.
 */
public class A {

    public static void f(Context context) {
    }
}
