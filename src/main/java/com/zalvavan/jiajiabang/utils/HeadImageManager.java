/*
 * Lets the user pick a head image from the camera or the gallery, crops it to a square and saves
 * it as a JPEG in a temp file. showPopupWindow offers the two sources, and each one first makes
 * the temp file once and then launches an activity for result. The host must forward every
 * result's request code and intent to onActivityResult. That method chains gallery and camera
 * results into the crop activity, writes the cropped bitmap to mImageFilePath and then notifies
 * the host through OnHeadImageManagerFinish. onSaveInstanceState and restore carry the temp file
 * path across recreation of the host.
 */
package com.zalvavan.jiajiabang.utils;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像处理，拍照和选取头像
 */
public class HeadImageManager {

    /**
     * Request codes that onActivityResult tells apart. The host must pass them back unchanged.
     */
    public static int Intent_Flag_From_Gallery = 110;
    public static int Intent_Flag_From_Camera = 111;
    public static int Intent_Flag_From_Crop = 112;

    /**
     * Created once by createFileOnSDCard and reused for every later pick, so each new photo or
     * crop overwrites the same file.
     */
    private File mImageFile;
    /**
     * Source image for the crop: either the gallery's returned Uri, or a file Uri of mImageFile
     * after the camera has written to it.
     */
    private Uri mImageFileUri;
    private String mImageFilePath;
    private PopupWindow mPopupWindow;
    private ActionBarFragmentActivity mActivity;

