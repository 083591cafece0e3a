/*
 * Stand-in for the Crashlytics SDK 1.x class internal.aX: the settings data (c: prompt settings).
 */
package com.crashlytics.android.internal;

public class aX {
    public aQ c;
}
