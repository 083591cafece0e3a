/*
 * Callback that delivers a loaded drawable together with the view and URL it was requested for.
 * SetImageMonth passes one to AsyncImageLoader.
 */
package com.zalvavan.jiajiabang.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageCallbackUtil {

    public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl);
}
