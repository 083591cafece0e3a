/*
 * Stand-in for the Crashlytics SDK 1.x class internal.aQ: the prompt settings (d: show the
 * don't-send button, f: show the always-send button).
 */
package com.crashlytics.android.internal;

public class aQ {
    public boolean d;
    public boolean f;
}
