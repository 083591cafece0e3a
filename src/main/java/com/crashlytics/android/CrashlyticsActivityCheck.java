/*
 * Decides, for a session event, whether work tied to the current activity can go ahead. With no
 * usable activity it answers true at once; otherwise the answer comes from the Crashlytics
 * instance given at construction.
 */
package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;
import com.crashlytics.android.internal.v;

final class CrashlyticsActivityCheck implements aU {
    private Crashlytics crashlytics;

    CrashlyticsActivityCheck(Crashlytics crashlytics) {
        this.crashlytics = crashlytics;
    }

    /* (non-Javadoc)
     * @see com.crashlytics.android.internal.aU#a(com.crashlytics.android.internal.aX)
     */
    @Override
    public final Object a(aX sessionEvent) {
        Activity activity = v.a().e();
        // An absent or finishing activity, or crashlytics.j() returning false, short-circuits to
        // true, so the call below only ever receives a live activity.
        if (activity == null || activity.isFinishing() || !crashlytics.j()) {
            return true;
        }

        return Crashlytics.access$3000(crashlytics, activity, sessionEvent.c);
    }
}
