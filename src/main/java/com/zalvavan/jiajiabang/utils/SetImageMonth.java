/*
 * Puts an image into an ImageView, using Constants.ON_LINE to choose between decoding a local file
 * and loading through AsyncImageLoader.
 */
package com.zalvavan.jiajiabang.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class SetImageMonth {

    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

    public void setImageViewPic(ImageView image, String url) {

        // When offline, url is treated as a local file path and is decoded synchronously on the
        // calling thread.
        if (Constants.ON_LINE == false) {
            Bitmap bitmap = BitmapFactory.decodeFile(url);
            Drawable resid = new BitmapDrawable(bitmap);
            image.setImageDrawable(resid);
        } else if (Constants.ON_LINE == true) {
            // Whatever loadDrawable returns at once is shown right away. The callback later sets
            // the drawable it delivers on the view handed back with it.
            Drawable cachedImage = asyncImageLoader.loadDrawable(url, image,
                    new ImageCallbackUtil() {

                        @Override
                        public void imageLoaded(Drawable imageDrawable,
                                                ImageView imageView, String imageUrl) {
                            imageView.setImageDrawable(imageDrawable);
                        }
                    });

            image.setImageDrawable(cachedImage);
        }
    }
}
