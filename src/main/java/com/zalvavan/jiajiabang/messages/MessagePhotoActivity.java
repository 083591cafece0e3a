/*
 * Shows one message image full screen, loaded with ImageLoader from the URL in the launching
 * intent. A tap closes the screen, and a long press opens a popup with forward, save and cancel.
 * Save and forward both look up the disk-cached copy of that URL, copy it to a timestamped .jpg in
 * the album directory, and broadcast a media scan. Save then reports the path, while forward hands
 * the path to MessagesUsersActivity. buttonsClick dispatches tagged views; its delete action
 * removes the message through MessagesHelper and broadcasts the deletion so other screens can drop
 * it.
 */
package com.zalvavan.jiajiabang.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.utils.AlbumStorageDirFactory;
import com.zalvavan.jiajiabang.utils.BaseAlbumDirFactory;
import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.utils.FroyoAlbumDirFactory;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.io.File;

public class MessagePhotoActivity extends Activity {
	String groupName;
	/**
	 * Message id from the intent, or -1 when the extra is absent. It is passed unchanged to
	 * forwarding and deletion.
	 */
	int msgId;
	String url;
	String showType;

	ImageView imageView;
	View actionBarView;
	View bottomView;
	View rootView;
	
	private TitleBarView mTitleBarView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.message_photo, null));
		
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		mTitleBarView.setCommonTitle(View.GONE, View.VISIBLE, View.GONE, View.GONE);
		mTitleBarView.setTitleText("照片");
		
		bottomView = findViewById(R.id.bottomView);
		rootView = findViewById(R.id.rootView);
		groupName = getIntent().getStringExtra("EXTRA_MESSAGE_GROUP_NAME");
		url = getIntent().getStringExtra("EXTRA_MESSAGE_URL");
		showType = getIntent().getStringExtra("showType");
		msgId = getIntent().getIntExtra("EXTRA_MESSAGE_ID", -1);
		
		imageView = (ImageView)findViewById(R.id.imageView);
		
		initViewVisible();
		
		initListener();

		// Save and forward later fetch the image from the loader's disk cache under this same url,
		// not from the ImageView.
		ImageLoader.getInstance().displayImage(url, imageView);
		
		CloseMe.add(this);
	}
	
	public void initViewVisible(){
		mTitleBarView.setVisibility(View.GONE);
		
		bottomView.setVisibility(View.GONE);
	}
	
	public void initListener(){
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				PopupWindows win = new PopupWindows(MessagePhotoActivity.this, MessagePhotoActivity.this.imageView);
				// Returning true consumes the long press, so the click listener's finish() does
				// not also run for the same touch.
				win.showAtLocation(rootView, Gravity.CENTER, 0, 0);
				return true;
			}
		});
	}

	/**
	 * Bottom popup built from its own layout, with fade and slide-in animations. Each of its three
	 * buttons is wired in the constructor to act on the enclosing activity's url and msgId.
	 */
	public class PopupWindows extends PopupWindow {
		
		public PopupWindows(Context mContext, View parent) {
			View view = View.inflate(mContext, R.layout.message_photo_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.talk_fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.talk_push_bottom_in_2));
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			// A background drawable, together with the focusable and outside-touchable flags, lets
			// the back key or a tap outside the popup dismiss it.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			update();
			Button forward = (Button) view.findViewById(R.id.message_popupwindows_forward);
			Button save = (Button) view.findViewById(R.id.message_popupwindows_save);
			Button cancel = (Button) view.findViewById(R.id.message_popupwindows_cancel);
			
			forward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						// "hh" is a 12-hour hour, so the stamp alone can repeat. createTempFile
						// keeps names distinct by adding random characters between prefix and
						// suffix.
						String timeStamp = DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()).toString();
						// getAlbumDir returns null when storage is unavailable, and createTempFile
						// then falls back to the system temp directory.
						File saveImg = File.createTempFile(timeStamp, ".jpg", getAlbumDir());
						File cacheImg = ImageLoader.getInstance().getDiscCache().get(url);
						// A missing cache entry or a failed copy surfaces as an exception. The
						// catch below turns it into a failure dialog.
						MessagesHelper.copyFile(cacheImg.getAbsolutePath(), saveImg.getAbsolutePath());
						
						Uri contentUri = Uri.fromFile(saveImg);
					    // The scan broadcast makes the new file visible to gallery apps without
					    // waiting for a full media rescan.
					    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					    mediaScanIntent.setData(contentUri);
					    sendBroadcast(mediaScanIntent);
						String path = saveImg.getAbsolutePath();
						// Unlike save, this branch leaves the popup open and starts the recipient
						// picker with both the message id and the copied file path.
						Intent intent = new Intent(MessagePhotoActivity.this, MessagesUsersActivity.class);
						intent.putExtra("EXTRA_MESSAGE_ID", msgId);
						intent.putExtra("FOR_WORD_IMAGE", path);
						startActivity(intent);
					}catch(Exception e){
						MessageDialog.show(MessagePhotoActivity.this, "转发照片失败");
						e.printStackTrace();
					}
				}
			});
			
			save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						String timeStamp = DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()).toString();
						File saveImg = File.createTempFile(timeStamp, ".jpg", getAlbumDir());
						File cacheImg = ImageLoader.getInstance().getDiscCache().get(MessagePhotoActivity.this.url);
						MessagesHelper.copyFile(cacheImg.getAbsolutePath(), saveImg.getAbsolutePath());
						
						Uri contentUri = Uri.fromFile(saveImg);
					    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					    mediaScanIntent.setData(contentUri);
					    sendBroadcast(mediaScanIntent);
						String path = saveImg.getAbsolutePath();
						MessageDialog.show(MessagePhotoActivity.this, "存储照片成功:"+path);
						// The popup is dismissed only on success; after a failure it stays open so
						// the user can retry or cancel.
						PopupWindows.this.dismiss();
					}catch(Exception e){
						MessageDialog.show(MessagePhotoActivity.this, "存储照片失败");
						e.printStackTrace();
					}
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupWindows.this.dismiss();
				}
			});
		}
	}

	/**
	 * Dispatches on the clicked view's String tag. Tags other than the four handled here do
	 * nothing. The share branch only overrides the transition animation, and forward sends the
	 * message id without an image path.
	 */
	public void buttonsClick(View view){
		String tag = (String)view.getTag();
		if("share".equals(tag)){
			overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
		}else if("forward".equals(tag)){
			Intent intent = new Intent(this, MessagesUsersActivity.class);
			intent.putExtra("EXTRA_MESSAGE_ID", msgId);
			startActivity(intent);
		}else if("save".equals(tag)){
			try{
				String timeStamp = DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()).toString();
				File saveImg = File.createTempFile(timeStamp, ".jpg", getAlbumDir());
				File cacheImg = ImageLoader.getInstance().getDiscCache().get(url);
				MessagesHelper.copyFile(cacheImg.getAbsolutePath(), saveImg.getAbsolutePath());
				
				Uri contentUri = Uri.fromFile(saveImg);
			    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			    mediaScanIntent.setData(contentUri);
			    sendBroadcast(mediaScanIntent);
				String path = saveImg.getAbsolutePath();
				MessageDialog.show(this, "存储照片成功:"+path);
			}catch(Exception e){
				MessageDialog.show(this, "存储照片失败");
				e.printStackTrace();
			}
		}else if("delete".equals(tag)){
			new AlertDialog.Builder(this).setTitle("照片").setMessage("确认删除照片吗?").setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A null return from deleteMessage counts as failure. In that case nothing is
					// broadcast and the screen stays open.
					boolean isDeleted = MessagesHelper.deleteMessage(msgId)!=null;
					if(isDeleted){
						// Listeners on this action learn of the deletion from the delete flag plus
						// the message id and group name.
						Intent intent = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
						intent.putExtra("EXTRA_MESSAGE_DELETE", true);
						intent.putExtra("EXTRA_MESSAGE_ID", msgId);
						intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", groupName);
						sendBroadcast(intent);
						finish();
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	/**
	 * Picks the album factory by SDK level, 8 or above using the Froyo variant. Returns null when
	 * external storage is not mounted or the directory cannot be created. mkdirs returns false
	 * both on failure and when the directory already exists, so exists() separates the two cases.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		AlbumStorageDirFactory mAlbumStorageDirFactory = null;
		if (Build.VERSION.SDK_INT >= 8) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir("家家帮");

			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						return null;
					}
				}
			}

		}
		return storageDir;
	}
}
