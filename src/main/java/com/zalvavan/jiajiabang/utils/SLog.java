/*
 * Wraps the android.util.Log info and error calls behind DEBUG, which starts from the build type
 * but is public and can change at runtime.
 */
package com.zalvavan.jiajiabang.utils;

import android.util.Log;

import com.zalvavan.jiajiabang.BuildConfig;

/**
 * 日志开关: 只有 DEBUG 为 true 时才输出。
 */
public class SLog {

    public static boolean DEBUG = BuildConfig.DEBUG;

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }
}
