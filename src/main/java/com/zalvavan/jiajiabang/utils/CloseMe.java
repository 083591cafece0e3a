package com.zalvavan.jiajiabang.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的 Activity, 退出或回到登录界面时一次关闭。
 */
public class CloseMe {

    private static final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized void add(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every activity registered so far. The list is emptied first, so an activity
     * registered after this call (such as the login screen just started) stays open.
     */
    public static void close() {
        List<Activity> list;
        synchronized (CloseMe.class) {
            list = new ArrayList<Activity>(activities);
            activities.clear();
        }
        for (Activity activity : list) {
            activity.finish();
        }
    }
}
