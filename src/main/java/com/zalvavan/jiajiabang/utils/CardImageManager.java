/*
 * Lets the user take or pick a photo, crops it to 3:2 and saves it as a JPEG in a temp file in the
 * external cache. showPopupWindow offers camera or gallery, and each first makes sure the temp
 * file exists through createFileOnSDCard before starting an activity for result. The host activity
 * must forward results to onActivityResult, which sends gallery and camera images to the cropper
 * and writes the cropped bitmap to the temp file. The activity must also implement
 * OnHeadImageManagerFinish, which is called once that file is written.
 */
package com.zalvavan.jiajiabang.utils;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardImageManager
{
    private ActionBarFragmentActivity mActivity;
    /**
     * Absolute path of mImageFile, set together with it in createImageFile; the cropped JPEG is
     * written here.
     */
    private String mImageFilePath;
    private File mImageFile;
    private Uri mImageFileUri;
    /**
     * Request codes passed to startActivityForResult below; they are public and non-final, so any
     * code can reassign them.
     */
    public static int Intent_Flag_From_Gallery = 110;
    public static int Intent_Flag_From_Camera = 111;
    public static int Intent_Flag_From_Crop = 112;

    /**
     * Must be implemented by the activity given to the constructor, because onActivityResult casts
     * it to this type after saving.
     */
    public interface OnHeadImageManagerFinish
    {
        void onHeadImgFinish();
    }

    private PopupWindow mPopupWindow;


    public CardImageManager(ActionBarFragmentActivity context)
    {
        this.mActivity = context;
    }

    /**
     * Branches on HeadImageManager's request codes. A gallery result carries the picked image URI
     * in data, while a camera result reuses the file the camera wrote to. Both then go to
     * cropping. A crop result must hold a bitmap under "data", otherwise nothing is saved and no
     * callback is made.
     */
    public void onActivityResult(int requestCode, Intent data)
    {
        if (requestCode == HeadImageManager.Intent_Flag_From_Gallery)
        {
            mImageFileUri = data.getData();
            startCropPicture();
        } else if (requestCode == HeadImageManager.Intent_Flag_From_Camera)
        {
            mImageFileUri = Uri.fromFile(mImageFile);
            startCropPicture();
        } else if (requestCode == HeadImageManager.Intent_Flag_From_Crop)
        {
            Bundle bundle = data.getExtras();

            if (bundle != null && bundle.getParcelable("data") != null)
            {
                Bitmap thePic = bundle.getParcelable("data");
                try
                {
                    // FileOutputStream truncates the existing temp file; quality 100 is the
                    // highest JPEG quality.
                    FileOutputStream out = new FileOutputStream(mImageFilePath);
                    thePic.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    // Throws ClassCastException if the activity does not implement the interface.
                    OnHeadImageManagerFinish headImageManagerFinish = ((OnHeadImageManagerFinish) this.mActivity);
                    headImageManagerFinish.onHeadImgFinish();
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    HeadImageManager.showStorageUnavailableDialog(mActivity);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    HeadImageManager.showStorageUnavailableDialog(mActivity);
                }
            }
        }
    }

    /**
     * Builds a new full-width popup at the bottom of the window on every call, replacing
     * mPopupWindow. Being focusable and outside-touchable with a background drawable lets a touch
     * outside the popup dismiss it.
     */
    public void showPopupWindow()
    {
        LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
        View mPopView = inflater.inflate(R.layout.head_img_popupwindow, null);
        mPopupWindow = new PopupWindow(mPopView, ActionBar.LayoutParams.MATCH_PARENT,
                                       ActionBar.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
        mPopupWindow.setBackgroundDrawable(new PaintDrawable());
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
        mPopupWindow.showAtLocation(this.mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        assert mPopView != null;
        mPopView.findViewById(R.id.take_pic).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startCameraCapture();
                mPopupWindow.dismiss();
            }
        });

        mPopView.findViewById(R.id.choose_pic).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startGalleryIntent();
                mPopupWindow.dismiss();
            }
        });
        mPopView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPopupWindow.dismiss();
            }
        });
    }

    private void startGalleryIntent()
    {
        // The picker starts only once the temp file exists, because the cropped result is later
        // written to its path.
        if (createFileOnSDCard())
        {
            Intent takeFromGalleryIntent = new Intent();
            takeFromGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            takeFromGalleryIntent.setType("image/*");
            this.mActivity.startActivityForResult(takeFromGalleryIntent, CardImageManager.Intent_Flag_From_Gallery);
        }
    }

    private void startCameraCapture()
    {
        if (createFileOnSDCard())
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera writes the full image into the temp file rather than returning it in the
            // result.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));

            this.mActivity.startActivityForResult(takePictureIntent, Intent_Flag_From_Camera);
        }
    }

    private void startCropPicture()
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(mImageFileUri, "image/*");
        intent.putExtra("crop", "true");
        // An aspect of 3:2 matches the 300 by 200 output. return-data asks the cropper to put the
        // bitmap in the result extras, which the crop branch of onActivityResult reads.
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        this.mActivity.startActivityForResult(intent, Intent_Flag_From_Crop);
    }

    /**
     * Creates the temp file once per instance and reuses it afterwards. On IOException it shows an
     * alert, returns false and leaves mImageFile null, so the next call tries again.
     */
    protected boolean createFileOnSDCard()
    {
        Boolean bCreated = true;
        if (mImageFile == null)
        {
            try
            {
                mImageFile = createImageFile();
                bCreated = true;
            } catch (IOException e)
            {

                View view1 = mActivity.getLayoutInflater().inflate(R.layout.alert_dialog_text, null);

                assert view1 != null;
                ((TextView) view1.findViewById(R.id.dialog_text)).setText("存储卡不可用，请检查您是否插好外部存储卡");
                new AlertDialog.Builder(mActivity).setView(view1).setPositiveButton("确定", null).show();
                bCreated = false;
            }
        }
        return bCreated;
    }

    private File createImageFile() throws IOException
    {
        // Create an image file name
        String imageFileName = "IMG_community";
        // If this returns null, File.createTempFile falls back to the system temporary directory.
        File storageDir = mActivity.getExternalCacheDir();
        // Produces a new unique name that starts with the prefix and ends in .jpg.
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mImageFilePath = image.getAbsolutePath();
        return image;
    }

    public File getmImageFile()
    {
        return mImageFile;
    }
}
