/*
 * Stand-in for ShareSDK's Platform: one social platform (WeChat, Moments, Weibo). Nothing is sent
 * anywhere; share() reports a completed share (ACTION_SHARE) to the listener at once.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_GETTING_FRIEND_LIST = 2;
    public static final int ACTION_FOLLOWING_USER = 3;
    public static final int ACTION_SENDING_DIRECT_MESSAGE = 4;
    public static final int ACTION_TIMELINE = 5;
    public static final int ACTION_USER_INFOR = 6;
    public static final int ACTION_SHARE = 7;

    public static final int SHARE_WEBPAGE = 4;

    private PlatformActionListener listener;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /** What to share. The stand-in sends nothing, so the values are not kept. */
    public static class ShareParams {

        public void setShareType(int shareType) {
        }

        public void setTitle(String title) {
        }

        public void setText(String text) {
        }

        public void setImageData(Bitmap imageData) {
        }

        public void setImageUrl(String imageUrl) {
        }

        public void setImagePath(String imagePath) {
        }

        public void setUrl(String url) {
        }
    }
}
