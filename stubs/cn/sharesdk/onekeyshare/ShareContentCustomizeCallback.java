/*
 * Stand-in for ShareSDK OnekeyShare's ShareContentCustomizeCallback: lets the caller adjust the
 * share params for the chosen platform before they are sent.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
