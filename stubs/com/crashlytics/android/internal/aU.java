/*
 * Stand-in for the Crashlytics SDK 1.x interface internal.aU: a callback that consumes settings.
 */
package com.crashlytics.android.internal;

public interface aU {
    Object a(aX settings);
}
