/*
 * Screen for posting a tribe interaction with a title, content, chosen tags and up to three
 * photos. Photos come from the camera or the album picker. setPic scales and rotates each one into
 * a JPEG in the external cache, and picList keeps that copy beside its source file. On publish,
 * uploadPic checks the inputs and uploads every scaled file to OSS. The main-thread handler then
 * calls saveData once all uploads report success, or shows one error after the first failure.
 * titleStr, contentStr and images carry the form state from uploadPic to saveData.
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

import com.aliyun.mbaas.oss.model.OSSException;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.SystemAlbumsListActivity;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientConfig;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.models.Pic;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 发布帮帮主互动：标签（SelectHuDongTagsActivity 选）、标题、内容、最多三张图片。
 * 图片先传到 OSS，再调 publishInterAction；202 表示发布成功，返回 RESULT_OK。
 */
public class BangAddHuDongActivity extends ActionBarFragmentActivity {
	/**
	 * Used only by the counter; once the trimmed title passes 20 characters, the counter keeps
	 * showing its last value.
	 */
	public static final int TITLE_SIZE = 20;
	// 选择标签的请求码
	private static final int TAGS_RESULT = 50000;

	// 标题
	private EditText title;
	// 标题字数
	private TextView titleSize;
	// 内容
	private EditText content;
	// 已选标签名
	private TextView tagName;
	// 图片adapter
	private GridViewAdapter picAdapter;
	private NoScrollGridView gridView;
	// 图片列表
	private ArrayList<Pic> picList = new ArrayList<Pic>();
	// 当前拍照的图片
	private Pic pic;
	// 已选标签id，交给 SelectHuDongTagsActivity 并由它返回
	private ArrayList<String> tagsList = new ArrayList<String>();

	/**
	 * userId and tribeId are also passed to the tag picker, and all three values are sent with the
	 * post.
	 */
	private String userId;
	private String tribeId;
	private String typeId;

