/*
 * Stand-in for the Crashlytics SDK 1.x (pre-Fabric) class Crashlytics: only the members that the
 * two first-commit files CrashlyticsActivityCheck and CrashlyticsDialogTask call, so they compile.
 * Nothing in the app starts Crashlytics. The access$ names are those the two files call.
 */
package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aQ;

public class Crashlytics {

    // 是否可以询问用户 (没有提示窗口, 一律不问)
    boolean j() {
        return false;
    }

    // dp 换算成 px
    static int access$2800(Crashlytics crashlytics, float density, int dp) {
        return (int) (density * dp + 0.5f);
    }

    // 询问用户是否发送报告: 不问, 直接发送
    static Object access$3000(Crashlytics crashlytics, Activity activity, aQ settings) {
        return true;
    }
}
