/*
 * Downloads one URL synchronously into the app's external files directory and returns the saved
 * path. Every failure returns null, and an exception also deletes any partly written file.
 */
package com.zalvavan.jiajiabang.messages;
import com.zalvavan.jiajiabang.utils.Constants;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载语音、视频文件 (阻塞, 需在后台线程调用)。
 */
public class HttpGet {

    /**
     * 下载到 getExternalFilesDir(null)/<当前毫秒>.<ext>
     *
     * @return 文件路径, 失败返回 null
     */
    public static String get(String url, String ext, Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and no download is
        // attempted then.
        if (dir == null) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + "." + ext);
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(Constants.server(url)).openConnection();
            // A non-200 status returns before the file is opened, so no empty file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Closing inside the try lets a failed flush reach the catch and delete the file;
            // setting out to null then keeps the finally block from closing it twice.
            out.close();
            out = null;
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                // Runs on every path, including the early non-200 return.
                connection.disconnect();
            }
        }
    }
}
