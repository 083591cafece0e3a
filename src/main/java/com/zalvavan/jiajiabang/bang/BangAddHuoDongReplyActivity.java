/*
 * Lets the user write a review of an activity, attach photos taken with the camera or picked from
 * the app's album screen, and post it. Each photo is a Pic holding a full-size source file and a
 * smaller JPEG that setPic writes next to it in the external cache. Both are shown in a grid whose
 * last cell opens a camera or album picker. Publishing uploads every small JPEG through OssUtils.
 * When the callback for the last list index fires, the joined file names go to the Handler, which
 * posts the review and closes the screen on result code 202.
 */
package com.zalvavan.jiajiabang.bang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.SystemAlbumsListActivity;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.models.Pic;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 发布活动评价
 */
public class BangAddHuoDongReplyActivity extends ActionBarFragmentActivity {
	/**
	 * Limit used only by the title counter label; the title frame itself is hidden in initView.
	 */
	public static final int TITLE_SIZE = 20;
	// 标题
    private EditText title;
    
	// 内容
	private EditText content;
	// 提示
	private TextView titleSize;
	// 图片adapter
	private GridViewAdapter picAdapter;
	// 图片gridview
	private NoScrollGridView gridView;
    // 图片列表
	private ArrayList<Pic> picList = new ArrayList<Pic>();
	// 图片文件路径列表
	private ArrayList<String> picFileList = new ArrayList<String>();
	// 当前图片
	private Pic pic;
	/**
	 * Prefixes for the temporary file names made in startCameraCapture and the gallery branch of
	 * onActivityResult; the current time in milliseconds is appended to each.
	 */
	private String imageName;
	private String hdImageName;
	// 发布的内容
	private String contentStr;
	// 图片数串
	private String images;
	// 活动ID
	private String activityId = "1";
	/**
	 * Stays null when no user is logged in, and is then sent as is in saveData.
	 */
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pending camera Pic is rebuilt from the saved paths before the views exist, because
		// onActivityResult needs pic.hdImageFile if the activity was recreated while the camera
		// app was open.
		setContentView(R.layout.bang_add_hudong_layout,4);
		Intent intent = getIntent();
		// Replaces the "1" default; it becomes null if the caller sent no "activityId" extra.
		activityId = intent.getStringExtra("activityId");
		CustomApplication customApplication = (CustomApplication) getApplication();
		if (customApplication.user!=null) {
			this.userId = customApplication.user.uid;
		}
		// 拍照期间界面被重建时恢复当前拍照的图片
		if (savedInstanceState != null && savedInstanceState.getString("picImageFile") != null) {
			pic = new Pic();
			pic.imageFile = new File(savedInstanceState.getString("picImageFile"));
			pic.hdImageFile = new File(savedInstanceState.getString("picHdImageFile"));
		}
		initView();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a capture still in progress is saved; photos already in picList are not kept across
		// recreation.
		if (pic != null) {
			outState.putString("picImageFile", pic.imageFile.getAbsolutePath());
			outState.putString("picHdImageFile", pic.hdImageFile.getAbsolutePath());
		}
	}

	private void initView() {
		title =  (EditText) findViewById(R.id.bang_title);
		content = (EditText) findViewById(R.id.bang_content);
		gridView = (NoScrollGridView) findViewById(R.id.pic_layout);
		titleSize = (TextView) findViewById(R.id.title_size);
		// The tag and title areas of the shared layout are hidden, so a review consists only of
		// content text and photos.
		findViewById(R.id.tags).setVisibility(View.GONE);
		findViewById(R.id.title_frame).setVisibility(View.GONE);
		super.title.setText("发布评价");
		action.setVisibility(View.VISIBLE);
		action.setText("发布");
		picAdapter = new GridViewAdapter(this);
		gridView.setAdapter(picAdapter);
		action.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    uploadPic();
			}
		});
		
		title.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts the trimmed text; past 20 characters the label is not updated and keeps
				// its last value, for example "20/20".
				int size = s.toString().trim().length();
				if (size <= TITLE_SIZE) {
					titleSize.setText(size + "/" + TITLE_SIZE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 上传全部图片到服务器
	 */
	private void uploadPic() {
	    // Checks run in order: empty content text is reported first, then an empty photo list;
	    // nothing is uploaded unless both pass.
	    contentStr = content.getText().toString();
        if (TextUtils.isEmpty(contentStr)) {
            MessageDialog.show(this, "请输入发布内容");
        } else if (picList == null || picList.isEmpty()) {
            MessageDialog.show(this, "请增加照片");
        } else {
            showProgress(R.string.talk_loading);
            // A fresh buffer per publish attempt collects "name|index," entries from the upload
            // callbacks.
            imgurlBuffer = new StringBuffer();
    		// picFileList is rebuilt from picList on each attempt.
    		picFileList.clear();
    		for (Pic pic : picList) {
    			picFileList.add(pic.imageFile.toString());
    		}
    		for (int i = 0; i < picFileList.size(); i++) {
    			final String pathName = picFileList.get(i);
    			final int index = i;
    			// Uploads run one after another in call order (OssUtils has one upload thread).
    			// Each entry carries its list index after "|".
    			OssUtils.upload(pathName, Constants.ImageType.MESSAGE.toString(), new OssHandler() {
                    @Override
                    public void onSuccess(String filename) {
                        // With two photos the buffer grows to "a.jpg|0,b.jpg|1," and the substring
                        // below drops the final comma, giving "a.jpg|0,b.jpg|1".
                        imgurlBuffer.append(filename + "|" + index + ",");
                        // Completion is keyed on the callback of the last list index, not on a
                        // count of finished uploads.
                        if (index == picFileList.size() - 1) {
                            images = imgurlBuffer.substring(0, imgurlBuffer.length() - 1);
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
    		}
        }
	}

    /**
     * Built when the activity is constructed, so handleMessage runs on the activity's thread; the
     * upload callback only sends an empty message here, and the request is made from this thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) { // 消息处理
            saveData();
    		super.handleMessage(msg);
        };
    };
	

	private void saveData() {
		// Parameters are passed as a flat key/value array; images is the joined string from
		// uploadPic.
		HttpClientManager.postRequest(this, "publishActivityReply", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        // The progress shown in uploadPic is closed and the upload state reset
                        // whatever the result, so a failed post can be retried from the publish
                        // button.
                        closeProgress();
                        picFileList.clear();
                        imgurlBuffer = null;
                        switch (message.getResultCode()) {
                        // Only result code 202 counts as success and leaves the screen; any other
                        // code shows the server's message and keeps the form.
                        case 202:
                            finish();
                            break;
                        default:
                           MessageDialog.show(BangAddHuoDongReplyActivity.this, message.getResultMsg());
                            break;
                        }
                    }
                }, new String[]{"user_id", userId, "reply_content", contentStr, "images", images, "activity_id", activityId});
    }

    /**
     * Lays out one cell per picture plus one trailing "add" cell; it reads the activity's picList
     * directly, so notifyDataSetChanged must follow every change to that list.
     */
    public class GridViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Every branch adds one for the add cell, for example 0 pictures give 1 cell and 2
			// pictures give 3.
			int size = picList.size();
			if (size == 3) {
				size += 1;
			} else if (size == 0) {
				size += 1;
			} else {
				size += 1;
			}
			return size;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			PicViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.albums_detail_gridview_item, null);
				holder = new PicViewHolder();
				assert convertView != null;
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
				holder.deleteBtn = (ImageView) convertView.findViewById(R.id.deleteBtn);
				holder.root_layout = (RelativeLayout) convertView.findViewById(R.id.root_layout);
				convertView.setTag(holder);
			} else {
				holder = (PicViewHolder) convertView.getTag();
			}
			holder.name.setVisibility(View.GONE);
			holder.root_layout.setVisibility(View.VISIBLE);
			final int size = picList.size();
			// Position equal to picList.size() is the add cell; with no pictures that is position
			// 0.
			if ((i - size) == 0 || size == 0) {
				holder.deleteBtn.setVisibility(View.GONE);
				final Bitmap addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bb_fb_tjpic);
				holder.headImg.setImageBitmap(addBitmap);
				holder.root_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The picker popup is shown first, and the keyboard is then hidden so it
						// does not cover it.
						showPopupWindow();
						View v = getCurrentFocus();
						if (v != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				// With three pictures the add cell sits at index 3 and is hidden, so no more can
				// be added from the grid.
				if(i == 3){
					holder.root_layout.setVisibility(View.GONE);
				}
			} else {
				final Pic pic = picList.get(i);
				holder.deleteBtn.setVisibility(View.VISIBLE);
				final Bitmap bitmap = BitmapFactory.decodeFile(pic.imageFile.getAbsolutePath());
				holder.headImg.setImageBitmap(bitmap);
				// Tapping a picture cell removes that picture. The full-size file is deleted only
				// for camera captures, since a gallery Pic points at the user's own photo; the
				// small JPEG is always a cache file owned here and is deleted.
				holder.root_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (pic.hdImageFile != null) {
							if (!pic.bGallery) {
								pic.hdImageFile.delete();
								pic.hdImageFile = null;
							} else {
								pic.hdImageFile = null;
							}
						}
						if (pic.imageFile != null) {
							pic.imageFile.delete();
							pic.imageFile = null;
						}
						picList.remove(pic);
						picAdapter.notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}

		private class PicViewHolder {
			TextView name;
			ImageView headImg;
			ImageView deleteBtn;
			RelativeLayout root_layout;
		}
	}
    /**
     * Null outside a publish attempt; saveData clears it after the server answers.
     */
    private StringBuffer imgurlBuffer;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a cancelled or failed camera capture both temporary files made in startCameraCapture
		// are deleted and the pending Pic is dropped; a cancel on the HeadImageManager request
		// codes also closes the screen.
		if (resultCode != RESULT_OK) {
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
				if (pic.imageFile != null) {
					pic.imageFile.delete();
					pic.imageFile = null;
				}
				if (pic.hdImageFile != null) {
					pic.hdImageFile.delete();
					pic.hdImageFile = null;
				}
				pic = null;
			}
			if (requestCode == HeadImageManager.Intent_Flag_From_Gallery || requestCode == HeadImageManager.Intent_Flag_From_Camera) {
				finish();
			}
			return;
		}
		// The camera has written the full-size photo into pic.hdImageFile; the one-argument setPic
		// shrinks it into pic.imageFile and then adds pic to the list.
		if (requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
			setPic(pic.hdImageFile.getAbsolutePath());
		} else if (requestCode == HeadImageManager.Intent_Flag_From_Gallery || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery) {
			// The album screen returns the chosen file paths under "choose_albums_list"; each
			// becomes a new Pic whose full-size file is the chosen photo itself.
			ArrayList<String> selectedPhotosPathList = data.getStringArrayListExtra("choose_albums_list");
			assert selectedPhotosPathList != null;
			for (String aSelectedPhotosPathList : selectedPhotosPathList) {
				Pic pic = new Pic();
				pic.hdImageFile = new File(aSelectedPhotosPathList);
				long time = Calendar.getInstance().getTimeInMillis();
				try {
					pic.imageFile = File.createTempFile(imageName + time, ".jpg", getExternalCacheDir());
					setPic(aSelectedPhotosPathList, pic.imageFile.getAbsolutePath());
					pic.bGallery = true;
					picList.add(pic);
				} catch (IOException e) {
					Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			picAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Decodes the source at reduced size, rotates it upright from its EXIF tag and scales it to
	 * fit 768x1024 (1024x768 before a 90 or 270 degree turn), then writes it as JPEG to
	 * imageFilePath; write errors are only printed.
	 */
	private void setPic(String hdImageFilePath, String imageFilePath) {
		int targetW = 768;
		int targetH = 1024;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(hdImageFilePath, bmOptions);
		// Height and width are passed swapped, so the bounds are 1024 wide by 768 high. A
		// 3264x2448 photo gives round(2448/768)=3 and round(3264/1024)=3, so the sample size is 3,
		// which the decoder may round down to 2, giving 1632x1224.
		int scaleFactor = calculateInSampleSize(bmOptions, targetH, targetW);
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(hdImageFilePath, bmOptions);
		Matrix mix = new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(hdImageFilePath);
		mix.preRotate(orientation);
		// Continuing the example with no rotation, sx = min(768/1632, 1024/1224) ≈ 0.47, so the
		// saved image is about 768x576.
		float sx = Math.min((float) targetW / photoW, (float) targetH / photoH);
		// For a quarter turn the source width becomes the output height, so the targets are
		// swapped before taking the smaller ratio.
		if (orientation == 90 || orientation == 270) {
			sx = Math.min((float) targetH / photoW, (float) targetW / photoH);
		}
		mix.preScale(sx, sx);
		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mix, true);
		// createBitmap can return its own input when nothing changes, so the source is recycled
		// only when a new bitmap was made.
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(), fileOutputStream);
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Same shrinking as the two-argument version, but it writes into the pending camera Pic's
     * small file, and only after a successful write adds that Pic to picList and clears the
     * pending field; on failure pic stays set.
     */
    private void setPic(String hdImageFilePath) {
        int targetW = 768;
        int targetH = 1024;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(hdImageFilePath, bmOptions);
        int scaleFactor = calculateInSampleSize(bmOptions, targetH, targetW);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        bmOptions.inInputShareable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(hdImageFilePath, bmOptions);
        Matrix mix = new Matrix();
        int photoW = bitmap.getWidth();
        int photoH = bitmap.getHeight();
        int orientation = getImageOrientation(hdImageFilePath);
        mix.preRotate(orientation);
        float sx = Math.min((float) targetW / photoW, (float) targetH / photoH);
        if (orientation == 90 || orientation == 270) {
            sx = Math.min((float) targetH / photoW, (float) targetW / photoH);
        }
        mix.preScale(sx, sx);
        Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mix, true);
        if (!correctBmp.equals(bitmap)) {
            bitmap.recycle();
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(pic.imageFile.getAbsolutePath());
            correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(), fileOutputStream);
            fileOutputStream.close();
            picList.add(pic);
            pic = null;
            picAdapter.notifyDataSetChanged();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 when the image already fits
	 * both bounds.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	private int getImageQuality() {
		int imageQuality = 70;
		return imageQuality;
	}


	/**
	 * Maps the EXIF orientation tag to clockwise degrees; any other value, a missing tag or a file
	 * that cannot be read gives 0.
	 */
	private int getImageOrientation(String filepath) {
		try {
			ExifInterface exifInterface = new ExifInterface(filepath);
			int exifOrienation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (exifOrienation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private void showPopupWindow() {
		LayoutInflater localLayoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = localLayoutInflater.inflate(R.layout.head_img_popupwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A fully transparent background drawable is set so the full-screen popup can be dismissed
		// by touching outside it or pressing back.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);

		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, -30);

		assert contentView != null;
		contentView.findViewById(R.id.take_pic).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				// Both options pass false, so the UploadPhraseActivity request codes are used and
				// a cancel does not close this screen.
				startCameraCapture(false);
			}
		});
		contentView.findViewById(R.id.choose_pic).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				startGalleryIntent(false);
			}
		});
		contentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Makes the two cache files first; the full-size one is given to the camera as its output
	 * target, and the small one is filled later by setPic. On failure an alert is shown and no
	 * camera is started.
	 */
	private void startCameraCapture(boolean bFromOtherActivity) {
		File imageFile;
		File hdImageFile;
		try {
			long time = Calendar.getInstance().getTimeInMillis();
			imageFile = File.createTempFile(imageName + time, ".jpg", this.getExternalCacheDir());
			hdImageFile = File.createTempFile(hdImageName + time, ".jpg", this.getExternalCacheDir());
		} catch (IOException e) {
			View alertDialogRoot = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
			assert alertDialogRoot != null;
			((TextView) alertDialogRoot.findViewById(R.id.dialog_text)).setText("存储卡不可用，请检查您是否插好外部存储卡");
			new AlertDialog.Builder(this).setView(alertDialogRoot).setPositiveButton("确定", null).show();
			return;
		}
		// Stored in a field because the camera result arrives later in onActivityResult;
		// onSaveInstanceState keeps its paths in the meantime.
		pic = new Pic();
		pic.imageFile = imageFile;
		pic.hdImageFile = hdImageFile;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(hdImageFile));
		if (bFromOtherActivity) {
			startActivityForResult(takePictureIntent, HeadImageManager.Intent_Flag_From_Camera);
		} else {
			startActivityForResult(takePictureIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera);
		}
	}

	private void startGalleryIntent(boolean bFromOtherActivity) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent galleryIntent = new Intent(this, SystemAlbumsListActivity.class);
			// The current picture count is passed so the album screen knows how many are already
			// chosen.
			galleryIntent.putExtra("has_choose_num", picList.size());
			if (bFromOtherActivity) {
				startActivityForResult(galleryIntent, HeadImageManager.Intent_Flag_From_Gallery);
			} else {
				startActivityForResult(galleryIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery);
			}
		} else {
			Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
		}
	}
}
