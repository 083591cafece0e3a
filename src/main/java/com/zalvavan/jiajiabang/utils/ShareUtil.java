/*
 * Opens the one-key share panel for a titled link, and builds a WeChat web-authorization URL that
 * wraps a link. showShareUI fills in the title, text, image and links, hides Sina Weibo and can
 * add an SMS entry that opens InviteContactsActivity. It also installs a per-platform callback
 * before showing the panel. The callback rewrites the Weibo text to the title plus the link, and
 * for WeChat and Moments it passes the link through changeWeixinCodeUrl.
 */
package com.zalvavan.jiajiabang.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.invite.InviteContactsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareUtil {
    public static void showShareUI(final Context context, final String shareTitle, final String ShareLink,
                                   String shareImg, String shareContent, int isShare) {
        // The SDK is initialised on every call, before the share object is built.
        ShareSDK.initSDK(context);
        final OnekeyShare oks = new OnekeyShare();
        // 关闭SSO授权
        oks.disableSSOWhenAuthorize();
        // 分享时Notification的图标和文字
        oks.setNotification(R.drawable.ic_launcher, "家家帮社群生活");
        // title标题
        oks.setTitle(shareTitle);
        // titleUrl是标题的跳转链接
        oks.setTitleUrl(ShareLink);
        // text是分享文本
        oks.setText(shareContent);
        // imageUrl是图片的网络路径
        oks.setImageUrl(shareImg);
        // url是分享链接
        oks.setUrl(ShareLink);
        // site是分享此内容的网站名称
        oks.setSite("家家帮社群生活");
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(ShareLink);

        // 隐藏新浪微博
        oks.addHiddenPlatform("SinaWeibo");
        // 添加自定义名称，点击后发生的事件
        if (isShare == 2) {
            // Only when isShare is 2 does the panel get an SMS entry, which uses the same logo for
            // both of its states. Tapping it opens InviteContactsActivity with the shareFriend
            // extra instead of sharing.
            oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.logo_shortmessage), BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.logo_shortmessage), "短信",
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // 点击后打开邀请联系人界面
                            Intent intent = new Intent(context, InviteContactsActivity.class);
                            intent.putExtra("shareFriend", "shareFriend");
                            context.startActivity(intent);
                        }
                    });
        }

        // 根据分享平台的不同，重新设置特定的属性
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            // Runs for the chosen platform before sharing. For Weibo, a title of "A" gives the
            // text "A", two spaces, and then the link.
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if ("SinaWeibo".equals(platform.getName())) {
                    paramsToShare.setText(shareTitle + "  " + ShareLink);
                } else if ("Wechat".equals(platform.getName())
                        || "WechatMoments".equals(platform.getName())) {

                    // For WeChat and Moments, the link is wrapped in the authorization URL built
                    // below.
                    oks.setUrl(changeWeixinCodeUrl(ShareLink));
                }
            }
        });

        // 启动分享GUI
        oks.show(context);
    }

    /**
     * 构造微信网页授权的URL，授权后跳转到url
     */
    public static String changeWeixinCodeUrl(String url) {
        // Builds the authorize URL from a fixed app id, the snsapi_base scope and a fixed state.
        // The target link goes in URL-encoded as redirect_uri, and the URL ends with
        // #wechat_redirect.
        String appid = "YOUR_WECHAT_OAUTH_APPID";
        String scope = "snsapi_base";
        String state = "1233";
        String redirect_uri = null;
        try {
            redirect_uri = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 构造网页授权的URL
        String codeUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + appid
                + "&redirect_uri=" + redirect_uri + "&response_type=code&scope=" + scope + "&state="
                + state + "#wechat_redirect";
        return codeUrl;
    }
}
