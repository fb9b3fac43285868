package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting service's kit. The service is not rebuilt: it reports nothing.
 */
public class Crashlytics {
}
