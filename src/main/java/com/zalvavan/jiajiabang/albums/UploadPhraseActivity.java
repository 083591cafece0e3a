/*
 * Lets the user write a short text with photos and emoji and publish it along one of two paths.
 * Photos come from the camera or a picker screen. Each is shrunk to a JPEG of at most 768 by 1024
 * in imageFile, and the full image is kept as hdImageFile. When the screen was opened with a
 * nonzero "upload_from_where", doUploadPic sends the small files to the chosen albums and passes
 * the full images to UploadService through its static list. Otherwise doUploadPicByIbsApp uploads
 * each small file to OSS, counts successes through the handler hand, and then submitMessage posts
 * the text and joined keys on a worker thread, whose result also returns through hand.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.model.OSSException;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.http.LifeCircleHttp;
import com.zalvavan.jiajiabang.http.TalkListHttp;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.Pic;
import com.zalvavan.jiajiabang.models.UploadReturnEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.setting.PersonalAlbumsSettingActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uses the layout listener, emoji pager and photo grid built in onCreate, and the fields below are
 * shared between UI callbacks, OSS callbacks and the two poster threads.
 */
public class UploadPhraseActivity extends ActionBarFragmentActivity
		implements View.OnClickListener {
	/**
	 * 标识从相册获取相片
	 */
	public static int This_Activity_Intent_Flag_From_Gallery = 200;
	/**
	 * 标识从相机获取相片
	 */
	public static int This_Activity_Intent_Flag_From_Camera = 201;
	/**
	 * Read and reset by the touch and click handlers, which then redraw the photo grid.
	 */
	private boolean bDelState;
	String flag;

	String messageInfo;

	/**
	 * Set from the "upload_from_where" extra. A value of 0 selects the OSS publish path. Any other
	 * value selects the album upload, and after success the values 2002, 2003 and 2004 choose how
	 * the screen closes.
	 */
	int from;
	/**
	 * 选择的所有相册gid集合
	 */
	private ArrayList<Integer> chosenGid = new ArrayList<Integer>();
	/**
	 * 选择相册后的相册name
	 */
	private TextView albumsNameText;
	/**
	 * Target album id, read from "albums_gid" only when the screen is opened for a given album;
	 * doUploadPic sends it whenever type is not 0.
	 */
	private int gid;
	/**
	 * 是否需要上传高清图片
	 */
	private boolean bNeedUploadHD = true;
	/**
	 * Prefixes for the temp files; File.createTempFile appends the timestamp given here plus its
	 * own unique part, so two files made in the same millisecond still get different names.
	 */
	String imageName = "IMG_UPLOAD";
	String hdImageName = "HDIMG_UPLOAD";
	// 上传的图片的网址
	private StringBuffer imgurlBuffer = new StringBuffer();
	/**
	 * Number of finished OSS uploads in the current publish; handler case 4 compares it with
	 * picFileList.size() to know when every photo is done.
	 */
	int photoCount = 0;
	/**
	 * Paths of the compressed files sent to OSS, rebuilt on each publish and used as the target
	 * count for photoCount.
	 */
	ArrayList<String> picFileList = new ArrayList<String>();

	/**
	 * urlStr and params are filled by submitMessage just before a poster thread starts, and that
	 * thread reads them, so they must be set before start().
	 */
	String urlStr;
	List<NameValuePair> params = new ArrayList<NameValuePair>();

	/**
	 * Photos in the order shown in the grid; doUploadPic relies on this order to pair server ids
	 * with full image files.
	 */
	private ArrayList<Pic> picList = new ArrayList<Pic>();

	/**
	 * Upload target kind: 0 means the user must choose albums, 1 means the given album, 2 means
	 * the given album's time record section.
	 */
	private int type = 0;
	/**
	 * Entries with keys "gid", "hdpic_file" and "bGallery", one per uploaded photo, copied into
	 * UploadService.needUploadData after a successful album upload.
	 */
	private ArrayList<HashMap<String, Object>> needUploadData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Photo being taken by the camera; it holds both temp files until onActivityResult compresses
	 * it into picList or deletes it on cancel.
	 */
	private Pic pic;

	private GridViewAdapter picAdapter;

	private CustomProgress mCustomProgress = null;

	EditText phrase_edit;
	RelativeLayout emoji_layout;
	ScrollView scrollView;
	RelativeLayout allRoot;
	/**
	 * bInit records that the baseline height gap has been captured, bOpen that the keyboard is
	 * judged open, and bNeedSmile that the emoji button caused the current keyboard change.
	 */
	boolean bInit;// 是否初始化过
	boolean bOpen;// 键盘是否打开
	boolean bNeedSmile;
	/**
	 * Baseline gap between the root view height and allRoot's height, captured on the first layout
	 * pass and compared with later gaps to detect the keyboard.
	 */
	int height;

	private List<Emoji> allEmojis = new ArrayList<Emoji>();

	/**
	 * One list per pager page; handleData fills it, and each inner list has 21 entries: 20 emojis
	 * or blanks plus a delete key.
	 */
	public List<List<Emoji>> emojiLists = new ArrayList<List<Emoji>>();

	private ViewPager emojiViewPager;

	private ArrayList<View> pageViews;

	private ArrayList<ImageView> pointViews;

	private List<EmojiAdapter> emojiAdapters;

	/**
	 * Number of emoji cells per page, not counting the delete key; with 7 columns each page shows
	 * 3 rows.
	 */
	private int pageSize = 20;
	LinearLayout smile_layout;
	ImageView smile;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_phrase, 4);
		// The camera app may cause this activity to be recreated; the temp file paths saved in
		// onSaveInstanceState rebuild pic so the camera result can still be compressed.
		if (savedInstanceState != null
				&& savedInstanceState.getString("camera_hd_image_file") != null) {
			pic = new Pic();
			pic.imageFile = new File(savedInstanceState.getString("camera_image_file"));
			pic.hdImageFile = new File(savedInstanceState.getString("camera_hd_image_file"));
		}

		// Reading the extras this way assumes the launching intent carries a Bundle; getExtras()
		// returns null when it does not.
		flag = getIntent().getExtras().getString("flag");
		if (Constants.targetActivity.equals("life")) {
			title.setText("发布信息");
		} else {
			title.setText("发布留言");
		}
		action.setVisibility(View.VISIBLE);
		action.setText("发布");
		action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Each check below closes any progress dialog and shows a toast. Only text that
				// passes every check starts an upload.
				String messageInfo = phrase_edit.getText().toString().trim();
				if (picList == null) {
					Toast.makeText(UploadPhraseActivity.this, "请增加照片", Toast.LENGTH_LONG)
							.show();
				} else if (messageInfo == null || "".equals(messageInfo)) {
					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "请输入内容",
							Toast.LENGTH_LONG).show();

				} else if (!(Utils.checkZhifubao(messageInfo))) {
					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "请输入正确格式文本内容",
							Toast.LENGTH_LONG).show();

				} else if (messageInfo.length() > 100) {
					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "内容太长,最多100个汉字",
							Toast.LENGTH_LONG).show();

				} else if (messageInfo.length() < 1) {
					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "请输入内容",
							Toast.LENGTH_LONG).show();

				} else if (from != 0) {
					// 从相册进入：照片传到相册，高清原图由 UploadService 接着上传
					doUploadPic();
				} else {
					// The counter must start at zero, or leftover successes from an earlier
					// attempt would trigger submitMessage too early.
					photoCount = 0;
					doUploadPicByIbsApp();

				}
			}
		});
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		userId = user.uid;
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		allRoot = (RelativeLayout) findViewById(R.id.allRoot);
		// The global layout listener runs after each layout pass and infers the keyboard state
		// from size changes, because the shown code has no direct keyboard callback.
		ViewTreeObserver viewTreeObserver = allRoot.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int heightDiff = allRoot.getRootView().getHeight()
								- allRoot.getHeight();
						Rect r = new Rect();
						getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(r);
						int statusBarHeight = r.top;
						// The first pass only records the gap with no keyboard. For example, if it
						// is 0 and a later pass gives 600 with a 50 pixel status bar, the keyboard
						// is judged open and the scroll view moves up by 550.
						if (!bInit) {
							bInit = true;
							height = heightDiff;
						}
						if (height < heightDiff && heightDiff > 148) {// 高度差大于初始值，说明键盘弹出了
							scrollView.scrollBy(0, heightDiff
									- statusBarHeight);
							bOpen = true;
						} else if (bOpen) {
							if (bNeedSmile) {
								bNeedSmile = false;
							} else {
								smile_layout.setVisibility(View.GONE);
							}
							bOpen = false;
						} else if (bNeedSmile) {
							bNeedSmile = false;
						}
					}
				});
		smile = (ImageView) findViewById(R.id.smile);
		emoji_layout = (RelativeLayout) findViewById(R.id.emoji_layout);
		smile_layout = (LinearLayout) findViewById(R.id.smile_layout);
		smile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Tells the layout listener that the next keyboard change comes from this toggle,
				// so it does not hide smile_layout.
				bNeedSmile = true;
				// With the emoji panel open, the panel is hidden and the keyboard is shown again,
				// and the icon changes back to the emoji icon.
				if (emoji_layout.getVisibility() == View.VISIBLE) {
					smile_layout.setVisibility(View.VISIBLE);
					smile.setImageResource(R.drawable.jxc_emoji);
					emoji_layout.setVisibility(View.GONE);

					phrase_edit.requestFocus();
					InputMethodManager inputManager =
							(InputMethodManager)UploadPhraseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(phrase_edit, 0);
				} else {

					View currentFocusView = getCurrentFocus();
					if (currentFocusView != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// The emoji panel appears 100 ms after the keyboard is told to hide, so the
					// two are not shown at once.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							smile_layout.setVisibility(View.VISIBLE);
							smile.setImageResource(R.drawable.jxc_keyboard);
							emoji_layout.setVisibility(View.VISIBLE);
						}
					}, 100);
				}
			}
		});
		GridView gridView = (GridView) findViewById(R.id.pic_layout);
		picAdapter = new GridViewAdapter(this);
		gridView.setAdapter(picAdapter);
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (bDelState) {
					bDelState = false;
					picAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		allRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (bDelState) {
					bDelState = false;
					picAdapter.notifyDataSetChanged();
				}
			}
		});
		// initEmoji runs before phrase_edit is assigned. Its click listeners only read phrase_edit
		// later, when an emoji is tapped.
		initEmoji();
		phrase_edit = (EditText) findViewById(R.id.phrase_edit);
		phrase_edit.requestFocus();
		phrase_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the text field always ends with the emoji bar visible in keyboard mode
				// and the emoji panel hidden.
				if (smile_layout.getVisibility() != View.VISIBLE) {
					smile_layout.setVisibility(View.VISIBLE);
					smile.setImageResource(R.drawable.jxc_emoji);
					emoji_layout.setVisibility(View.GONE);

				} else {
					if (emoji_layout.getVisibility() == View.VISIBLE) {
						smile_layout.setVisibility(View.VISIBLE);
						smile.setImageResource(R.drawable.jxc_emoji);
						emoji_layout.setVisibility(View.GONE);
					}
				}
				if (bDelState) {
					bDelState = false;
					picAdapter.notifyDataSetChanged();
				}
			}
		});
		Intent intent = getIntent();
		from = getIntent().getIntExtra("upload_from_where", 0);
		boolean bUploadToThis = intent.getBooleanExtra(
				"upload_to_this_albums", false);
		// Without "upload_to_this_albums", type stays 0. With it, "home_time_state" chooses
		// between type 2 and type 1, and the album id comes from "albums_gid".
		if (!bUploadToThis) {// 如果不是相册详情页跳入则默认上传到相册广场
			type = 0;
		} else {
			boolean bHomeTime = intent.getBooleanExtra("home_time_state",
					false);
			gid = intent.getIntExtra("albums_gid", 0);
			if (bHomeTime) {
				type = 2;// 照片属于时光记录版块，则type为2
			} else {
				type = 1;// 照片属于普通相册版块，则type为1
			}
		}
		// The album chooser returns with request 1005 and gets the current selection so it can
		// pre-check those albums.
		if (from != 0 && type == 0) {// 不是某个相册里上传的，先选相册
			albumsNameText = (TextView) findViewById(R.id.albums_name);
			albumsNameText.setVisibility(View.VISIBLE);
			albumsNameText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(new Intent(UploadPhraseActivity.this, RetransmissionActivity.class)
							.putExtra("choosen_albums_gids", chosenGid), 1005);
				}
			});
		}
		boolean bCamera = intent.getBooleanExtra("from_gallery_of_camera",
				false);
		// Opening the camera only on a fresh start keeps a recreated activity from launching it
		// again. The HeadImageManager request code makes a cancel close this screen.
		if (bCamera && savedInstanceState == null) {
			startCameraCapture(true);
		}
	}

	/**
	 * 实现事件监听
	 */
	@Override
	public void onClick(View v) {
		int tag = v.getId();
		switch (tag) {
		case R.id.actionbar_left:
			// The back button in the action bar first closes an open emoji panel. Only when no
			// panel is open does it delete the temp photo files and leave.
			if (smile.getVisibility() == View.VISIBLE) {
				if (emoji_layout.getVisibility() == View.VISIBLE) {
					emoji_layout.setVisibility(View.GONE);
					smile_layout.setVisibility(View.GONE);
					return;
				}
			}
			delAllFile();
			finish();
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// With the emoji bar or panel visible, back only hides them through onBackPressed.
			// Otherwise temp files are deleted, and in the "life" target the user returns to
			// HomeActivity with index "4".
			if (smile_layout.getVisibility() == View.VISIBLE
					|| emoji_layout.getVisibility() == View.VISIBLE) {
				onBackPressed();
				return true;
			}
			delAllFile();
			Intent intent = new Intent();
			if (Constants.targetActivity.equals("life")) {
				intent.putExtra("index", "4");
				intent.setClass(UploadPhraseActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
		if (smile_layout.getVisibility() == View.VISIBLE
				|| emoji_layout.getVisibility() == View.VISIBLE) {
			emoji_layout.setVisibility(View.GONE);
			smile_layout.setVisibility(View.GONE);
		} else {
			delAllFile();
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending camera photo with both files is saved, under the keys onCreate checks
		// when the activity is recreated.
		if (pic != null && pic.imageFile != null && pic.hdImageFile != null) {
			outState.putString("camera_image_file", pic.imageFile.getAbsolutePath());
			outState.putString("camera_hd_image_file", pic.hdImageFile.getAbsolutePath());
		}
	}

	private void showPopupWindow() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = mLayoutInflater.inflate(R.layout.head_img_popupwindow,
				null);
		// Full screen popup with a transparent background. Focusable and outside-touchable let the
		// popup take the back key and outside taps.
		final PopupWindow mPopupWindow = new PopupWindow(layout,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM,
				0, -30);
		assert layout != null;
		// Options opened from this popup use this screen's own request codes, so cancelling the
		// camera or picker keeps the screen open.
		layout.findViewById(R.id.take_pic).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mPopupWindow.dismiss();
						startCameraCapture(false);
					}
				});
		layout.findViewById(R.id.choose_pic).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mPopupWindow.dismiss();
						startGalleryIntent(false);
					}
				});
		layout.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mPopupWindow.dismiss();
					}
				});
	}

	/**
	 * 调用相机拍照，原图存入高清文件，压缩图稍后存入普通文件
	 */
	private void startCameraCapture(boolean bFromOtherActivity) {
		File imageFile;
		File hdImageFile;
		try {
			// Both files share one timestamp. The camera writes the full size image into
			// hdImageFile through EXTRA_OUTPUT, and setPic later writes the compressed copy into
			// imageFile.
			long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
			imageFile = File.createTempFile(imageName + currentTimeMillis,
					".jpg", getExternalCacheDir());
			hdImageFile = File.createTempFile(hdImageName + currentTimeMillis,
					".jpg", getExternalCacheDir());
		} catch (IOException e) {
			View alertDialogRoot = getLayoutInflater().inflate(
					R.layout.alert_dialog_text, null);
			assert alertDialogRoot != null;
			((TextView) alertDialogRoot.findViewById(R.id.dialog_text))
					.setText("存储卡不可用，请检查您是否插好外部存储卡");
			new AlertDialog.Builder(this).setView(alertDialogRoot)
					.setPositiveButton("确定", null).show();
			return;
		}
		pic = new Pic();
		pic.imageFile = imageFile;
		pic.hdImageFile = hdImageFile;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(hdImageFile));
		// The choice of request code decides what a cancel does. The HeadImageManager code makes
		// onActivityResult finish the activity, and this screen's code does not.
		if (bFromOtherActivity) {
			startActivityForResult(takePictureIntent,
					HeadImageManager.Intent_Flag_From_Camera);
		} else {
			startActivityForResult(takePictureIntent,
					This_Activity_Intent_Flag_From_Camera);
		}
	}

	private void startGalleryIntent(boolean bFromOtherActivity) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent galleryIntent = new Intent(this,
					SystemAlbumsListActivity.class);
			// Tells the picker how many photos are already chosen.
			galleryIntent.putExtra("has_choose_num", picList.size());
			if (bFromOtherActivity) {
				startActivityForResult(galleryIntent,
						HeadImageManager.Intent_Flag_From_Gallery);
			} else {
				startActivityForResult(galleryIntent,
						This_Activity_Intent_Flag_From_Gallery);
			}
		} else {
			Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shrinks the camera photo to fit 768 by 1024 and fixes its rotation, writes a JPEG of quality
	 * 70 into pic.imageFile, then adds pic to picList and clears the field. If writing fails, pic
	 * is not added.
	 */
	private void setPic(String imageFilePath) {
		int targetW = 768;
		int targetH = 1024;
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		// The sizes are passed as (1024, 768), so width is compared with 1024 and height with 768.
		// For a 3264 by 2448 photo both ratios round to 3; the decoder may round that down to a
		// power of two and decode 1632 by 1224.
		int inSampleSize = calculateInSampleSize(bmOptions, targetH, targetW);
		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);

		Matrix mix = new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		// The scale fits the sampled image into 768 wide and 1024 high, with width and height
		// swapped in the check for 90 or 270 degree turns. Example: 1632 by 1224 with no turn
		// gives min(0.47, 0.84) = 0.47, so about 768 by 576. The scale is not capped at 1, so a
		// small image is enlarged.
		float sx = Math.min((float) targetW / photoW, (float) targetH / photoH);
		if (orientation == 90 || orientation == 270) {
			sx = Math.min((float) targetH / photoW, (float) targetW / photoH);
		}
		// preRotate then preScale yields a matrix that scales first and rotates second, so the fit
		// computed above holds after the turn.
		mix.preScale(sx, sx);// 按比例缩放
		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), mix, true);
		// createBitmap can return the source bitmap itself; the source is recycled only when a new
		// bitmap was made, so the one written below stays usable.
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
			bitmap = null;
		}
		try {

			FileOutputStream out = new FileOutputStream(pic.imageFile.getAbsolutePath());
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(),
					out);
			out.close();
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
	 * Same resize, rotation and JPEG steps as setPic(String), but the result goes to
	 * destImageFilePath and picList is not touched; the caller adds the Pic.
	 */
	private void setPic(String imageFilePath, String destImageFilePath) {
		int targetW = 768;
		int targetH = 1024;
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		int inSampleSize = calculateInSampleSize(bmOptions, targetH, targetW);
		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);

		Matrix mix = new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		float sx = Math.min((float) targetW / photoW, (float) targetH / photoH);
		if (orientation == 90 || orientation == 270) {
			sx = Math.min((float) targetH / photoW, (float) targetW / photoH);
		}
		mix.preScale(sx, sx);// 按比例缩放
		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), mix, true);
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
			bitmap = null;
		}
		try {

			FileOutputStream out = new FileOutputStream(destImageFilePath);
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(),
					out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int getImageQuality() {
		return 70;
	}

	/**
	 * Returns the smaller of the two rounded size ratios, or 1 when the image already fits.
	 * Example: 2000 by 1000 against 1024 by 768 gives round(1.95) = 2 and round(1.30) = 1, so 1.
	 * Using the smaller ratio keeps the decoded image at least as large as requested on one side.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Maps the EXIF orientation to a clockwise angle. Flips, undefined values and read errors give
	 * 0, and the image is then written without turning.
	 */
	private int getImageOrientation(String imageFilePath) {
		int degree = 0;
		try {
			ExifInterface exifFirst = new ExifInterface(imageFilePath);
			int orientation = exifFirst.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return degree;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK.
		if (resultCode == -1) {
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera
					|| requestCode == This_Activity_Intent_Flag_From_Camera) {
				setPic(pic.hdImageFile.getAbsolutePath());
			} else if (requestCode == HeadImageManager.Intent_Flag_From_Gallery
					|| requestCode == This_Activity_Intent_Flag_From_Gallery) {
				// A picked photo's original file becomes hdImageFile with bGallery set, so deletes
				// never remove the user's original. Only the compressed temp copy belongs to this
				// screen.
				ArrayList<String> selectedPhotosPathList = data
						.getStringArrayListExtra("choose_albums_list");
				assert selectedPhotosPathList != null;
				for (String selectedPhotosPath : selectedPhotosPathList) {
					Pic pic = new Pic();
					pic.hdImageFile = new File(selectedPhotosPath);
					long currentTimeMillis = Calendar.getInstance()
							.getTimeInMillis();
					try {
						pic.imageFile = File.createTempFile(imageName
								+ currentTimeMillis, ".jpg",
								getExternalCacheDir());
						setPic(selectedPhotosPath,
								pic.imageFile.getAbsolutePath());
						pic.bGallery = true;
						picList.add(pic);
					} catch (IOException e) {
						Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡",
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				picAdapter.notifyDataSetChanged();
			} else if (requestCode == 1005) {
				// Replaces the album selection with the chooser's result. albumsNameText exists
				// only when the chooser link was set up in onCreate.
				String chosenNames = data.getStringExtra("choosen_albums_names");
				ArrayList<Integer> chosenGids = data
						.getIntegerArrayListExtra("choosen_albums_gids");
				albumsNameText.setText(chosenNames);
				chosenGid.clear();
				chosenGid.addAll(chosenGids);
			}
		} else {
			// On cancel or failure, the camera's two empty temp files are deleted. If the camera
			// or picker was opened directly on entry, with the HeadImageManager codes, the whole
			// screen closes, since it has no photo to work on.
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera
					|| requestCode == This_Activity_Intent_Flag_From_Camera) {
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
			if (requestCode == HeadImageManager.Intent_Flag_From_Gallery
					|| requestCode == HeadImageManager.Intent_Flag_From_Camera) {
				finish();
			}
		}
	}

	/**
	 * Deletes every compressed file and every camera full size file, keeps gallery originals, and
	 * empties picList. The back and cancel paths call it before leaving.
	 */
	private void delAllFile() {
		if (picList != null && picList.size() > 0) {
			for (Pic pic : picList) {
				if (pic != null) {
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
				}
			}
			picList.clear();
		}

	}

	private void doUploadPic() {
		ArrayList<File> picFileList = new ArrayList<File>();
		if (picList != null && picList.size() > 0) {
			for (Pic pic : picList) {
				picFileList.add(pic.imageFile);
			}
			// Album targets: type 0 needs at least one album picked through the chooser, and other
			// types use the single gid from the intent.
			ArrayList<Integer> gids=new ArrayList<Integer>();
			if(type == 0){
				if(chosenGid == null||chosenGid.size() <= 0){
					Toast.makeText(this, "请选择相册", Toast.LENGTH_LONG).show();
					return;
				}
				gids.addAll(chosenGid);
			}else{
				gids.add(gid);
			}
			Editable editable = phrase_edit.getText();
			assert editable != null;
			String phrase = editable.toString().trim();
			showProgress("提交中...");
			try {
				// Only the compressed files are sent here. Full size images are handed to
				// UploadService after success when bNeedUploadHD is set.
				CommunityHttpClient.uploadpic(this, gids, picFileList,
						phrase, type,
						new CommunityHttpResponseHandler<UploadReturnEntity>() {
							@Override
							public void onSuccess(
									UploadReturnEntity response) {
								UploadPhraseActivity.this.closeProgress();
								// Without a full size upload, all local files except gallery
								// originals are deleted at once.
								if (!bNeedUploadHD) {
									for (Pic pic : picList) {
										pic.imageFile.delete();
										if (!pic.bGallery) {
											pic.hdImageFile.delete();
										}
									}
									picList.clear();
								} else {
									if (response != null) {// 如果有高清图片需要后台上传,那么整理交给上传服务的数据
										if (response.picIds != null
												&& response.picIds.size() > 0) {

											// Pairs the server's returned ids with picList by
											// index, so the i-th id must belong to the i-th file
											// sent. Full size files stay on disk for the service
											// to read.
											for (int i = 0; i < response.picIds
													.size(); i++) {
												HashMap<String, Object> uploadData = new HashMap<String, Object>();
												uploadData.put("gid",
														response.picIds.get(i));
												uploadData
														.put("hdpic_file",
																picList.get(i).hdImageFile);
												uploadData.put("bGallery",
														picList.get(i).bGallery);
												needUploadData.add(uploadData);
											}
										}
										// 如果服务未开启就先开启服务，然后把待上传的高清图片数据交给服务
										boolean bRunning = Utils
												.isServiceRunning(
														UploadPhraseActivity.this,
														"com.zalvavan.jiajiabang.albums.UploadService");
										// The entries are added to the service's static list in
										// both branches. startService only asks for the service to
										// start, so the list is filled right after that request.
										if (bRunning) {
											UploadService.needUploadData
													.addAll(needUploadData);
										} else {
											UploadPhraseActivity.this.startService(new Intent(
													UploadPhraseActivity.this,
													UploadService.class));
											UploadService.needUploadData
													.addAll(needUploadData);
										}
									}
								}
								Toast.makeText(UploadPhraseActivity.this,
										"上传成功", Toast.LENGTH_LONG).show();

								// 2002 and 2003 return RESULT_OK to the caller, with 2003 also
								// carrying the time record entity for type 2. 2004 just finishes.
								// Any other value leaves the screen open after the toast.
								if (from == 2002) {
									Intent intent = new Intent(
											UploadPhraseActivity.this,
											PersonalAlbumsSettingActivity.class);
									UploadPhraseActivity.this.setResult(RESULT_OK, intent);
									UploadPhraseActivity.this.finish();
								} else if (from == 2003) {
									Intent intent = new Intent(
											UploadPhraseActivity.this,
											AlbumsPhotoListActivity.class);
									if (UploadPhraseActivity.this.type == 2
											&& response != null) {
										intent.putExtra(
												"upload_to_home_time_data",
												response.albumsPicHomeTimeEntity);
									}
									UploadPhraseActivity.this.setResult(RESULT_OK, intent);
									UploadPhraseActivity.this.finish();
								} else if (from == 2004) {
									UploadPhraseActivity.this.finish();
								}
							}

							@Override
							public void onFailure(ErrorEntity errorInfo) {
								UploadPhraseActivity.this.closeProgress();
								Toast.makeText(UploadPhraseActivity.this,
										errorInfo.errMsg, Toast.LENGTH_LONG)
										.show();
								// Error code "000001" marks the user as invalid and hands control
								// to CustomApplication.invalidUser.
								if (errorInfo.errCode
										.equals("000001")) {// 非法用户，需要重新登录
									CustomApplication customApplication = (CustomApplication) UploadPhraseActivity.this.getApplication();
									customApplication
											.invalidUser(UploadPhraseActivity.this);
								}
							}

							@Override
							public void onFailure(Object errorInfo) {
								UploadPhraseActivity.this.closeProgress();
							}
						});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "未找到文件异常", Toast.LENGTH_SHORT).show();
				closeProgress();
			}
		} else {
			Toast.makeText(this, "请增加照片", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Created on the main thread, so UI work from OSS callbacks and poster threads runs here.
	 * Codes 0 to 3 are publish outcomes, and 4 marks one finished OSS upload.
	 */
	Handler hand = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:

					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "发布失败!", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "发布成功!", Toast.LENGTH_SHORT)
							.show();
					// On success in the "life" target, HomeActivity opens with index "4". Other
					// targets just finish.
					Intent intent =new Intent();
					if (Constants.targetActivity.equals("life")) {
						intent.putExtra("index", "4");
						intent.setClass(UploadPhraseActivity.this, HomeActivity.class);
						startActivity(intent);
						finish();
					}else {
						finish();
					}
					break;
				case 2:

					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "参数异常!", Toast.LENGTH_SHORT).show();
					break;
				case 3:

					closeProgress();
					Toast.makeText(UploadPhraseActivity.this, "网络异常!", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					// 所有图片上传完成后再发布
					if (picFileList.size() == photoCount) {
						photoCount = 0;
						submitMessage();

					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 把图片上传到OSS，全部上传成功后发布
	 */
	private void doUploadPicByIbsApp() {
		// Clears the path list and the key buffer so a second tap does not reuse an earlier
		// attempt's results.
		picFileList.clear();
		imgurlBuffer.setLength(0);
		if (picList != null && picList.size() > 0) {
			showProgress(R.string.talk_loading);
			for (Pic pic : picList) {
				picFileList.add(pic.imageFile.toString());
			}


				// All uploads start at once. Keys are added in the order uploads finish, not in
				// grid order, each followed by a comma, so keys "a" and "b" give "a,b,".
				for (int i = 0; i < picFileList.size(); i++) {
					String filePath = picFileList.get(i);

					OssUtils.upload(filePath, Constants.ImageType.MESSAGE.toString(), new OssHandler() {
						@Override
						public void onSuccess(String objectKey) {
							imgurlBuffer.append(objectKey + ",");
							photoCount++;
							Message msg = new Message();
							msg.what = 4;
							hand.sendMessage(msg);

						}

						@Override
						public void onFailure(String objectKey, OSSException ossException) {
							hand.sendEmptyMessage(3);
						}
					});
				}

		} else {
			Toast.makeText(this, "请增加照片", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the form for the target chosen by Constants.targetActivity. It sends the untrimmed
	 * text and the comma-joined OSS keys, then posts on a worker thread whose result returns
	 * through hand.
	 */
	public void submitMessage() {
		String messageInfo = phrase_edit.getText().toString();
		String imgurl;
		if(imgurlBuffer==null){
			imgurl="";
		}else
		{
			imgurl=imgurlBuffer.toString();
		}

		if (Constants.targetActivity.equals("life")) {
			params.clear();
			params.add(new BasicNameValuePair("userId", userId));
			params.add(new BasicNameValuePair("content", messageInfo));
			params.add(new BasicNameValuePair("imageUrl", imgurl));
			int life_type = 0;
			// Maps Constants.centerType to the life_type field: Family is 0, Near is 1, City is 2,
			// and any other value stays 0.
			switch (Constants.centerType) {
				case Family:
					life_type = 0;
					break;

				case Near:
					life_type = 1;
					break;

				case City:
					life_type = 2;
					break;

				default:
					break;
			}
			params.add(new BasicNameValuePair("life_type", life_type + ""));
			urlStr = "http://203.0.113.9/ibsApp/ibs/addLifeCircleInfo";
			new LifeMessageInsertThread().start();
		} else {
			params.clear();
			params.add(new BasicNameValuePair("imageUrl", imgurl));
			params.add(new BasicNameValuePair("userId", userId));
			params.add(new BasicNameValuePair("messageInfo", messageInfo));
			urlStr = "http://203.0.113.9/ibsApp/ibs/insertTalk";
			new TalkInsertThread().start();
		}

	}

	/**
	 * Posts the life circle entry and turns the reply string into a handler code. "false" gives 0,
	 * "true" 1, "fail" 2 and "none" 3. Any other reply sends nothing, so the progress dialog stays
	 * open.
	 */
	class LifeMessageInsertThread extends Thread {
		@Override
		public void run() {
			LifeCircleHttp lifeHttp  = new LifeCircleHttp();

			String result = lifeHttp.addLifeCircleInfo(urlStr, params);
			Message msg = new Message();

			if ("false".equals(result)) {
				msg.what = 0;
				hand.sendMessage(msg);
			}else if ("true".equals(result)) {
				msg.what = 1;
				hand.sendMessage(msg);
			}else if ("fail".equals(result)) {
				msg.what = 2;
				hand.sendMessage(msg);
			}else if ("none".equals(result)) {
				msg.what = 3;
				hand.sendMessage(msg);
			}

		}
	}

	/**
	 * Same as LifeMessageInsertThread for the talk endpoint, except that "error_null" maps to 2
	 * and "exception" to 3.
	 */
	public class TalkInsertThread extends Thread {
		@Override
		public void run() {
			TalkListHttp talkHttp = new TalkListHttp();

			String result = talkHttp.httpTalkInsert(urlStr, params);
			Message msg = new Message();

			if ("false".equals(result)) {
				msg.what = 0;
				hand.sendMessage(msg);
			} else if ("true".equals(result)) {
				msg.what = 1;
				hand.sendMessage(msg);
			} else if ("error_null".equals(result)) {
				msg.what = 2;
				hand.sendMessage(msg);
			} else if ("exception".equals(result)) {
				msg.what = 3;
				hand.sendMessage(msg);
			}

		}
	}

	String userId;

	/**
	 * Builds one 7-column GridView per emoji page, adds a row of page dots with the first one
	 * dark, and connects both to the ViewPager.
	 */
	private void initEmoji() {
		handleData();
		pageViews = new ArrayList<View>();
		emojiAdapters = new ArrayList<EmojiAdapter>();

		for (List<Emoji> emojiList : emojiLists) {
			GridView view = new GridView(this);
			EmojiAdapter adapter = new EmojiAdapter(emojiList);
			view.setAdapter(adapter);
			emojiAdapters.add(adapter);
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Looks up the emoji through the adapter of the page now shown, which is the
					// grid that was tapped.
					Emoji emoji = (Emoji) emojiAdapters.get(
							emojiViewPager.getCurrentItem()).getItem(position);
					int selection = phrase_edit.getSelectionStart();
					if (emoji.resid == R.drawable.emoji_del) {
						Editable editable = phrase_edit.getText();
						assert editable != null;
						String text = editable.toString();
						// The delete key removes one character before the cursor. When that
						// character is "]", it removes back to the nearest "[" before it, so a
						// whole emoji code goes at once.
						if (selection > 0) {
							String text2 = text.substring(selection - 1, selection);
							if ("]".equals(text2)) {
								// 光标前是表情则整个删除
								int start = text.lastIndexOf("[", selection - 1);
								if (start >= 0) {
									phrase_edit.getText().delete(start, selection);
									return;
								}
							}
							phrase_edit.getText().delete(selection - 1,
									selection);
						}
					}
					// Inserts the emoji's code text at the cursor, drawn as its image through
					// addFace.
					if (!TextUtils.isEmpty(emoji.character)) {
						SpannableString spannable = addFace(emoji.resid,
								emoji.character);
						Editable editable = phrase_edit.getText();
						assert editable != null;
						editable.insert(selection, spannable);
					}
				}

			});
			view.setNumColumns(7);
			view.setBackgroundColor(0);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}

		LinearLayout point_layout = (LinearLayout) findViewById(R.id.point_layout);
		pointViews = new ArrayList<ImageView>();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.white_dot);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			point_layout.addView(imageView, layoutParams);
			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.black_dot);
			}
			pointViews.add(imageView);
		}

		emojiViewPager = (ViewPager) findViewById(R.id.emojiViewPager);
		emojiViewPager.setAdapter(new ViewPagerAdapter(pageViews));
		emojiViewPager.setCurrentItem(0);
		emojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Darkens the dot for the selected page and lightens all others.
				for (int i = 0; i < pageViews.size(); i++) {
					if (position == i) {
						pointViews.get(i).setBackgroundResource(
								R.drawable.black_dot);
					} else {
						pointViews.get(i).setBackgroundResource(
								R.drawable.white_dot);
					}
				}
			}

			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
	}

	/**
	 * Returns the name as text with an ImageSpan over all of it, so the field keeps the code for
	 * sending while showing the image. An empty name gives null.
	 */
	public SpannableString addFace(int resId, String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		ImageSpan imageSpan = new ImageSpan(this, bitmap);
		SpannableString spannableString = new SpannableString(name);
		spannableString.setSpan(imageSpan, 0, name.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	private void handleData() {
		EmojiHelper emojiHelper = EmojiHelper
				.getInstance(getApplicationContext());
		allEmojis = emojiHelper.getAllEmojis();
		// Page count is the ceiling of size over pageSize. With 45 emojis: 45 / 20 = 2, remainder
		// 5, so 3 pages.
		int pageCount = allEmojis.size() / pageSize;
		int value = allEmojis.size() % pageSize;
		if (value != 0) {
			pageCount++;
		}
		for (int i = 0; i < pageCount; i++) {
			emojiLists.add(getData(i));
		}
	}

	/**
	 * Returns pageSize emojis starting at page * pageSize, padded with blank Emoji objects.
	 * Because padding always reaches pageSize, every page also gets a delete key, making 21
	 * entries. For page 2 of 45 that is 5 emojis, 15 blanks and the delete key.
	 */
	private List<Emoji> getData(int page) {
		int startIndex = page * pageSize;
		int endIndex = startIndex + pageSize;
		if (endIndex > allEmojis.size()) {
			endIndex = allEmojis.size();
		}
		List<Emoji> list = new ArrayList<Emoji>();
		list.addAll(allEmojis.subList(startIndex, endIndex));
		if (list.size() < pageSize) {
			for (int i = list.size(); i < pageSize; i++) {
				Emoji object = new Emoji();
				list.add(object);
			}
		}
		if (list.size() == pageSize) {
			Emoji object = new Emoji();
			object.resid = R.drawable.emoji_del;
			list.add(object);
		}
		return list;
	}

	/**
	 * Serves the prebuilt page views. Each view is its own key object, which is why
	 * isViewFromObject compares by identity.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private List<View> pageViews;

		public ViewPagerAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		public int getCount() {
			return pageViews.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	/**
	 * Count is fixed at construction. Cells are sized by the emoji_size dimension; the delete key
	 * shows its icon, blanks show nothing, and other cells show their emoji.
	 */
	public class EmojiAdapter extends BaseAdapter {

		private int size = 0;

		private LayoutInflater inflater = LayoutInflater
				.from(UploadPhraseActivity.this);

		private List<Emoji> data;

		public EmojiAdapter(List<Emoji> data) {
			this.data = data;
			this.size = data.size();
		}

		public int getCount() {
			return size;
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			Emoji emoji = data.get(position);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.emoji_item, null);
				assert convertView != null;
				viewHolder.iv_face = (ImageView) convertView
						.findViewById(R.id.emoji);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			int itemHeight = getResources().getDimensionPixelSize(
					R.dimen.emoji_size);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			if (emoji.resid == R.drawable.emoji_del) {
				viewHolder.iv_face.setImageResource(emoji.resid);
			} else if (TextUtils.isEmpty(emoji.character)) {
				viewHolder.iv_face.setImageDrawable(null);
			} else {
				viewHolder.iv_face.setTag(emoji);
				viewHolder.iv_face.setImageResource(emoji.resid);
			}
			return convertView;
		}

		class ViewHolder {
			public ImageView iv_face;
		}
	}

	public void showProgress() {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, null, false, null);
		}
	}

	/**
	 * Reuses an open dialog by changing its message. closeProgress sets the field to null so the
	 * next call creates a new one.
	 */
	public void showProgress(String str) {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, str, false, null);
		} else {
			mCustomProgress.setMessage(str);
			mCustomProgress.show();
		}
	}

	public void showProgress(int resId) {
		String str = getString(resId);
		showProgress(str);
	}

	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	private class PicViewHolder {
		ImageView headImg;
		TextView name;
		ImageView deleteBtn;
		RelativeLayout root_layout;
	}

	/**
	 * Lists the photos followed by one add cell. Tapping a photo cell deletes that photo; tapping
	 * the add cell opens the camera or picker popup.
	 */
	public class GridViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// All three branches give picSize + 1, the extra cell being the add button.
			int picSize = picList.size();
			int count = 0;
			if (picSize == 3) {
				count = picSize + 1;
			} else if (picSize == 0) {
				count = picSize + 1;
			} else {
				count = picSize + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			PicViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.albums_detail_gridview_item, null);
				viewHolder = new PicViewHolder();
				assert convertView != null;
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.name);// 非必需属性
				viewHolder.headImg = (ImageView) convertView
						.findViewById(R.id.headImg);
				viewHolder.deleteBtn = (ImageView) convertView
						.findViewById(R.id.deleteBtn);
				viewHolder.root_layout = (RelativeLayout) convertView
						.findViewById(R.id.root_layout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (PicViewHolder) convertView.getTag();
			}
			viewHolder.name.setVisibility(View.GONE);
			viewHolder.root_layout.setVisibility(View.VISIBLE);
			int addPosition = picList.size();
			// The add cell is the one at index picList.size(). It is hidden at position 3, so with
			// three photos no add button shows.
			if (position - addPosition == 0 || addPosition == 0) {
				// 最后一格为添加图片按钮
				viewHolder.deleteBtn.setVisibility(View.GONE);
				Bitmap addBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.add_pircture);
				viewHolder.headImg.setImageBitmap(addBitmap);
				viewHolder.root_layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						showPopupWindow();
						View currentFocusView = getCurrentFocus();
						if (currentFocusView != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				if (position == 3) {
					viewHolder.root_layout.setVisibility(View.GONE);
				}
			} else {
				final Pic pic = picList.get(position);
				viewHolder.deleteBtn.setVisibility(View.VISIBLE);
				// Decodes the compressed file on each getView call to show the thumbnail.
				Bitmap bitmap = BitmapFactory.decodeFile(pic.imageFile
						.getAbsolutePath());
				viewHolder.headImg.setImageBitmap(bitmap);
				viewHolder.root_layout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(
									View view) {
								// Deletes the compressed file and the camera full size file, keeps
								// a gallery original, and removes the photo from the list.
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

	}

}