    public HeadImageManager(ActionBarFragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * The result code is not checked, so the host should forward only successful results, and
     * gallery and crop results need a non-null intent. The host activity must implement
     * OnHeadImageManagerFinish, because it is cast to that type once the file is written.
     */
    public void onActivityResult(int requestCode, Intent intent) {
        if (requestCode == Intent_Flag_From_Gallery) {
            mImageFileUri = intent.getData();

            startCropPicture();
        } else if (requestCode == Intent_Flag_From_Camera) {

            // The camera result carries no image data here, because the camera wrote the photo
            // into mImageFile through EXTRA_OUTPUT.
            mImageFileUri = Uri.fromFile(mImageFile);

            startCropPicture();
        } else if (requestCode == Intent_Flag_From_Crop) {
            Bundle extras = intent.getExtras();
            // The crop was started with return-data, so the cropped bitmap comes back in the
            // extras under "data". If there is no bitmap, nothing is saved and the host is not
            // notified.
            if (extras != null && extras.getParcelable("data") != null) {
                Bitmap thePic = extras.getParcelable("data");
                try {
                    FileOutputStream out = new FileOutputStream(mImageFilePath);
                    // Quality 100 keeps the 150 by 150 crop at full JPEG quality, and any earlier
                    // content of the file at mImageFilePath is overwritten.
                    thePic.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    OnHeadImageManagerFinish headImageManagerFinish = (OnHeadImageManagerFinish) mActivity;
                    headImageManagerFinish.onHeadImgFinish();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A failed write shows the storage dialog instead of notifying the host.
                    showStorageUnavailableDialog(mActivity);
                } catch (IOException e) {
                    e.printStackTrace();
                    showStorageUnavailableDialog(mActivity);
                }
            }
        }
    }

    public void showPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.head_img_popupwindow, null);
        // The popup is full width and as tall as its content, and it is shown at the bottom of the
        // decor view. Being focusable and outside-touchable with a background drawable lets a tap
        // outside dismiss it.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
        mPopupWindow.setBackgroundDrawable(new PaintDrawable());
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        assert view != null;
        // Both source buttons close the popup right after trying to launch. If the temp file
        // cannot be made, nothing is launched but the popup still closes.
        view.findViewById(R.id.take_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCameraCapture();
                mPopupWindow.dismiss();
            }
        });
        view.findViewById(R.id.choose_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGalleryIntent();
                mPopupWindow.dismiss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                mPopupWindow.dismiss();
            }
        });
    }

    private void startGalleryIntent() {
        if (createFileOnSDCard()) {
            Intent galleryIntent = new Intent();
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            mActivity.startActivityForResult(galleryIntent, Intent_Flag_From_Gallery);
        }
    }

    private void startCameraCapture() {
        if (createFileOnSDCard()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera saves its full photo straight into the temp file, which onActivityResult
            // then hands to the crop.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
            mActivity.startActivityForResult(takePictureIntent, Intent_Flag_From_Camera);
        }
    }

    private void startCropPicture() {
        // Asks for the CROP action by name with a 1:1 frame, scaled to 150 by 150 pixels and
        // returned inline as data rather than written to a Uri.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(mImageFileUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1); // 裁剪框比例
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 150); // 输出图片大小
        cropIntent.putExtra("outputY", 150);
        cropIntent.putExtra("scale", true);// 设置是否保持比例
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("noFaceDetection", true);
        mActivity.startActivityForResult(cropIntent, Intent_Flag_From_Crop);
    }

    /**
     * Returns true when the temp file already exists or was just made. On IOException it shows the
     * storage dialog and returns false, so callers launch nothing.
     */
    protected boolean createFileOnSDCard() {
        Boolean bCreated = false;
        if (mImageFile == null) {
            try {
                mImageFile = createImageFile();
                bCreated = true;
            } catch (IOException e) {
                View view = mActivity.getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
                assert view != null;
                TextView textView = (TextView) view.findViewById(R.id.dialog_text);
                textView.setText("存储卡不可用，请检查您是否插好外部存储卡");
                new AlertDialog.Builder(mActivity).setView(view).setPositiveButton("确定", null).show();
            }
        } else {
            // 文件已存在
            bCreated = true;
        }
        return bCreated;
    }

    public static void showStorageUnavailableDialog(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
        assert view != null;
        TextView textView = (TextView) view.findViewById(R.id.dialog_text);
        textView.setText("存储卡不可用，请检查您是否插好外部存储卡");
        new AlertDialog.Builder(activity).setView(view).setPositiveButton("确定", null).show();
    }

    private File createImageFile() throws IOException {
        String imageFileName = "IMG_community";
        // createTempFile puts a unique number between the prefix and .jpg in the app's external
        // cache directory. The absolute path is kept so the crop result can be written to it.
        File imageFile = File.createTempFile(imageFileName, ".jpg", mActivity.getExternalCacheDir());
        mImageFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * The host calls this from its onSaveInstanceState, so that a result that comes after the host
     * was recreated (while the camera, gallery or crop was open) still finds the temp file.
     */
    public void onSaveInstanceState(Bundle outState) {
        // The saved path is null when no file has been made yet, which makes restore return null.
        outState.putString("pendingHeadImageFile", mImageFilePath);
    }

    /**
     * The manager that onSaveInstanceState kept, with its temp file, or null when none was kept.
     */
    public static HeadImageManager restore(ActionBarFragmentActivity activity, Bundle savedInstanceState) {
        if (savedInstanceState == null || savedInstanceState.getString("pendingHeadImageFile") == null) {
            return null;
        }
        HeadImageManager manager = new HeadImageManager(activity);
        // Only the path is kept. mImageFile is rebuilt from it so a camera result can still form
        // its Uri, while mImageFileUri and the popup start out empty.
        manager.mImageFilePath = savedInstanceState.getString("pendingHeadImageFile");
        manager.mImageFile = new File(manager.mImageFilePath);
        return manager;
    }

    /**
     * Returns the temp file that holds the head image, or null before any pick.
     */
    public File getmImageFile() {
        return mImageFile;
    }

    /**
     * Callback the host activity must implement. It is called once for each crop whose JPEG was
     * written without error.
     */
    public interface OnHeadImageManagerFinish {

        public void onHeadImgFinish();
    }
}
