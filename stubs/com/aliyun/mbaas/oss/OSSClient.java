/*
 * Stand-in for the Aliyun OSS Android SDK 1.x ("mbaas" OSS): keeps the global settings that
 * CustomApplication sets and uploads a file with one signed HTTP PUT. With the system property
 * "jiajiabang.server" set (the backend stand-in, e.g. http://127.0.0.1:8080) the PUT goes to
 * <server>/oss/<objectKey>, else to http://<hostId>/<objectKey>.
 */
package com.aliyun.mbaas.oss;

import android.content.Context;

import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OSSClient {

    private static TokenGenerator tokenGenerator;
    private static String hostId;
    private static AccessControlList acl;
    private static Context applicationContext;

    public static void setGlobalDefaultTokenGenerator(TokenGenerator generator) {
        tokenGenerator = generator;
    }

    public static void setGlobalDefaultHostId(String id) {
        hostId = id;
    }

    public static void setGlobalDefaultACL(AccessControlList accessControlList) {
        acl = accessControlList;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * Uploads the file under objectKey and returns when the server has answered 2xx. It blocks,
     * so callers run it off the main thread.
     */
    public static void putObject(String objectKey, String localFilePath) throws OSSException {
        File file = new File(localFilePath);
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // No bucket in this app: the signed resource is the object key alone.
        String authorization = tokenGenerator.generateToken("PUT", "", contentType, date, "", "/" + objectKey);

        String server = System.getProperty("jiajiabang.server");
        String address = server != null ? server + "/oss/" + objectKey : "http://" + hostId + "/" + objectKey;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Authorization", authorization);
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
            } finally {
                in.close();
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code < 200 || code >= 300) {
                throw new OSSException("PUT " + objectKey + " answered HTTP " + code, null);
            }
        } catch (IOException e) {
            throw new OSSException("PUT " + objectKey + " failed: " + e.getMessage(), e);
        }
    }
}
