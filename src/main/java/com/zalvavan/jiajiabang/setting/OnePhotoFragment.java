/*
 * Shows one image in a GestureImageView, loaded through Universal Image Loader from the arguments
 * bundle. When b_clickable is set, the page has a white background and a fixed scale of 1, and
 * tapping opens OnePhotoActivity with record_id and position. In that mode the hd view is shown or
 * hidden by b_hd. Otherwise the background is black, zoom runs from 0.75 to 5, and tapping
 * finishes the host activity. A progress bar is visible while the image loads and is hidden when
 * loading completes or fails.
 */
package com.zalvavan.jiajiabang.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.polites.android.GestureImageView;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.OnePhotoActivity;

/**
 * 描述：单张图片的Fragment页
 */
public class OnePhotoFragment extends Fragment {
    GestureImageView image;
    String imgUrl;
    ProgressBar progressBar;
    /**
     * Both default to 0 when absent, and are kept as fields so the click listeners can put them
     * into the intent.
     */
    int record_id,position;
    int exactHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_photo_detail, container, false);
        assert view != null;
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        image = (GestureImageView) view.findViewById(R.id.image);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        imgUrl = getArguments().getString("img_url");
        record_id= getArguments().getInt("record_id", 0);
        position= getArguments().getInt("position", 0);
        boolean bClickable = getArguments().getBoolean("b_clickable", false);
        if (bClickable) {
            root.setBackgroundColor(Color.rgb(255, 255, 255));
            // The same intent is started from a click on either the root view or the image.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OnePhotoActivity.class);
                    intent.putExtra("record_id", record_id);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });
            // Setting max and min to the same value fixes the scale at 1.
            image.setMaxScale(1f);
            image.setMinScale(1f);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OnePhotoActivity.class);
                    intent.putExtra("record_id", record_id);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });
            boolean bHasHD = getArguments().getBoolean("b_hd", false);
            if (bHasHD) {
                view.findViewById(R.id.hd).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.hd).setVisibility(View.GONE);
            }
        } else {
            // Zoom is allowed from 0.75 times to 5 times.
            image.setMaxScale(5f);
            image.setMinScale(0.75f);
            root.setBackgroundColor(Color.rgb(0, 0, 0));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        }
        // With a null or empty URL nothing is loaded, and the progress bar keeps its layout
        // visibility.
        if (!TextUtils.isEmpty(imgUrl)) {
            assert imgUrl != null;
            // Removes every occurrence of "400_": for example "a/400_b.jpg" becomes "a/b.jpg".
            String newImgUrl = imgUrl.replace("400_", "");
            progressBar.setVisibility(View.VISIBLE);
            // Caches in memory and on disc. RGB_565 uses 2 bytes per pixel instead of 4, and drops
            // alpha.
            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoader.getInstance().displayImage(newImgUrl, image, imageOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // Hidden here and in onLoadingFailed, so the spinner stops either way.
                            progressBar.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
        return view;
    }

}
