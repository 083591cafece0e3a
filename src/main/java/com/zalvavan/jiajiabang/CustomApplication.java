/*
 * Application-wide state and setup. At start it installs a persistent cookie store for HTTP,
 * restores the cached user and configures the image loader and OSS storage. The public user field
 * is the shared session. cacheUser, clearUser and invalidUser keep it in step with the file cache
 * and shared preferences. invalidUser ends the session by clearing caches and stored data, opening
 * the login screen and closing tracked activities. startHomeActivity starts the messaging service
 * and then opens the home screen.
 */
package com.zalvavan.jiajiabang;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.AccessControlList;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.util.OSSToolKit;
import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.FileCache;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CustomApplication extends Application {
    /**
     * The two keys sign every OSS request token in intOSS.
     */
    static final String accessKey = "YOUR_OSS_ACCESS_KEY";
    static final String screctKey = "YOUR_OSS_SECRET_KEY";

    /**
     * The current user, shared by all screens. It is null when no user is cached or after
     * clearUser.
     */
    public UserEntity user;

    public String Latitude;
    public String Longitude;

    public int gid;

    public boolean bAllMsgRequest;
    public boolean bNewMsgRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before any other setup so that HTTP requests keep their cookies across
        // launches.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this); // 定义cookie存放
        HttpClientManager.setPersistentCookieStore(myCookieStore);

        // The restored user is normalized by coverUser right away, whatever form its uid was saved
        // in.
        user = (UserEntity) FileCache.load(getApplicationContext(), Constants.CACHE_FOLDER_USER, "user");
        coverUser();
        this.initImageLoader(this);
        intOSS(this);
    }

    // 注册阿里云存储
    public void intOSS(CustomApplication application) {
        // Every OSS request is signed by this one global generator.
        OSSClient.setGlobalDefaultTokenGenerator(new TokenGenerator() {

            @Override
            public String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource) {
                // The string to sign puts method, md5, type and date each on its own line.
                // ossHeaders is joined to resource with no separator.
                String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + resource;
                return OSSToolKit.generateToken(accessKey, screctKey, content);
            }
        });
        // 设置区域
        OSSClient.setGlobalDefaultHostId("oss-cn-hangzhou.aliyuncs.com");
        // New objects default to private access.
        OSSClient.setGlobalDefaultACL(AccessControlList.PRIVATE);
        // 设置全局的上下文
        OSSClient.setApplicationContext(getApplicationContext());
    }

    /**
     * The file cache is written before coverUser runs, so the stored uid may be in its raw form.
     * coverUser on the next load normalizes it.
     */
    public void cacheUser(UserEntity user) {
        this.user = user;
        FileCache.save(getApplicationContext(), user, Constants.CACHE_FOLDER_USER, "user");// 可以使用对象文件缓存存储

        // The token is also kept under the key userToken in the SharedPreferences file named
        // SharedPreferences.
        getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit().putString("userToken", user.token).commit();

        coverUser();
    }

    /**
     * Rewrites a numeric uid in canonical form, for example "007" becomes "7". A non-numeric uid,
     * or one outside the int range, throws NumberFormatException.
     */
    public void coverUser() {
        if (user != null) {
            if (user.uid != null)
                user.uid = Integer.valueOf(user.uid).toString();
        }
    }

    /**
     * Saving null to the file cache means the next onCreate restores no user.
     */
    public void clearUser() {
        user = null;
        FileCache.save(getApplicationContext(), null, Constants.CACHE_FOLDER_USER, "user");
    }

    /**
     * If clearing the file cache fails, the error is printed and the remaining steps still run.
     */
    public void invalidUser(Context context) {
        ImageLoader.getInstance().clearMemoryCache();// 内存
        ImageLoader.getInstance().clearDiscCache();// 删除文件缓存，磁盘
        try {
            FileCache.clearCacheFile(getApplicationContext(), 3);
        } catch (IOException e) {
            e.printStackTrace();
        }// 清理
        // Clears every entry in that preferences file, the stored token included.
        getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();

        clearUser();
        // The invalid_user extra is set to true, and the login activity is started before
        // CloseMe.close() runs.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("invalid_user", true);
        context.startActivity(intent);
        CloseMe.close();

    }

    /**
     * Caches images in memory and on disk, decodes them as RGB_565 and loads the newest requests
     * first.
     */
    private void initImageLoader(Context context) {
        int memoryCacheSize;
        // The memory cache is one sixteenth of the app's memory class, rounded down with integer
        // division: 64 MB gives 4 MiB and 24 MB gives 1 MiB. Before SDK 5 it is fixed at 2 MiB.
        if (Build.VERSION.SDK_INT >= 5)
            memoryCacheSize = (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()) / 16 * 1024 * 1024;
        else
            memoryCacheSize = 2 * 1024 * 1024;

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)// 线程优先级
                .memoryCacheSize(memoryCacheSize).// 最大缓存大小
                denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(options).tasksProcessingOrder(QueueProcessingType.LIFO).// 后进先出
                imageDownloader(new BaseImageDownloader(context) {
                    @Override
                    protected HttpURLConnection createConnection(String url) throws IOException {
                        // Each image URL passes through Constants.server before the connection is
                        // opened.
                        return super.createConnection(Constants.server(url));
                    }
                }).build();
        // Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);
    }

    /**
     * Works on the Application of the given activity.
     */
    public void startHomeActivity(Activity context) {
        CustomApplication app = ((CustomApplication) context.getApplication());
        // With no cached user, an empty user with uid "" is put in place so that later screens
        // find a non-null user.
        if (app.user == null) {
            app.user = new UserEntity();
            app.user.uid = "";
        }

        // setPackage limits the action to this app, which makes the service intent explicit.
        Intent xmppIntent = new Intent(XHelperService.SERVICE_ACTION).setPackage(getPackageName());
        startService(xmppIntent);

        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

}
