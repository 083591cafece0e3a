/*
 * Holds the share SDK's settings as string constants. There is one app key, and then for Sina
 * Weibo, QZone, QQ friends, WeChat friends and WeChat Moments an enable flag, a bypass-approval
 * flag and that platform's id, key or secret.
 */
package com.zalvavan.jiajiabang.utils;

/**
 * 分享SDK配置信息
 */
public class ShareConfig {

    /**
     * Every value, the flags included, is a String, so whatever reads these gets text rather than
     * booleans.
     */
    public static final String APPKEY = "YOUR_MOB_APPKEY";
    public static final String ENABLE_SINA_WEIBO = "true";
    // 是否强制绕过审核
    public static final String BYPASSAPPROVAL_SINA_WEIBO = "false";
    // 自定义分享回调的URL
    public static final String REDIRECTURL_SINA_WEIBO = "";
    // App Key和App Secret
    public static final String APPKEY_SINA_WEIBO = "YOUR_SINA_WEIBO_APPKEY";
    public static final String APPSECRET_SINA_WEIBO = "YOUR_SINA_WEIBO_APPSECRET";

    // 是否使用客户端分享
    public static final String SHAREBYAPPCLIENT_SINA_WEIBO = "true";

    public static final String ENABLE_QZONE = "true";
    public static final String BYPASSAPPROVAL_QZONE = "false";

    public static final String SHAREBYAPPCLIENT_QZONE = "true";

    /**
     * QZone and QQ friends carry the same key and id values.
     */
    public static final String APPKEY_QZONE = "YOUR_QQ_APPKEY";
    public static final String APPID_QZONE = "YOUR_QQ_APPID";

    public static final String ENABLE_QQFRIEND = "true";
    public static final String BYPASSAPPROVAL_QQFRIEND = "false";
    public static final String APPKEY_QQFRIEND = "YOUR_QQ_APPKEY";
    public static final String APPID_QQFRIEND = "YOUR_QQ_APPID";

    public static final String ENABLE_WXFRIEND = "true";
    public static final String BYPASSAPPROVAL_WXFRIEND = "false";
    /**
     * WeChat friends and WeChat Moments carry the same id and secret values.
     */
    public static final String APPID_WXFRIEND = "YOUR_WECHAT_APPID";
    public static final String APPSECRET_WXFRIEND = "YOUR_WECHAT_APPSECRET";

    public static final String ENABLE_CIRCLE_FRIEND = "true";
    public static final String BYPASSAPPROVAL_CIRCLE_FRIEND = "fasle";

    public static final String APPID_CIRCLE_FRIEND = "YOUR_WECHAT_APPID";
    public static final String APPSECRET_CIRCLE_FRIEND = "YOUR_WECHAT_APPSECRET";

}
