/*
 * Stand-in for ShareSDK's OnekeyShare share sheet. No sheet or notification is drawn: show()
 * shares at once to the platform set with setPlatform, or else to the first of WeChat, Moments and
 * Weibo that is not hidden. It builds the params, lets the customize callback adjust them, shares
 * through the stand-in platform and reports the outcome in a toast.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Only the title, text, image URL and URL reach the share params; the notification, title URL,
 * site, site URL, dialog-mode, SSO and custom-logo setters drop their arguments in this stub,
 * while OnekeyShare keeps them for its share sheet and platforms.
 */
public class OnekeyShare {

    private String title;
    private String text;
    private String imageUrl;
    private String url;
    private String platform;
    private final List<String> hiddenPlatforms = new ArrayList<String>();
    private ShareContentCustomizeCallback customizeCallback;

    public void setNotification(int icon, String title) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDialogMode() {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void show(final Context context) {
        String name = platform;
        if (name == null) {
            for (String each : new String[] { Wechat.NAME, WechatMoments.NAME, SinaWeibo.NAME }) {
                if (!hiddenPlatforms.contains(each)) {
                    name = each;
                    break;
                }
            }
        }
        Platform target = ShareSDK.getPlatform(context, name);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setImageUrl(imageUrl);
        params.setUrl(url);
        if (customizeCallback != null) {
            customizeCallback.onShare(target, params);
        }
        target.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                Toast.makeText(context, "取消分享", Toast.LENGTH_SHORT).show();
            }
        });
        target.share(params);
    }
}