	/**
	 * Captured when publish is tapped and read later by saveData, after the uploads finish.
	 */
	private String titleStr;
	private String contentStr;
	// "key|序号," 列表，没有图片时为空
	private String images;
	// 有一张图片上传失败后，这一轮不再发布
	private boolean uploadFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bang_add_hudong_layout, 4);
		// BangHuDongFragment 传入 tribeId、userId 和 typeId ("1")
		tribeId = getIntent().getStringExtra("tribeId");
		userId = getIntent().getStringExtra("userId");
		typeId = getIntent().getStringExtra("typeId");
		// 拍照期间界面被重建时恢复当前拍照的图片
		if (savedInstanceState != null && savedInstanceState.getString("picImageFile") != null) {
			// onSaveInstanceState writes both paths together, so checking one key is enough.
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
		// pic is non-null only while a camera capture is pending. Saving its paths lets
		// onActivityResult find the files after the activity is recreated.
		if (pic != null) {
			outState.putString("picImageFile", pic.imageFile.getAbsolutePath());
			outState.putString("picHdImageFile", pic.hdImageFile.getAbsolutePath());
		}
	}

	private void initView() {
		title = (EditText) findViewById(R.id.bang_title);
		content = (EditText) findViewById(R.id.bang_content);
		gridView = (NoScrollGridView) findViewById(R.id.pic_layout);
		titleSize = (TextView) findViewById(R.id.title_size);
		tagName = (TextView) findViewById(R.id.tag_name);
		super.title.setText("发布互动");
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

		findViewById(R.id.tags).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BangAddHuDongActivity.this, SelectHuDongTagsActivity.class);
				intent.putStringArrayListExtra("tags", tagsList);
				intent.putExtra("userId", userId);
				intent.putExtra("tribeId", tribeId);
				startActivityForResult(intent, TAGS_RESULT);
			}
		});

		title.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts the trimmed length, so surrounding spaces do not count toward the limit.
				int size = s.toString().trim().length();
				if (size <= TITLE_SIZE) {
					titleSize.setText(size + "/" + TITLE_SIZE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 先上传全部图片，全部成功后再发布；没有图片时直接发布
	 */
	private void uploadPic() {
		titleStr = title.getText().toString().trim();
		// Content is taken as typed, without trimming, so text made only of spaces passes the
		// empty check.
		contentStr = content.getText().toString();
		if (TextUtils.isEmpty(titleStr)) {
			MessageDialog.show(this, "请输入标题");
		} else if (TextUtils.isEmpty(contentStr)) {
			MessageDialog.show(this, "请输入发布内容");
		} else if (picList.isEmpty()) {
			showProgress(R.string.talk_loading);
			// With no photos, the post is published at once with an empty image list.
			images = "";
			saveData();
		} else {
			showProgress(R.string.talk_loading);
			// Reset for each publish attempt, so a failed round does not block a retry.
			uploadFailed = false;
			final StringBuffer imgurlBuffer = new StringBuffer();
			// A one-element array lets the anonymous callbacks change the count. It is guarded by
			// imgurlBuffer's lock because the callbacks run on upload threads.
			final int[] uploadCount = { 0 };
			final int total = picList.size();
			for (int i = 0; i < total; i++) {
				final int index = i;
				// 回调在上传线程里，结果交给 handler
				OssUtils.upload(picList.get(i).imageFile.toString(), Constants.ImageType.MESSAGE.toString(), new OssHandler() {
					@Override
					public void onSuccess(String filename) {
						synchronized (imgurlBuffer) {
							// Entries are appended in completion order, each with the photo's list
							// index. For example, three photos finishing 2, 0, 1 with file names
							// a, b, c give "a|2,b|0,c|1".
							imgurlBuffer.append(filename + "|" + index + ",");
							uploadCount[0]++;
							// A failed upload never adds to the count, so after any failure this
							// never fires and only message 1 reaches the handler.
							if (uploadCount[0] == total) {
								images = imgurlBuffer.substring(0, imgurlBuffer.length() - 1);
								handler.sendEmptyMessage(0);
							}
						}
					}

					@Override
					public void onFailure(String strPath, OSSException ossException) {
						handler.sendEmptyMessage(1);
					}
				});
			}
		}
	}

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and can
	 * touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (uploadFailed) {
				return;
			}
			if (msg.what == 0) {
				saveData();
			} else {
				// 只提示一次
				uploadFailed = true;
				closeProgress();
				MessageDialog.show(BangAddHuDongActivity.this, "图片上传失败");
			}
		};
	};

	private void saveData() {
		// 标签 id 列表去掉方括号，如 "12, 7"
		String tags = tagsList.isEmpty() ? "" : tagsList.toString().substring(1, tagsList.toString().length() - 1);
		// The string array alternates parameter names and values; images is "" when no photos were
		// added.
		HttpClientManager.postRequest(this, HttpClientConfig.HTTP_CLICENT_URL_V_7.BANG_ADD_HUDONG,
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						// The dialog is closed before either branch. Any code other than 202 shows
						// the server's message and keeps the form as it is.
						closeProgress();
						switch (message.getResultCode()) {
						case 202:
							setResult(RESULT_OK);
							finish();
							break;
						default:
							MessageDialog.show(BangAddHuDongActivity.this, message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId, "tribeId", tribeId, "typeId", typeId,
						"topic", titleStr, "content", contentStr, "tags", tags, "images", images });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled tag or gallery pick changes nothing, and super is not called on this path.
		if (resultCode != RESULT_OK) {
			// 取消拍照时删除为它建的临时文件
			if (requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera && pic != null) {
				if (pic.imageFile != null) {
					pic.imageFile.delete();
				}
				if (pic.hdImageFile != null) {
					pic.hdImageFile.delete();
				}
				pic = null;
			}
			return;
		}
		if (requestCode == TAGS_RESULT) {
			// The picker's list replaces the current one, so tags removed there are dropped here
			// too.
			tagsList = data.getStringArrayListExtra("tags");
			tagName.setText(data.getStringExtra("tagName"));
		} else if (requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
			// setPic leaves imageFile empty when decoding fails and deletes it when writing fails.
			// Either way its length reads 0, so the capture is discarded.
			setPic(pic.hdImageFile.getAbsolutePath(), pic.imageFile.getAbsolutePath());
			if (pic.imageFile.length() > 0) {
				picList.add(pic);
			} else {
				pic.imageFile.delete();
				pic.hdImageFile.delete();
				Toast.makeText(this, "图片处理失败", Toast.LENGTH_LONG).show();
			}
			pic = null;
			picAdapter.notifyDataSetChanged();
		} else if (requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery) {
			ArrayList<String> selectedPhotosPathList = data.getStringArrayListExtra("choose_albums_list");
			// Each chosen path gets its own scaled temp file, and the chosen file itself becomes
			// hdImageFile.
			for (String path : selectedPhotosPathList) {
				Pic pic = new Pic();
				pic.hdImageFile = new File(path);
				long time = Calendar.getInstance().getTimeInMillis();
				try {
					// createTempFile adds a unique part to the name, so paths picked in the same
					// millisecond still get distinct files.
					pic.imageFile = File.createTempFile("image" + time, ".jpg", getExternalCacheDir());
					setPic(path, pic.imageFile.getAbsolutePath());
					if (pic.imageFile.length() > 0) {
						// 图库原图不能删
						pic.bGallery = true;
						picList.add(pic);
					} else {
						pic.imageFile.delete();
						Toast.makeText(this, "图片处理失败", Toast.LENGTH_LONG).show();
					}
				} catch (IOException e) {
					// If a temp file cannot be created, this photo is skipped and the loop goes on
					// with the rest.
					Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			picAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 把原图缩到 768x1024 以内、按 EXIF 转正，存成 JPEG
	 */
	private void setPic(String hdImageFilePath, String imageFilePath) {
		// The target box is 768 wide and 1024 high, but the sample size below is computed for that
		// box turned sideways.
		int targetW = 768;
		int targetH = 1024;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(hdImageFilePath, bmOptions);
		// The arguments go in as (1024, 768), so sampling fits a box 1024 wide and 768 high. A
		// 4000x3000 photo gives ratios round(3000/768)=4 and round(4000/1024)=4, so it decodes at
		// about 1000x750.
		int scaleFactor = calculateInSampleSize(bmOptions, targetH, targetW);
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		Bitmap bitmap = BitmapFactory.decodeFile(hdImageFilePath, bmOptions);
		if (bitmap == null) {
			return;
		}
		Matrix mix = new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(hdImageFilePath);
		// The EXIF rotation goes into the same matrix as the scale, so one createBitmap call does
		// both.
		mix.preRotate(orientation);
		// Scale that fits the decoded bitmap into the box; for 90 or 270 degrees the box is
		// swapped, because width and height trade places after rotation. For the 1000x750 example,
		// 0 degrees gives min(0.768, 1.365)=0.768, which is 768x576. 90 degrees gives 1.024, so
		// 1024x768 turns into 768x1024. The factor can exceed 1, so small photos are enlarged.
		float sx = Math.min((float) targetW / photoW, (float) targetH / photoH);
		if (orientation == 90 || orientation == 270) {
			sx = Math.min((float) targetH / photoW, (float) targetW / photoH);
		}
		mix.preScale(sx, sx);
		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mix, true);
		// createBitmap can return the source itself when nothing changes, so the source is
		// recycled only when a new bitmap was made.
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
			boolean written = correctBmp.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
			fileOutputStream.close();
			// On a failed write the file is removed, and onActivityResult then sees a length of 0.
			if (!written) {
				new File(imageFilePath).delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			new File(imageFilePath).delete();
		}
	}

	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Stays 1 when the image already fits. Otherwise it becomes the smaller of the two rounded
		// ratios, so the decoded image stays near or above the box on one side.
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	private int getImageOrientation(String filepath) {
		try {
			ExifInterface exifInterface = new ExifInterface(filepath);
			// Any other value, including normal, flipped or missing orientation, gives 0.
			switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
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

	/**
	 * 图片格子：已选图片（点一下删除）加最后一个"添加"格，最多三张
	 */
	public class GridViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One extra cell for the add button; it stays counted even when hidden.
			return picList.size() + 1;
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
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
				holder.deleteBtn = (ImageView) convertView.findViewById(R.id.deleteBtn);
				holder.root_layout = (RelativeLayout) convertView.findViewById(R.id.root_layout);
				convertView.setTag(holder);
			} else {
				holder = (PicViewHolder) convertView.getTag();
			}
			// Visibility is reset on every call because a recycled cell may have been the hidden
			// add cell.
			holder.name.setVisibility(View.GONE);
			holder.root_layout.setVisibility(View.VISIBLE);
			// The last position is the add cell, and earlier positions map to picList.
			if (i == picList.size()) {
				holder.deleteBtn.setVisibility(View.GONE);
				holder.headImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bb_fb_tjpic));
				holder.root_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showPopupWindow();
						// Hides the soft keyboard so it does not cover the popup.
						View v = getCurrentFocus();
						if (v != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				// 三张以后不能再加
				if (i == 3) {
					holder.root_layout.setVisibility(View.GONE);
				}
			} else {
				final Pic pic = picList.get(i);
				holder.deleteBtn.setVisibility(View.VISIBLE);
				holder.headImg.setImageBitmap(BitmapFactory.decodeFile(pic.imageFile.getAbsolutePath()));
				holder.root_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 拍照的原图是临时文件，删掉；图库的原图不动
						if (pic.hdImageFile != null && !pic.bGallery) {
							pic.hdImageFile.delete();
						}
						if (pic.imageFile != null) {
							pic.imageFile.delete();
						}
						// Removes the photo by object, because the captured position may be stale
						// after earlier removals.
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

	private void showPopupWindow() {
		View contentView = getLayoutInflater().inflate(R.layout.head_img_popupwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// PopupWindow needs a background drawable before outside touches and the back key can
		// dismiss it; this one is fully transparent.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, -30);
		contentView.findViewById(R.id.take_pic).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				startCameraCapture();
			}
		});
		contentView.findViewById(R.id.choose_pic).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				startGalleryIntent();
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
	 * 相机把原图写到 hdImageFile，缩小后的图片放到 imageFile
	 */
	private void startCameraCapture() {
		File imageFile;
		File hdImageFile;
		try {
			long time = Calendar.getInstance().getTimeInMillis();
			// Both temp files share the timestamp prefix. If either cannot be made, a dialog is
			// shown and no capture starts.
			imageFile = File.createTempFile("image" + time, ".jpg", getExternalCacheDir());
			hdImageFile = File.createTempFile("hdimage" + time, ".jpg", getExternalCacheDir());
		} catch (IOException e) {
			View alertDialogRoot = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
			((TextView) alertDialogRoot.findViewById(R.id.dialog_text)).setText("存储卡不可用，请检查您是否插好外部存储卡");
			new AlertDialog.Builder(this).setView(alertDialogRoot).setPositiveButton("确定", null).show();
			return;
		}
		// pic is set before the camera starts, so onSaveInstanceState and onActivityResult can
		// reach the two files.
		pic = new Pic();
		pic.imageFile = imageFile;
		pic.hdImageFile = hdImageFile;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to hdImageFile; the result intent is not read.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(hdImageFile));
		startActivityForResult(takePictureIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera);
	}

	private void startGalleryIntent() {
		// The picker needs mounted external storage, since the scaled copies go to the external
		// cache.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent galleryIntent = new Intent(this, SystemAlbumsListActivity.class);
			// 告诉相册已经选了几张
			galleryIntent.putExtra("has_choose_num", picList.size());
			startActivityForResult(galleryIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery);
		} else {
			Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
		}
	}
}
