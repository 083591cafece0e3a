/*
 * Static helpers with no shared state. They cover time formatting that accepts seconds or
 * milliseconds, money formatting, display and network queries, a folder-name helper, character
 * checks on input and a Chinese ID number check. Every date pattern uses Locale.CHINA with the
 * device's default time zone.
 */
package com.zalvavan.jiajiabang.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 时间、金额、屏幕、网络等零散的工具方法。
 */
public class Utils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * The album APIs give seconds, the others milliseconds. A value below 10^11 (a date in
     * 1973 as milliseconds) is taken as seconds.
     */
    private static long toMillis(long time) {
        // 1500000000 is below the threshold, so it becomes 1500000000000 milliseconds; a value
        // already in milliseconds passes unchanged.
        return time < 100000000000L ? time * 1000 : time;
    }

    /**
     * 时间: yyyy-MM-dd HH:mm
     */
    public static String getStandardDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(toMillis(time)));
    }

    /**
     * 距现在的时间: 刚刚、x分钟前、x小时前、x天前, 30 天以上显示日期。
     */
    public static String getDistanceDate(long time) {
        // A post 90 minutes old gives 5400000 ms. That is under DAY, so 5400000 / HOUR = 1 and the
        // text is 1小时前. A time in the future gives a negative distance and reads as 刚刚.
        long distance = System.currentTimeMillis() - toMillis(time);
        if (distance < MINUTE) {
            return "刚刚";
        } else if (distance < HOUR) {
            return distance / MINUTE + "分钟前";
        } else if (distance < DAY) {
            return distance / HOUR + "小时前";
        } else if (distance < 30 * DAY) {
            return distance / DAY + "天前";
        }
        // At 30 days or more, the plain date replaces the relative text.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(toMillis(time)));
    }

    /**
     * 接口返回的 {"time":毫秒} 转成 yyyy-MM-dd HH:mm:ss
     */
    public static String jsonTimeToString(long time) {
        // Unlike getStandardDate, this does no seconds conversion, so the value must already be in
        // milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    /**
     * 接口返回的 {"time":毫秒} 转成 Date
     */
    public static Date jsonTimeToDate(long time) {
        return new Date(time);
    }

    /**
     * 金额保留两位小数, 如 "12.5" 显示为 "12.50"。
     */
    public static String formatFloat(String value) {
        // Rounds half to even, which is DecimalFormat's default; a null or non-numeric string
        // throws.
        return new DecimalFormat("0.00").format(Double.parseDouble(value));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 文件所在文件夹的名字, 如 /sdcard/DCIM/Camera/a.jpg 得到 Camera。
     */
    public static String getDir(String filePath) {
        int end = filePath.lastIndexOf("/");
        if (end < 0) {
            // A bare file name has no folder; for "/a.jpg" the folder part is empty, and so is the
            // result.
            return "";
        }
        String dir = filePath.substring(0, end);
        return dir.substring(dir.lastIndexOf("/") + 1);
    }

    /**
     * 服务是否在运行, className 为服务的完整类名。
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the search cannot miss one.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按网络决定图片的缩放比例: WiFi 为 1.0 (原图), 手机网络为 0.5, 没有网络为 0。
     */
    public static float checkNetworkState2ScaleNumber(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing network, or one not yet connected, counts as offline.
        if (info == null || !info.isConnected()) {
            return 0F;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1.0F;
        }
        // Any connected type other than WiFi gets 0.5, not only mobile data.
        return 0.5F;
    }

    /**
     * 文本中不能有 < > ' " \ & % 这些特殊字符。
     */
    public static boolean checkZhifubao(String str) {
        // find() rejects the text if any one of the listed characters appears anywhere; an empty
        // string passes.
        return !Pattern.compile("[<>'\"\\\\&%]").matcher(str).find();
    }

    /**
     * Weights for the first 17 digits and the check characters indexed by the weighted sum mod 11;
     * only IDCardValidate uses them.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * 身份证号: 15 位数字, 或 17 位数字加校验位 (0-9 或 X); 出生日期必须是有效日期,
     * 18 位的校验位必须正确。
     */
    public static boolean IDCardValidate(String id) {
        String birthday;
        if (id.matches("\\d{15}")) {
            // A 15-digit number holds a two-digit year and the month and day at positions 7 to 12,
            // and prefixing 19 makes yyyyMMdd.
            birthday = "19" + id.substring(6, 12);
        } else if (id.matches("\\d{17}[0-9Xx]")) {
            birthday = id.substring(6, 14);
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                // The regex has already made these 17 characters digits, so subtracting '0' gives
                // their values.
                sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
            }
            // A lower-case x is accepted, because the last character is upper-cased before the
            // comparison.
            if (ID_CHECK_CODES.charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
                return false;
            }
        } else {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Strict parsing rejects dates such as month 13 or February 30 instead of rolling them
        // over.
        format.setLenient(false);
        try {
            Date date = format.parse(birthday);
            // A birth date later than the current moment fails, while today's date passes.
            return !date.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
