/*
 * Creates an album from a name the user types, a cover image and a set of chosen members, then
 * uploads it with CommunityHttpClient.albumcreate. The cover starts as one of five bundled
 * drawables picked at random. Tapping the cover opens a popup leading to the camera or the
 * gallery, and onActivityResult passes either result to a crop request whose bitmap is written to
 * a temp JPEG in the external cache. The member list comes back from InviteNavigationActivity and
 * fills chosenFamily and needSendMsgList. On submit, a missing or empty temp file is first filled
 * with the default cover, and the temp file is deleted in onDestroy.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.models.AlbumsEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.utils.HeadImageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class CreateAlbumsActivity extends ActionBarFragmentActivity implements OnClickListener{
	private ImageView cover ;
	/**
	 * Picked once in onCreate, so the cover shown on screen and the one uploaded when nothing else
	 * is chosen are the same drawable.
	 */
	private int indexDefaultCover;
	private int[] defaultCoverArray = new int[]{
			R.drawable.jxc_xiugaifengmianshezhi1,
			R.drawable.jxc_xiugaifengmianshezhi2, 
			R.drawable.jxc_xiugaifengmianshezhi3,
			R.drawable.jxc_xiugaifengmianshezhi4, 
			R.drawable.jxc_xiugaifengmianshezhi5
	};

	/**
	 * Every member string returned by the invite screen, from both of its lists combined; passed
	 * as the mobiles argument of the upload.
	 */
	private ArrayList<String> chosenFamily = new ArrayList<String>() ;
	private TextView numText; //选择版主的数量 
	/**
	 * Subset of chosenFamily flagged by the invite screen as needing a message; handed back to the
	 * caller on success under "need_to_send_message_user".
	 */
	private ArrayList<String> needSendMsgList = new ArrayList<String>() ; 
	// region 拍照选图
	private String mImageFilePath;
	private Uri mImageFileUri ;
	private File mImageFile;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The temp cover is removed when the screen goes away, whether or not the album was
		// created.
		if (mImageFile != null) {
			mImageFile.delete();
			mImageFile = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_albums);
		Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		leftBtn.setText(R.string.back);
		leftBtn.setOnClickListener(this);
		title.setText(R.string.create_albums);
		
		cover = (ImageView) findViewById(R.id.cover) ;
		indexDefaultCover = new Random().nextInt(5); // 0-4
		Bitmap defaultBitmap = BitmapFactory.decodeResource(this.getResources(), defaultCoverArray[indexDefaultCover]) ;
		cover.setImageBitmap(defaultBitmap);
		findViewById(R.id.createBtn).setOnClickListener(this);
		findViewById(R.id.cover_layout).setOnClickListener(this);
		findViewById(R.id.add_btn_layout).setOnClickListener(this);
		numText = (TextView) findViewById(R.id.num) ;
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId() ;
		switch (tag) {
		case R.id.actionbar_left:
			finish();
			break;
		case R.id.cover_layout : 
			showPopupWindow();
			break ; 
		case R.id.add_btn_layout : 
			Intent intent = new Intent(this,InviteNavigationActivity.class) ;
			intent.putExtra("invited_join_albums", true) ; //邀请添加管理员
			intent.putExtra("invite_from_where", 2000) ;
			startActivityForResult(intent, 0);
			break ; 
		case R.id.createBtn : 
			onCreateAlbums() ; 
			break ; 
		}
	}
	
	private void showPopupWindow() {
		// The temp file is created before the popup so that the camera output and the crop result
		// both have a destination; if creation fails, the popup is not shown at all.
		if (mImageFile == null) {
			try {
				mImageFile = createImageFile();
			} catch (IOException e) {
				View view = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
				assert view != null;
				TextView dialogText = (TextView) view.findViewById(R.id.dialog_text);
				dialogText.setText("存储卡不可用，请检查您是否插好外部存储卡");
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateAlbumsActivity.this);
				alertDialog.setView(view);
				alertDialog.setPositiveButton("确定", null);
				alertDialog.show();
				return;
			}
		}
		View layout = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.head_img_popupwindow,
				null);
		final PopupWindow mPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		mPopupWindow.setBackgroundDrawable(new PaintDrawable());
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

		assert layout != null;
		layout.findViewById(R.id.take_pic).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startCameraCapture();
				mPopupWindow.dismiss();
			}
		});
		layout.findViewById(R.id.choose_pic).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startGalleryIntent();
				mPopupWindow.dismiss();
			}
		});
		layout.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	}
	
	private void startCameraCapture() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full image into the temp file rather than returning it in the
		// result intent; onActivityResult then crops that same file.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
		startActivityForResult(takePictureIntent, HeadImageManager.Intent_Flag_From_Camera);
	}
	private void startGalleryIntent() {
		Intent galleryIntent = new Intent();
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		// The gallery returns a content URI in the result data, which is cropped directly, so the
		// temp file stays empty until a crop result is written.
		startActivityForResult(galleryIntent, HeadImageManager.Intent_Flag_From_Gallery);
	}
	

	
	private void onCreateAlbums() {
		EditText nameEdit = (EditText) findViewById(R.id.nameEdit) ;
		Editable nameEditable = nameEdit.getText() ;
		assert(nameEditable != null);
		String name = nameEditable.toString().trim();
		if(TextUtils.isEmpty(name)){ //相册名称不能为空 
			Toast.makeText(this, "请输入相册名称", Toast.LENGTH_LONG).show();
			return ;
		}
		// A zero length covers the case where the popup created the file but no crop was ever
		// written, for example when the user cancelled the camera, gallery or crop.
		if (mImageFile == null || mImageFile.length() == 0) {
			// 没有任何选择图片、拍照的操作，使用默认封面
			try {
				if (mImageFile == null) {
					mImageFile = createImageFile();
				}
				// Overwrites whatever the temp file holds with the default drawable, so the upload
				// always has a file with content.
				FileOutputStream out = new FileOutputStream(mImageFilePath);
				Bitmap defaultBitmap = BitmapFactory.decodeResource(CreateAlbumsActivity.this.getResources(),
						defaultCoverArray[indexDefaultCover]);
				// Quality 70 here, whereas cropped covers are written at 90.
				defaultBitmap.compress(Bitmap.CompressFormat.JPEG, getImageQuality(), out);
				out.close();
			} catch (IOException e) {
				View alertDialogRoot = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
				assert alertDialogRoot != null;
				TextView dialogText = (TextView) alertDialogRoot.findViewById(R.id.dialog_text);
				dialogText.setText("存储卡不可用，请检查您是否插好外部存储卡");
				new AlertDialog.Builder(CreateAlbumsActivity.this).setView(alertDialogRoot).setPositiveButton("确定", null).show();
				return ;
			}
		}
		// chosenFamily is empty when no members were picked; the upload is still sent.
		doCreateAlbums(name, mImageFile, chosenFamily) ;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, including a cancel, leaves the current cover and member selection
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera) {
				// The camera wrote into mImageFile through EXTRA_OUTPUT, so the crop source is
				// built from that file and not from the result data.
				mImageFileUri = Uri.fromFile(mImageFile);
				startCropPicture();
			} else if (requestCode == HeadImageManager.Intent_Flag_From_Gallery) { //从相册选择相片
				mImageFileUri = data.getData();
				startCropPicture();
			} else if (requestCode == HeadImageManager.Intent_Flag_From_Crop) {
				Bundle extras = data.getExtras();
				assert (extras != null);
				// The crop was started with return-data set, so the cropped 300x120 bitmap arrives
				// in the extras under "data" instead of in a file.
				Bitmap thePic = (Bitmap) extras.getParcelable("data");
				cover.setImageBitmap(thePic);
				FileOutputStream out;
				try {
					// Replaces the camera capture or the previous cover in the temp file; if
					// thePic is null, the file is truncated to empty and onCreateAlbums falls back
					// to the default cover.
					out = new FileOutputStream(mImageFilePath);
					if (thePic != null) {
						thePic.compress(Bitmap.CompressFormat.JPEG, 90, out);
					}
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					HeadImageManager.showStorageUnavailableDialog(CreateAlbumsActivity.this);
				}
			}else{
				// Any other request code is treated as the result of the invite screen, which
				// onClick starts with request code 0.
				ArrayList<String> needSendList = data.getStringArrayListExtra("need_to_send_message_user"); 
				ArrayList<String> noNeedSendList = data.getStringArrayListExtra("no_need_to_send_message_user") ; 
				// Both lists are rebuilt from scratch, so a second selection replaces the first
				// instead of adding to it.
				chosenFamily.clear();
				needSendMsgList.clear() ;
				// Members who need no message are added first, then those who do; for example,
				// lists of 2 and 3 give a count of 5 in numText.
				if(noNeedSendList != null && noNeedSendList.size()>0){
					chosenFamily.addAll(noNeedSendList) ;
				}
				
				if(needSendList != null && needSendList.size()>0){
					chosenFamily.addAll(needSendList) ;
					needSendMsgList.addAll(needSendList) ; 
				}

				if(chosenFamily != null && chosenFamily.size()>0){ //有选择相应的版主  
					numText.setVisibility(View.VISIBLE);
					numText.setText(chosenFamily.size()+"");
				}else{ //没有选择相应的版主
					numText.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	private File createImageFile() throws IOException {
		String imageFileName = "IMG_" + "community";
		// createTempFile adds a generated part to the prefix, so each call makes a new file; it
		// throws IOException on failure, which both callers turn into a storage dialog.
		File imageFile = File.createTempFile(imageFileName, ".jpg", getExternalCacheDir());
		mImageFilePath = imageFile.getAbsolutePath();
		return imageFile;

	}
	private void startCropPicture() {
		// Relies on an installed activity that handles this crop action; the result returns with
		// Intent_Flag_From_Crop.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(mImageFileUri, "image/*");
		cropIntent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		cropIntent.putExtra("aspectX", 5);
		cropIntent.putExtra("aspectY", 2);
		// outputX outputY 是裁剪图片宽高
		cropIntent.putExtra("outputX", 300);
		cropIntent.putExtra("outputY", 120);
		cropIntent.putExtra("return-data", true);
		startActivityForResult(cropIntent, HeadImageManager.Intent_Flag_From_Crop);
	}
	
	private int getImageQuality() {
		return 70;
	}
	// 创建相册
	private void doCreateAlbums(String title, File cover,ArrayList<String> mobiles) {
		// The progress indicator opened here is closed in each callback and in the
		// FileNotFoundException path.
		showProgress("提交中...") ;
		try {
			CommunityHttpClient.albumcreate(this, title, cover, mobiles, new CommunityHttpResponseHandler<AlbumsEntity>() {

						@Override
						public void onSuccess(AlbumsEntity response) {
							closeProgress() ;
							Toast.makeText(CreateAlbumsActivity.this, "创建成功", Toast.LENGTH_LONG).show();
							
							// This intent only carries the extra back through setResult to the
							// activity that started this one; the class named in it is not
							// launched.
							Intent intent = new Intent(CreateAlbumsActivity.this,CreatedAlbumsListFragment.class) ;
							intent.putExtra("need_to_send_message_user", needSendMsgList) ;
							setResult(Activity.RESULT_OK, intent) ;
							finish() ;
						}

						@Override
						public void onFailure(ErrorEntity errorInfo) {
							closeProgress() ;
							Toast.makeText(CreateAlbumsActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
							// For error code "000001", the application's invalidUser is called
							// after the message is shown.
							if(errorInfo.errCode.equals("000001")){
								CustomApplication application = (CustomApplication) CreateAlbumsActivity.this.getApplication() ; 
								application.invalidUser(CreateAlbumsActivity.this) ; 
							}
						}

						@Override
						public void onFailure(Object errorInfo) {
							closeProgress() ;
						}
					});
		} catch (FileNotFoundException e) {
			closeProgress() ;
			e.printStackTrace();
		}
	}

}
