/*
 * Ends the signed-in session and returns to the login screen. exitApp wipes the image loader's
 * memory and disk caches, both preference stores, the user held by the application and the cache
 * files. It then stops the helper service and starts LoginActivity with an extra chosen by the
 * exit type. touristLogin only stops the service and starts LoginActivity with the regApp extra.
 * Both call CloseMe.close() after the login screen has been requested.
 */
package com.zalvavan.jiajiabang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.login.LoginActivity;

import java.io.IOException;

public class ExitAppUtil {

    /**
     * Exit types for exitApp. Only USER_CONFLICT and RESET_LOGIN add an extra, so SUCCESS_EXIT and
     * any other value open the login screen with no extra.
     */
    public static final int USER_CONFLICT = 0;
    public static final int SUCCESS_EXIT = 1;
    public static final int RESET_LOGIN = 2;
    public static final int REG_APP = 3;

    /**
     * 退出软件或注销或冲突时需要做的工作
     *
     * @param type 0:用户冲突
     *             1:成功退出
     *             2:重新登录
     */
    public static void exitApp(Context context, int type) {
        // 清除图片缓存
        SharedPreferences mSharedPreferences = context.getSharedPreferences("SharedPreferences",
                Context.MODE_PRIVATE);
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiscCache();

        // 清除本地SharedPreferences数据
        mSharedPreferences.edit().clear().commit();
        // Clears the app's default preference store as well as the named one above, and commit
        // writes each one synchronously. The next line casts context to CustomApplication, so
        // callers must pass the application object itself.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        ((CustomApplication) context).clearUser();
        // 清除缓存文件
        try {
            // An IOException here is only logged, so the logout still stops the service and
            // reaches the login screen.
            FileCache.clearCacheFile(context, 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 退出
        Intent server = new Intent("com.zalvavan.jiajiabang.XHelperService").setPackage(context.getPackageName());
        // The service is addressed by its action plus this app's package, which makes the intent
        // explicit enough for stopService.
        context.stopService(server);
        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a context that is not an activity needs a new task, and
        // exitApp is given the application object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (type) {
            case USER_CONFLICT:
                intent.putExtra("conflict", true);
                break;
            case RESET_LOGIN:
                intent.putExtra("restLogin", true);
                break;
        }
        context.startActivity(intent);

        CloseMe.close();
    }

    /**
     * 退出到游客登录界面
     *
     * @param context
     */
    public static void touristLogin(Activity context) {
        Intent server = new Intent("com.zalvavan.jiajiabang.XHelperService").setPackage(context.getPackageName());
        context.stopService(server);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("regApp", true);
        context.startActivity(intent);
        CloseMe.close();
    }

}
