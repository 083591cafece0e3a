/*
 * Shows a product summary taken from the launching intent and lets the user rate it, write a
 * comment of up to 140 length units and attach photos, then submits everything to the
 * "addOneCommentInfoV2" request. Photos come from the camera (via the shared pending pic field) or
 * from the album screen, and each one is rotated and scaled into a JPEG in the external cache by
 * setPic before it joins picList. GridViewAdapter draws picList plus a trailing add tile. On
 * submit, doSave uploads every scaled file through OssUtils, joins the returned paths with commas
 * and, through the Handler, calls saveData. A result code of 202 closes the screen.
 */
package com.zalvavan.jiajiabang.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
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

public class GoodCommentActivity extends ActionBarFragmentActivity {

	private ImageView goodLogo;
	private TextView goodName;
	private TextView goodIntro;
	private TextView oldPrice;
	private TextView newPrice;
	private TextView wordCount;
	private RatingBar commentRating;
	private EditText commentEdit;
	private NoScrollGridView picLayout;
	private TextView submitBtn;

	private String userId;
	private String objectId;
	private String shopId;
	private String orderId;
	private String goodImgUrl;
	private String goodNameStr;
	private String goodsTitle;
	private String originalPrice;
	private String goodsPrice;

	private String imageName;
	private String hdImageName;
	private String imageUrls;

	/**
	 * The camera capture in progress. startCameraCapture sets it before launching the camera,
	 * onCreate restores it after recreation, setPic(String) moves it into picList and clears it,
	 * and a cancelled capture deletes its files and nulls it.
	 */
	private Pic pic;

	private GridViewAdapter picAdapter;
	/**
	 * Attached photos; each Pic's imageFile is the scaled JPEG that is shown in the grid and
	 * uploaded, while hdImageFile is the full-size source.
	 */
	private ArrayList<Pic> picList = new ArrayList<Pic>();
	/**
	 * Rebuilt from picList on every submit, so upload callbacks can compare their index against
	 * its last position.
	 */
	private ArrayList<String> picFileList = new ArrayList<String>();
	/**
	 * Collects uploaded paths, each followed by a comma; two uploads returning "a" and "b" give
	 * "a,b,".
	 */
	private StringBuffer imgurlBuffer;

	/**
	 * Measured in calculateLength units, where ASCII counts half, so the limit allows 280 ASCII
	 * characters or 140 other characters.
	 */
	private static final int MAX_COUNT = 140;
	public static final String TAGS = "tags";
	private final int TAGS_RESULT = 50000;

	private ArrayList<String> tagList;
	private String tags = "";
	/**
	 * Sent unchanged as the "type" parameter of every comment.
	 */
	private String type = "1";

