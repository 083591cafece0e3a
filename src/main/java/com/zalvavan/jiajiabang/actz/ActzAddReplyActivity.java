/*
 * Lets the user write a text reply to an activity, attach pictures from the camera or an album
 * picker, and publish it. The publish button calls uploadPic. It uploads the compressed copy of
 * each attached picture through OssUtils and collects the returned paths into images. When the
 * callback for the last index arrives, it posts to handler, which calls saveData to send
 * "publishActivityReply". picList is shared by the grid adapter, the upload loop and the result
 * handling. pic carries a camera capture from launch to result and is kept across recreation
 * through the saved instance state.
 */
package com.zalvavan.jiajiabang.actz;

import android.app.Activity;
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
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class ActzAddReplyActivity extends ActionBarFragmentActivity
{
	/**
	 * The counter under the title is rewritten only while the trimmed length is at most 20. Longer
	 * text leaves it showing the last value it was given.
	 */
	public static final int TITLE_SIZE = 20;
	
	private EditText title;
	private TextView titleSize;
	private EditText content;
	private GridViewAdapter picAdapter;
	
	private NoScrollGridView gridView;
	/**
	 * Each Pic holds imageFile, the downscaled JPEG that is shown and uploaded, and hdImageFile,
	 * the camera output or the gallery original.
	 */
	private ArrayList<Pic> picList = new ArrayList<Pic>();
	/**
	 * Set by startCameraCapture before the camera starts. setPic(String) adds it to picList and
	 * clears it once the compressed copy is written.
	 */
	private Pic pic;
	/**
	 * Paths of the files sent to OssUtils, rebuilt from picList on each publish and cleared after
	 * the server answers.
	 */
	private ArrayList<String> picFileList = new ArrayList<String>();
	
	private String userId;
	/**
	 * Replaced in onCreate by the "activityId" intent extra, which is null if the extra is absent.
	 */
	private String activityId = "1";
	
	/**
	 * Collects "path|index," entries as uploads complete; the index records each picture's
	 * position because completion order can differ.
	 */
	private StringBuffer imgurlBuffer;
	/**
	 * Used as temp file name prefixes. String concatenation turns a null value into the text
	 * "null" ahead of the timestamp.
	 */
	private String imageName;
	private String hdImageName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        setContentView(R.layout.bang_add_hudong_layout, 4);
        
        activityId = getIntent().getStringExtra("activityId");
        
        // Only the HD key is tested, but both keys are read. This matches onSaveInstanceState,
        // which writes both or neither.
        if (savedInstanceState != null && savedInstanceState.getString("pendingHdImageFile") != null)
        {
        	pic = new Pic();
        	pic.imageFile = new File(savedInstanceState.getString("pendingImageFile"));
        	pic.hdImageFile = new File(savedInstanceState.getString("pendingHdImageFile"));
        }
        
        CustomApplication customApplication = (CustomApplication) getApplication();
        // With no logged-in user, userId stays null and is sent that way in saveData.
        if (customApplication.user != null)
        {
        	userId = customApplication.user.uid;
        }
		initView();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Both paths must exist so the camera result can still be processed after the activity is
		// recreated.
		if (pic != null && pic.imageFile != null && pic.hdImageFile != null)
		{
			outState.putString("pendingImageFile", pic.imageFile.getAbsolutePath());
			outState.putString("pendingHdImageFile", pic.hdImageFile.getAbsolutePath());
		}
	}
	
	private void initView()
	{
		title = (EditText) findViewById(R.id.bang_title);
		content = (EditText) findViewById(R.id.bang_content);
		gridView = (NoScrollGridView) findViewById(R.id.pic_layout);
        titleSize = (TextView) findViewById(R.id.title_size);
        // The title frame is hidden, so only content is validated and sent, although the title
        // counter listener is still attached.
        findViewById(R.id.tags).setVisibility(View.GONE);
        findViewById(R.id.title_frame).setVisibility(View.GONE);
        
        super.title.setText("发布活动评价");
        super.action.setVisibility(View.VISIBLE);
		super.action.setText("发布");
		
		picAdapter = new GridViewAdapter(this);
		gridView.setAdapter(picAdapter);
		
		super.action.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				uploadPic();
			}
		});
		
		title.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				int length = s.toString().trim().length();
				if (length <= TITLE_SIZE) titleSize.setText(length + "/" + TITLE_SIZE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	private void uploadPic()
	{
		showProgress("正在处理...");
		contentStr = content.getText().toString();
		// An empty content field stops publishing with a dialog, whether or not pictures are
		// attached.
		if(TextUtils.isEmpty(contentStr))
		{
			closeProgress();
			MessageDialog.show(ActzAddReplyActivity.this, "请输入发布内容");
		}
		else
		{
			if(picList == null || picList.isEmpty())
			{
				// With no pictures the server receives a single comma as the images value.
				images = ",";
				saveData();
			}
			else
			{
				showProgress(R.string.talk_loading);
				imgurlBuffer = new StringBuffer();
				// picFileList is rebuilt from picList on each publish.
				picFileList.clear();
				for(int i = 0; i < picList.size(); i++)
				{
					// The compressed imageFile is uploaded, not the HD original.
					picFileList.add(picList.get(i).imageFile.toString());
				}
				for(int i = 0; i < picFileList.size(); i++)
				{
					final int index = i;
					String imgFile = picFileList.get(index);
					// Each upload completes asynchronously, so the loop only starts them and the
					// callbacks assemble the result.
					OssUtils.upload(imgFile, Constants.ImageType.MESSAGE.toString(), new OssHandler()
					{
						@Override
						public void onSuccess(String strPath)
						{
							// Example: two pictures finishing in order give "urlA|0,urlB|1,", and
							// the substring below drops the trailing comma to give
							// "urlA|0,urlB|1".
							imgurlBuffer.append(strPath + "|" + index + ",");
							// Saving is triggered by the callback for the last index in the list.
							if (index == picFileList.size()-1)
							{
								images = imgurlBuffer.substring(0, imgurlBuffer.length()-1);
								handler.sendEmptyMessage(0);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Created while the activity is constructed, so saveData runs on the thread whose looper this
	 * handler was bound to rather than inside the upload callback.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			saveData();
			super.handleMessage(msg);
		}
		
	};
	
	private String contentStr;
	private String images;
	
	private void saveData()
	{
		// Sends user, content, images, activity id and a fixed type "1". A result code of 202
		// closes the screen, and any other code shows the server message.
		HttpClientManager.postRequest(this, "publishActivityReply", new HttpClientHandler(new HttpHandlerMessageBaseEntity())
		{

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message)
			{
				closeProgress();
				// Reset on every answer so a later publish starts from an empty buffer and list.
				picFileList.clear();
				imgurlBuffer = null;
				switch (message.getResultCode())
				{
				case 202:
					finish();
					break;

				default:
					MessageDialog.show(ActzAddReplyActivity.this, message.getResultMsg());
					break;
				}
				
			}
		}, new String[]
		{
			"user_id", userId,
			"reply_content", contentStr,
			"images", images,
			"activity_id", activityId,
			"type", "1"
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// The camera wrote the full-size photo into pic.hdImageFile. setPic downsizes it into
			// pic.imageFile and moves pic into picList.
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera)
			{
				setPic(pic.hdImageFile.getAbsolutePath());
			}
			else if (requestCode == HeadImageManager.Intent_Flag_From_Gallery || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery)
			{
				// The picker returns paths of existing images. Each gets a new temp file for its
				// compressed copy, while hdImageFile points at the original.
				ArrayList<String> selectedPhotosPathList = data.getStringArrayListExtra("choose_albums_list");
				assert selectedPhotosPathList != null;
				for (String path : selectedPhotosPathList)
				{
					Pic pic = new Pic();
					pic.hdImageFile = new File(path);
					long time = Calendar.getInstance().getTimeInMillis();
					try
					{
						pic.imageFile = File.createTempFile(imageName + time, ".jpg", this.getExternalCacheDir());
						setPic(path, pic.imageFile.getAbsolutePath());
						// bGallery stops the delete button from removing the user's original
						// image, because only camera captures are owned by this screen.
						pic.bGallery = true; // 根据这个变量判断是否删除pic.hdImageFile
						picList.add(pic);
					}
					catch (IOException e)
					{
						Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				picAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			// A cancelled or failed capture deletes both temp files created for it and drops the
			// pending pic.
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera)
			{
				if (pic.imageFile != null)
				{
					pic.imageFile.delete();
					pic.imageFile = null;
				}
				if (pic.hdImageFile != null)
				{
					pic.hdImageFile.delete();
					pic.hdImageFile = null;
				}
				pic = null;
			}
			
			// Only the HeadImageManager request codes close the screen. The shown callers pass
			// false, so they use the UploadPhraseActivity codes instead.
			if (requestCode == HeadImageManager.Intent_Flag_From_Gallery || requestCode == HeadImageManager.Intent_Flag_From_Camera)
			{
				finish();
			}
		}
	}

	/**
	 * Decodes imageFilePath, applies the EXIF rotation, scales it to fit 768 by 1024 and writes a
	 * JPEG at quality 70 to destImageFilePath. Failures to write are only logged.
	 */
	private void setPic(String imageFilePath, String destImageFilePath)
	{
		int targetW = 768;
		int targetH = 1024;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, bmOptions);
		// The arguments arrive as reqWidth 1024 and reqHeight 768. For a 3264 by 2448 photo, both
		// ratios round to 3, so it is decoded at about 1088 by 816.
		int scaleFactor = calculateInSampleSize(bmOptions, targetH, targetW);

		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		Matrix mix=new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		
		// For 1088 by 816 with no rotation, the scale is min(768/1088, 1024/816), about 0.706,
		// giving roughly 768 by 576. With 90 or 270 the targets are swapped, so after rotation it
		// fits 768 wide by 1024 high. Images smaller than the target get a scale above 1 and are
		// enlarged.
		float mScale = Math.min((float) targetW / photoW, (float) targetH / photoH );
		if(orientation==90 ||orientation==270){
			mScale = Math.min((float) targetH / photoW, (float) targetW / photoH );
		}
		mix.preScale(mScale, mScale);
		Bitmap correctBmp=Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), bitmap.getHeight(), mix, true);
		// createBitmap can return the source itself, so the source is recycled only when a new
		// bitmap was produced.
		if(!correctBmp.equals(bitmap)){
			bitmap.recycle();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(destImageFilePath);
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(), out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pipeline as the two-argument version, but it writes into the pending pic.imageFile.
	 * Only after a successful write does it add pic to picList and refresh the grid.
	 */
	private void setPic(String imageFilePath)
	{
		int targetW = 768;
		int targetH = 1024;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, bmOptions);
		int scaleFactor = calculateInSampleSize(bmOptions, targetH, targetW);

		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		Matrix mix=new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		
		float mScale = Math.min((float) targetW / photoW, (float) targetH / photoH );
		if(orientation==90 ||orientation==270){
			mScale = Math.min((float) targetH / photoW, (float) targetW / photoH );
		}
		mix.preScale(mScale, mScale);
		Bitmap correctBmp=Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), bitmap.getHeight(), mix, true);
		if(!correctBmp.equals(bitmap)){
			bitmap.recycle();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(pic.imageFile.getAbsolutePath());
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(), out);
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
	 * Returns 1 when the image fits. Otherwise it returns the smaller of the two rounded ratios,
	 * so the decoded bitmap is not reduced far below the target on the tighter side.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth)
		{
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	private int getImageQuality()
	{
		return 70;
	}
	
	/**
	 * Maps the EXIF rotate tags to degrees. Flips, undefined orientation and read errors all yield
	 * 0.
	 */
	private int getImageOrientation(String imageFilePath) {
		ExifInterface exifInterface;
		int exifOrientation;
		int rotate = 0;
		try {
			exifInterface = new ExifInterface(imageFilePath);
			exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (exifOrientation)
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}
	
	/**
	 * Shows one cell per picture in picList plus a trailing add cell that opens the camera or
	 * album popup.
	 */
	public class GridViewAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		public GridViewAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			// Every branch adds one, so the count is always the number of pictures plus the add
			// cell.
			int picCount = picList.size();
			//小于三张显示添加图片    
			if(picCount == 3)
			{
				 picCount += 1;
			}
			else if(picCount == 0)
			{
				picCount += 1;
			}
			else
			{
				picCount += 1;
			}
			return picCount;
		}
		@Override
		public Object getItem(int i)
		{
			return i;
		}
		@Override
		public long getItemId(int i)
		{
			return i;
		}
		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup)
		{
			PicViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.albums_detail_gridview_item, null);
				holder = new PicViewHolder();
				assert convertView != null;
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
				holder.deleteBtn = (ImageView) convertView.findViewById(R.id.deleteBtn);
				holder.root_layout = (RelativeLayout)convertView.findViewById(R.id.root_layout);
				convertView.setTag(holder);
			}
			else
			{
				holder = (PicViewHolder) convertView.getTag();
			}
			
			holder.name.setVisibility(View.GONE);
			holder.root_layout.setVisibility(View.VISIBLE);
			
			final int picCount = picList.size();
			// Position picCount is the add cell, and with an empty list that is position 0.
			if (i - picCount == 0 || picCount == 0)
			{
				holder.deleteBtn.setVisibility(View.GONE);
				Bitmap addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bb_fb_tjpic);
				holder.headImg.setImageBitmap(addBitmap);
				holder.root_layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPopupWindow();
						View focusView = getCurrentFocus();
						if (focusView != null)
						{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				// With three pictures the add cell falls at position 3 and is hidden.
				if(i==3){
					holder.root_layout.setVisibility(View.GONE);
				}
			}
			else
			{
				final Pic pic = picList.get(i);
				
				holder.deleteBtn.setVisibility(View.VISIBLE);
				Bitmap bitmap = BitmapFactory.decodeFile(pic.imageFile.getAbsolutePath());
				holder.headImg.setImageBitmap(bitmap);
				// Tapping a picture removes it. The compressed copy is always deleted, while the
				// HD file is deleted only for camera captures.
				holder.root_layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (pic.hdImageFile != null)
						{
							if (!pic.bGallery)
							{
								pic.hdImageFile.delete();
								pic.hdImageFile = null;
							}
							else
							{
								pic.hdImageFile = null;
							}
						}
						
						if (pic.imageFile != null)
						{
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
		
		private class PicViewHolder
		{
			TextView name;
			ImageView headImg;
			ImageView deleteBtn;
			RelativeLayout root_layout;
		}
	}
	
	private void showPopupWindow()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.head_img_popupwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(layout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		// this is to get the outer area of popupwindow
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable is set, transparent here, so outside touches can dismiss the popup
		// on platform versions that require one.
		ColorDrawable background = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(background);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		// Anchored to the decor view so it shows over the whole window from the bottom.
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, -30);
		assert layout != null;
		View btn = layout.findViewById(R.id.take_pic);
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();
				startCameraCapture(false);
			}
		});
		
		btn = layout.findViewById(R.id.choose_pic);
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();
				startGalleryIntent(false);
			}
		});
		
		btn = layout.findViewById(R.id.cancel);
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * 启动摄像头捕捉图片,分两种情况：从其他Activity里面启动本Activity和直接在本Activity里面操作 Intent_Flag_From_Camera作为其他
	 * Activity里面启动本Activity的Intent的请求码，This_Activity_Intent_Flag_From_Camera作为本
	 * Activity里面调用的Activity的Intent的请求码
	 * 
	 * @param bFromOtherActivity true 从其他Activity里面启动
	 *            本Activity，false local
	 */
	private void startCameraCapture(boolean bFromOtherActivity)
	{
		// Both temp files share one timestamp in their names. The camera writes to hdImageFile,
		// and imageFile later receives the compressed copy.
		File imageFile;
		File hdImageFile;
		try
		{
			long time = Calendar.getInstance().getTimeInMillis();
			imageFile = File.createTempFile(imageName + time, ".jpg", this.getExternalCacheDir());

			hdImageFile = File.createTempFile(hdImageName + time, ".jpg", this.getExternalCacheDir());
		}
		catch (IOException e)
		{
			// Creating the temp files fails when external storage is unusable, and then no capture
			// is started and pic is left unchanged.
			LayoutInflater inflater = getLayoutInflater();
			View alertDialogRoot = inflater.inflate(R.layout.alert_dialog_text, null);
			assert alertDialogRoot != null;
			((TextView) (alertDialogRoot.findViewById(R.id.dialog_text))).setText("存储卡不可用，请检查您是否插好外部存储卡");
			new AlertDialog.Builder(this).setView(alertDialogRoot).setPositiveButton("确定", null).show();
			return;
		}

		// Stored before launching so onActivityResult, or a recreated activity via the saved
		// state, can find both files.
		pic = new Pic();
		pic.imageFile = imageFile;
		pic.hdImageFile = hdImageFile;

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(hdImageFile));
		if (bFromOtherActivity)
		{
			startActivityForResult(takePictureIntent, HeadImageManager.Intent_Flag_From_Camera);
		}
		else
		{
			startActivityForResult(takePictureIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera);
		}
	}

	/**
	 * 启动系统图库选择图片, 分两种情况：从其他Activity里面启动本Activity和直接在本Activity里面操作 Intent_Flag_From_Gallery
	 * 作为其他Activity里面启动
	 * 本Activity的Intent的请求码，This_Activity_Intent_Flag_From_Gallery作为
	 * 本Activity里面调用的Activity的Intent的请求码
	 * 
	 * @param bFromOtherActivity true 从其他Activity里面启动 本Activity，false local
	 */
	private void startGalleryIntent(boolean bFromOtherActivity)
	{
		String state = Environment.getExternalStorageState();
		// The picker is opened only with external storage mounted, and it receives the current
		// picture count as has_choose_num.
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			
			Intent galleryIntent = new Intent(this, SystemAlbumsListActivity.class);
			galleryIntent.putExtra("has_choose_num", picList.size());
			
			if (bFromOtherActivity)
			{
				startActivityForResult(galleryIntent, HeadImageManager.Intent_Flag_From_Gallery);
			}
			else
			{
				startActivityForResult(galleryIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery);
			}
		}
		else
		{
			Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
		}
	}
}
