/*
 * Asks the server for the newest release. When its versionCode is higher than the installed one,
 * it shows a dialog that opens the download link. One shared instance is created on first use and
 * reused after that. The "already up to date" and failure messages appear only when the user
 * started the check; automatic checks stay silent unless an update exists.
 */
package com.zalvavan.jiajiabang.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientConfig;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.views.CustomDialog;

import org.json.JSONObject;

/**
 * 检查新版本: 向服务器要最新版本, 比当前 versionCode 新时提示下载。
 */
public class UpdateVersionManger {

    private static UpdateVersionManger manager;

    /**
     * Created on the first call and reused after that; no state is kept besides the instance
     * itself.
     */
    public static UpdateVersionManger getUpdateVersionManager() {
        if (manager == null) {
            manager = new UpdateVersionManger();
        }
        return manager;
    }

    /**
     * @param userInitiated 用户自己点的检查: 已是最新版本或检查失败时也提示
     */
    public void checkVersion(final Activity activity, final boolean userInitiated) {
        // The activity passed in is held by the callbacks and used for the toasts and the dialog
        // when the reply arrives.
        HttpClientManager.postRequest(activity, HttpClientConfig.HTTP_CLICENT_URL_V_6.CHECK_NEW_VERSION,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // data[0]: versionCode, versionName, downloadUrl
                            JSONObject latest = new JSONObject(response).getJSONArray("data").getJSONObject(0);
                            PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            // optInt gives 0 for a missing versionCode, so a malformed entry never
                            // offers an update.
                            if (latest.optInt("versionCode") > current.versionCode) {
                                showDownload(activity, latest.optString("versionName"), latest.optString("downloadUrl"));
                            } else if (userInitiated) {
                                Toast.makeText(activity, "已是最新版本", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Parse errors and a missing package entry go to the same path as a
                            // network failure, so they show a toast only for user-started checks.
                            onFailure(e, response);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        if (userInitiated) {
                            Toast.makeText(activity, "检查更新失败,请稍后再试!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    // 提示下载, 确定后交给浏览器下载安装包
    private void showDownload(final Activity activity, String versionName, final String downloadUrl) {
        CustomDialog dialog = new CustomDialog(activity, "发现新版本",
                "最新版本 " + versionName + ", 是否下载更新?", "下载", "取消");
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Constants.server turns the URL into an address, which is handed to whichever app
                // handles viewing it; this class downloads nothing itself.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.server(downloadUrl))));
            }
        });
        dialog.show();
        // Stretches the dialog window to the full screen width once it is showing.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