	private String content;
	private String starNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goodcomment, 0);
		setActionBarBackground(R.color.white);
		title.setText("评论");
		title.setTextColor(getResources().getColor(R.color.bar_text_selected));
		back.setBackgroundResource(R.drawable.selector_back2);
		userId = getIntent().getStringExtra("userId");
		objectId = getIntent().getStringExtra("goodId");
		shopId = getIntent().getStringExtra("shopId");
		orderId = getIntent().getStringExtra("orderId");
		goodImgUrl = getIntent().getStringExtra("imagename");
		goodNameStr = getIntent().getStringExtra("goodname");
		goodsTitle = getIntent().getStringExtra("goodsTitle");
		originalPrice = getIntent().getStringExtra("originalPrice");
		goodsPrice = getIntent().getStringExtra("goodsPrice");
		// Both paths are written together in onSaveInstanceState, so checking the HD key is
		// enough. Restoring them lets onActivityResult still find the camera files if the activity
		// was recreated while the camera was open.
		if (savedInstanceState != null && savedInstanceState.getString("pendingHdImageFile") != null) {
			pic = new Pic();
			pic.imageFile = new File(savedInstanceState.getString("pendingImageFile"));
			pic.hdImageFile = new File(savedInstanceState.getString("pendingHdImageFile"));
		}
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pic != null && pic.imageFile != null && pic.hdImageFile != null) {
			outState.putString("pendingImageFile", pic.imageFile.getAbsolutePath());
			outState.putString("pendingHdImageFile", pic.hdImageFile.getAbsolutePath());
		}
	}

	private void initView() {
		goodLogo = (ImageView) findViewById(R.id.imageview_goodlogo);
		goodName = (TextView) findViewById(R.id.tv_goodname);
		goodIntro = (TextView) findViewById(R.id.tv_goodintro);
		oldPrice = (TextView) findViewById(R.id.tv_oldprice);
		newPrice = (TextView) findViewById(R.id.tv_newprice);
		wordCount = (TextView) findViewById(R.id.tv_wordcount);
		commentRating = (RatingBar) findViewById(R.id.goods_comment_ratingBar);
		commentEdit = (EditText) findViewById(R.id.edit_goodcomment);
		picLayout = (NoScrollGridView) findViewById(R.id.pic_layout);
		submitBtn = (TextView) findViewById(R.id.submitbtn);

		// Extras may hold the literal text "null", so it is treated like an empty value, and each
		// view is cleared rather than left with layout text.
		if (!"null".equals(goodImgUrl) && !TextUtils.isEmpty(goodImgUrl)) {
			ImageLoader.getInstance().displayImage(
					"http://image.example/" + goodImgUrl, goodLogo);
		}
		if (!"null".equals(goodNameStr) && !TextUtils.isEmpty(goodNameStr)) {
			goodName.setText(goodNameStr);
		} else {
			goodName.setText("");
		}
		if (!"null".equals(goodsTitle) && !TextUtils.isEmpty(goodsTitle)) {
			goodIntro.setText(goodsTitle);
		} else {
			goodIntro.setText("");
		}
		if (!"null".equals(originalPrice) && !TextUtils.isEmpty(originalPrice)) {
			oldPrice.setText("¥" + originalPrice);
			// The original price is struck through so it reads as the pre-discount price next to
			// the current one.
			oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			oldPrice.setText("");
		}
		if (!"null".equals(goodsPrice) && !TextUtils.isEmpty(goodsPrice)) {
			newPrice.setText("¥" + goodsPrice);
		} else {
			newPrice.setText("");
		}

		picAdapter = new GridViewAdapter(this);
		picLayout.setAdapter(picAdapter);
		commentEdit.addTextChangedListener(mTextWatcher);
		// Cursor goes to the end, and setLeftCount shows the initial remainder (140 for empty
		// text).
		commentEdit.setSelection(commentEdit.length());
		setLeftCount();

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSave();
			}
		});
	}

	private void doSave() {
		// The rating is truncated, so 3.5 stars is sent as "3".
		float rating = commentRating.getRating();
		String commentContent = commentEdit.getText().toString();
		// With empty text a dialog is shown and nothing is uploaded or posted.
		if (TextUtils.isEmpty(commentContent)) {
			MessageDialog.show(this, "请输入评论内容");
		} else {
			content = commentContent;
			starNum = String.valueOf((int) rating);
			showProgress("正在处理..");
			// With photos, saving waits for the uploads; without photos, the comment is posted at
			// once with an empty imageUrls.
			if (null != picList && picList.size() > 0) {
				imgurlBuffer = new StringBuffer();
				picFileList.clear();
				// The scaled copies are uploaded, not the full-size originals.
				for (Pic pic : picList) {
					picFileList.add(pic.imageFile.toString());
				}
				for (int i = 0; i < picFileList.size(); i++) {
					final int index = i;
					OssUtils.upload(picFileList.get(i),
							Constants.ImageType.MESSAGE.toString(),
							new OssHandler() {
								@Override
								public void onSuccess(String strPath) {
									imgurlBuffer.append(strPath + ",");
									// Only the callback for the last list position publishes the
									// buffer and sends message 0, which leads to saveData through
									// the Handler.
									if (index == picFileList.size() - 1) {
										imageUrls = imgurlBuffer.toString();
										handler.sendEmptyMessage(0);
									}
								}
							});
				}
			} else {
				imageUrls = "";
				saveData();
			}

		}
	}

	private void saveData() {
		// Parameters are passed as alternating name/value pairs. The response closes the progress
		// shown by doSave. Code 202 finishes the activity. Any other code shows the server message
		// and leaves the form filled for another try.
		HttpClientManager.postRequest(this, "addOneCommentInfoV2",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:
							finish();
							break;
						default:
							MessageDialog.show(GoodCommentActivity.this,
									message.getResultMsg());
							break;
						}

					}
				}, "objectId", objectId, "type", type, "content", content,
				"userId", userId, "starNum", starNum, "imageUrls", imageUrls,
				"shopId", shopId, "orderId", orderId);
	}

	/**
	 * Created during construction on the main thread, so any message runs saveData on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			saveData();
			super.handleMessage(msg);
		}
	};

	/**
	 * Characters with codes 1 to 126 count as half a unit, and all others, including 0 and 127,
	 * count as one. The total is rounded with Math.round, so "ab" plus one Chinese character gives
	 * 0.5+0.5+1 = 2, and "abc" gives 1.5, which rounds to 2.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}

	private void setLeftCount() {
		wordCount.setText("剩" + String.valueOf((getLeftCount())) + "字");
	}

	private long getLeftCount() {
		return MAX_COUNT - calculateLength(commentEdit.getText());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera results carry no data; the photo is already in the pending pic's hdImageFile.
		if (Activity.RESULT_OK == resultCode) {
			if (HeadImageManager.Intent_Flag_From_Camera == requestCode
					|| UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera == requestCode) {
				// Writes the scaled copy into pic.imageFile and, on success, appends pic to
				// picList.
				setPic(pic.hdImageFile.getAbsolutePath());
			} else if (HeadImageManager.Intent_Flag_From_Gallery == requestCode
					|| UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery == requestCode) {
				// The local pic shadows the field, so a pending camera capture is left untouched.
				ArrayList<String> selectedPhotosPathList = data
						.getStringArrayListExtra("choose_albums_list");
				assert selectedPhotosPathList != null;
				for (String selectedPhotoPath : selectedPhotosPathList) {
					Pic pic = new Pic();
					// The selected album file itself becomes hdImageFile; only a scaled copy is
					// created in the cache.
					pic.hdImageFile = new File(selectedPhotoPath);
					long time = Calendar.getInstance().getTimeInMillis();
					try {
						pic.imageFile = File.createTempFile(imageName + time,
								".jpg", getExternalCacheDir());
						setPic(selectedPhotoPath,
								pic.imageFile.getAbsolutePath());
						// Marks the original as the user's album file, so removing it from the
						// grid does not delete it.
						pic.bGallery = true;
						picList.add(pic);
					} catch (IOException e) {
						Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡",
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				picAdapter.notifyDataSetChanged();
			} else if (requestCode == TAGS_RESULT) {
				// ArrayList.toString gives "[a, b]", and the brackets are cut to leave "a, b".
				tagList = data.getStringArrayListExtra(TAGS);
				if (!tagList.isEmpty()) {
					String tagString = tagList.toString();
					tags = tagString.substring(1, tagString.length() - 1);
				}
			}
		} else {
			// A cancelled capture leaves two empty temp files; both are deleted and the pending
			// pic is dropped.
			if (HeadImageManager.Intent_Flag_From_Camera == requestCode
					|| UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera == requestCode) {
				if (this.pic.imageFile != null) {
					this.pic.imageFile.delete();
					this.pic.imageFile = null;
				}
				if (this.pic.hdImageFile != null) {
					this.pic.hdImageFile.delete();

					this.pic.hdImageFile = null;
				}
				this.pic = null;
			}
			// Only the HeadImageManager request codes close the activity on cancel. The popup uses
			// the UploadPhraseActivity codes, so cancelling from there keeps the screen open.
			if (HeadImageManager.Intent_Flag_From_Gallery == requestCode
					|| HeadImageManager.Intent_Flag_From_Camera == requestCode) {
				finish();
			}
		}
	}

	/**
	 * Decodes imageFilePath downsampled, applies its EXIF rotation and scales it to fit 768x1024
	 * (1024x768 before rotation for 90 or 270), then writes JPEG at getImageQuality to
	 * destImageFilePath.
	 */
	private void setPic(String imageFilePath, String destImageFilePath) {
		int targetW = 768;
		int targetH = 1024;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and decodes no pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, bmOptions);

		// The arguments are passed so that reqWidth is 1024 and reqHeight is 768. For a 3000x4000
		// photo this gives min(round(4000/768)=5, round(3000/1024)=3) = 3, and the decoder may
		// round that down to a power of two, giving 1500x2000.
		int inSampleSize = calculateInSampleSize(bmOptions, targetH, targetW);

		// Decode the image file into a sampled-down Bitmap
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		Matrix mix = new Matrix();

		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		// preScale after preRotate means points are scaled first, then rotated. Continuing
		// 1500x2000: scale = min(768/1500, 1024/2000) = 0.512, giving 768x1024. Small images are
		// enlarged, so 400x300 gets 1.92 and becomes 768x576.
		mix.preRotate(orientation);
		float scale = Math.min((float) targetW / (float) photoW,
				(float) targetH / (float) photoH);
		// For a quarter turn the width ends up vertical. A 2000x1500 decode uses min(1024/2000,
		// 768/1500) = 0.512, giving 1024x768, which becomes 768x1024 after rotation.
		if (orientation == 90 || orientation == 270) {
			scale = Math.min((float) targetH / (float) photoW,
					(float) targetW / (float) photoH);
		}
		mix.preScale(scale, scale);

		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), mix, true);
		// createBitmap can return the source itself when nothing changes, so the source is
		// recycled only when a new bitmap was made.
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
		}
		FileOutputStream out;
		try {
			// Write errors are only printed; the caller is not told.
			out = new FileOutputStream(destImageFilePath);
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(),
					out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pipeline as the two-argument version, but it writes into the pending pic.imageFile.
	 * Only if that write succeeds is the pic moved into picList and the field cleared.
	 */
	private void setPic(String imageFilePath) {
		int targetW = 768;
		int targetH = 1024;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, bmOptions);

		int inSampleSize = calculateInSampleSize(bmOptions, targetH, targetW);

		// Decode the image file into a sampled-down Bitmap
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		Matrix mix = new Matrix();

		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		float scale = Math.min((float) targetW / (float) photoW,
				(float) targetH / (float) photoH);
		if (orientation == 90 || orientation == 270) {
			scale = Math.min((float) targetH / (float) photoW,
					(float) targetW / (float) photoH);
		}
		mix.preScale(scale, scale);

		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), mix, true);
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(pic.imageFile.getAbsolutePath());
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(),
					out);
			out.close();

			// Clearing pic here ends the capture, so a later cancel cannot delete files of a photo
			// already in the list.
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
	 * Returns 1 when the image is within the requested size. Otherwise it returns the smaller of
	 * the two rounded ratios, so the more constrained side decides less reduction and the later
	 * matrix scale does the rest.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Fixed JPEG quality of 70 for every scaled photo.
	 */
	private int getImageQuality() {
		int imageQuality = 70;
		return imageQuality;
	}

	/**
	 * Maps EXIF orientation to clockwise degrees. Undefined, normal and mirrored values, and files
	 * whose EXIF cannot be read, all give 0.
	 */
	private int getImageOrientation(String imageFilePath) {
		int orientation = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(imageFilePath);
			int exifRotation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			switch (exifRotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientation;
	}

	/**
	 * Opens a full-screen popup anchored to the bottom with three actions: camera, album or
	 * cancel. The zero ColorDrawable makes its background fully transparent.
	 */
	private void showPopupWindow() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.head_img_popupwindow,
				null);
		final PopupWindow mPopupWindow = new PopupWindow(layout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		// 显示popupWindow
		mPopupWindow.showAtLocation(this.getWindow().getDecorView(),
				Gravity.BOTTOM, 0, -30);

		assert layout != null;
		layout.findViewById(R.id.take_pic).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						// Both actions pass false, so results come back with the
						// UploadPhraseActivity request codes.
						startCameraCapture(false);
					}
				});
		layout.findViewById(R.id.choose_pic).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						startGalleryIntent(false);
					}
				});
		layout.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
					}
				});
	}

	/**
	 * Creates the scaled and full-size temp files in the external cache before launching the
	 * camera, which writes the full-size photo to hdImageFile. If the files cannot be created, a
	 * dialog is shown and the camera is not started. pic must be set before launch because
	 * onActivityResult reads it.
	 */
	private void startCameraCapture(boolean bFromOtherActivity) {
		File imageFile;
		File hdImageFile;
		try {
			long time = Calendar.getInstance().getTimeInMillis();
			imageFile = File.createTempFile(imageName + time, ".jpg",
					getExternalCacheDir());
			hdImageFile = File.createTempFile(hdImageName + time, ".jpg",
					getExternalCacheDir());
		} catch (IOException e) {
			LayoutInflater inflater = getLayoutInflater();
			View alertDialogRoot = inflater.inflate(
					R.layout.alert_dialog_text, null);
			assert alertDialogRoot != null;
			TextView dialogText = (TextView) alertDialogRoot
					.findViewById(R.id.dialog_text);
			dialogText.setText("存储卡不可用，请检查您是否插好外部存储卡");

			new AlertDialog.Builder(this).setView(alertDialogRoot)
					.setPositiveButton("确定", null).show();
			return;
		}
		pic = new Pic();
		pic.imageFile = imageFile;
		pic.hdImageFile = hdImageFile;

		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(hdImageFile));
		// The flag only selects the request code, which in turn decides whether a cancel also
		// finishes the activity.
		if (bFromOtherActivity) {
			startActivityForResult(takePictureIntent,
					HeadImageManager.Intent_Flag_From_Camera);
		} else {
			startActivityForResult(takePictureIntent,
					UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera);
		}
	}

	private void startGalleryIntent(boolean bFromOtherActivity) {
		// The album screen opens only when external storage is mounted. The current picture count
		// is passed as has_choose_num.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent i = new Intent(this, SystemAlbumsListActivity.class);
			i.putExtra("has_choose_num", picList.size());
			if (bFromOtherActivity) {
				startActivityForResult(i,
						HeadImageManager.Intent_Flag_From_Gallery);
			} else {
				startActivityForResult(
						i,
						UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery);
			}
		} else {
			Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Draws one cell per picture in picList followed by one add cell.
	 */
	public class GridViewAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public GridViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int size = picList.size();
			// Every branch yields size + 1, so there is always exactly one cell beyond the
			// pictures.
			return size == 3 ? size + 1 : size == 0 ? size + 1 : size + 1;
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
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			PicViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.albums_detail_gridview_item, null);
				holder = new PicViewHolder();
				assert convertView != null;
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.headImg = (ImageView) convertView
						.findViewById(R.id.headImg);
				holder.deleteBtn = (ImageView) convertView
						.findViewById(R.id.deleteBtn);
				holder.root_layout = (RelativeLayout) convertView
						.findViewById(R.id.root_layout);
				convertView.setTag(holder);
			} else {
				holder = (PicViewHolder) convertView.getTag();
			}
			holder.name.setVisibility(View.GONE);
			holder.root_layout.setVisibility(View.VISIBLE);
			int size = picList.size();
			// Position size is the trailing add cell; with no pictures, position 0 is that cell.
			if (i - size == 0 || size == 0) {
				holder.deleteBtn.setVisibility(View.GONE);
				Bitmap addBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.bb_fb_tjpic);
				holder.headImg.setImageBitmap(addBitmap);
				holder.root_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showPopupWindow();
						View focusView = getCurrentFocus();
						if (focusView != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									focusView.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				// 已有三张图片时隐藏添加按钮
				if (i == 3) {
					holder.root_layout.setVisibility(View.GONE);
				}
			} else {
				// Decodes the scaled imageFile at full size for the thumbnail.
				final Pic pic = picList.get(i);
				holder.deleteBtn.setVisibility(View.VISIBLE);
				Bitmap bitmap = BitmapFactory.decodeFile(pic.imageFile
						.getAbsolutePath());
				holder.headImg.setImageBitmap(bitmap);
				// Tapping a picture removes it. A camera original is deleted, an album original is
				// only detached, and the scaled copy is always deleted.
				holder.root_layout.setOnClickListener(new View.OnClickListener() {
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
			RelativeLayout root_layout;
			ImageView deleteBtn;
		}
	}

	/**
	 * Keeps the text within MAX_COUNT by deleting characters before the cursor, then refreshes the
	 * remaining count.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = commentEdit.getSelectionStart();
			editEnd = commentEdit.getSelectionEnd();
			// The listener is removed while trimming so its own deletions do not re-enter
			// afterTextChanged.
			commentEdit.removeTextChangedListener(mTextWatcher);
			// With 140 Chinese characters (140 units) and "ab" typed at the end, the length is
			// 141. Deleting "b" leaves 140.5, which still rounds to 141, so "a" is deleted too,
			// leaving 140.
			while (calculateLength(s) > MAX_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// Puts the cursor where the trimming stopped.
			commentEdit.setSelection(editStart);
			commentEdit.addTextChangedListener(mTextWatcher);
			setLeftCount();
		}
	};
}
