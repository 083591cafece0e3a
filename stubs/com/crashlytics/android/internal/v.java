/*
 * Stand-in for the Crashlytics SDK 1.x class internal.v: the tracker of the foreground activity.
 * The stand-in tracks none.
 */
package com.crashlytics.android.internal;

import android.app.Activity;

public class v {

    private static final v INSTANCE = new v();

    public static v a() {
        return INSTANCE;
    }

    public Activity e() {
        return null;
    }
}
