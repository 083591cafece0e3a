/*
 * Shows one image full screen and offers forward and save actions on long press. onCreateView
 * reads the "imagePath" argument, and initView picks a source: a path starting with "file" is
 * decoded straight into the ImageView, while any other path is loaded through the shared
 * ImageLoader, after Constants.getOriginalImage first rewrites paths that start with neither
 * "http" nor "file". A tap finishes the host activity. The PopupWindows buttons copy the loader's
 * disc-cached file into a timestamped JPEG in the folder from getAlbumDir, ask the media scanner
 * to index it, and then either open MessagesUsersActivity with its path or report where it was
 * saved.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.messages.MessagesUsersActivity;
import com.zalvavan.jiajiabang.utils.AlbumStorageDirFactory;
import com.zalvavan.jiajiabang.utils.BaseAlbumDirFactory;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.FroyoAlbumDirFactory;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.io.File;

public class SearchImagesFragment extends BaseFragment{
	private ImageView imageV;
	/**
	 * Set from the fragment arguments, then possibly rewritten in initView; the popup's cache
	 * lookups read the rewritten value.
	 */
	private String imagePath;
	private View root;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root =  inflater.inflate(R.layout.search_images_layout, container, false);
		// The arguments must carry a non-null "imagePath", since initView calls startsWith on it
		// straight away.
		imagePath = getArguments().getString("imagePath");
		initView();
		return root;
	}

	private void initView() {
		
		imageV = (ImageView)root.findViewById(R.id.image);
		
		if(!imagePath.startsWith("http") && !imagePath.startsWith("file")){
			imagePath = Constants.getOriginalImage(imagePath);
		}else if(imagePath.startsWith("file")){
			Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(imagePath).getPath());
			imageV.setImageBitmap(bitmap);
			// Returning here skips the loader and both listeners, so a local file image reacts to
			// neither tap nor long press.
			return;
		}
		
		if(!TextUtils.isEmpty(imagePath)){
			ImageLoader.getInstance().displayImage(imagePath, imageV, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					
					// A null bitmap leaves whatever displayImage already put in the view.
					if(loadedImage != null){
						((ImageView)view).setImageBitmap(loadedImage);
						
					}
				}
			});
		}
		
		imageV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// Returning true consumes the long press, so the tap listener does not also finish the
		// activity.
		imageV.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				PopupWindows win = new PopupWindows(getActivity(), imageV);
				win.showAtLocation(root, Gravity.CENTER, 0, 0);
				return true;
			}
		});
	}
	/**
	 * Inner, non-static class so the buttons can read imagePath and reach the fragment's activity;
	 * a new window is built on each long press.
	 */
	public class PopupWindows extends PopupWindow{
	    public PopupWindows(Context mContext, View parent) { 
	    	View view = View.inflate(mContext, R.layout.message_photo_popupwindows, null); 
	    	view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.talk_fade_ins));
	    	LinearLayout ll_popup = (LinearLayout)view.findViewById(R.id.ll_popup); 
	    	ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.talk_push_bottom_in_2)); 
	    	setWidth(ViewGroup.LayoutParams.MATCH_PARENT); 
	    	setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); 
	    	
	    	// A background drawable together with setOutsideTouchable lets a touch outside the
	    	// window dismiss it.
	    	setBackgroundDrawable(new BitmapDrawable()); 
	        setFocusable(true); 
	        setOutsideTouchable(true);
	        setContentView(view); 
	    	update(); 
	    	Button forward = (Button) view.findViewById(R.id.message_popupwindows_forward);
	    	Button save = (Button)view.findViewById(R.id.message_popupwindows_save);
	    	Button cancel = (Button)view.findViewById(R.id.message_popupwindows_cancel);
	    	
	    	forward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File saveFile = null;
					try {
						String timeStamp = DateFormat.format( "yyyyMMdd_hhmmss", System.currentTimeMillis() ).toString(); // 用时间戳取名
						// createTempFile adds random characters to the timestamp prefix, so two
						// taps in the same second get different files; if getAlbumDir returns null
						// the system temp directory is used instead.
						saveFile = File.createTempFile(timeStamp, ".jpg", getAlbumDir());
						
						// The disc cache is keyed by the same string passed to displayImage, which
						// is imagePath as rewritten in initView. Any failure here shows a message,
						// removes the copy and closes the popup.
						File imageFile = ImageLoader.getInstance().getDiscCache().get(imagePath);
						MessagesHelper.copyFile(imageFile.getAbsolutePath(), saveFile.getAbsolutePath());
						Uri contentUri = Uri.fromFile(saveFile);
						// The scan broadcast makes the new copy visible to gallery apps.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(contentUri);
						getActivity().sendBroadcast(mediaScanIntent);
						
						String path = saveFile.getAbsolutePath();
						
						Intent intent = new Intent(getActivity(), MessagesUsersActivity.class);
						// On success the popup is left open while MessagesUsersActivity starts;
						// only the failure path dismisses it.
						intent.putExtra("EXTRA_MESSAGE_ID", -1);
						intent.putExtra("FOR_WORD_IMAGE", path);
						SearchImagesFragment.this.startActivity(intent);
					} catch (Exception e) {
						// Removes the partly written copy so failed forwards leave no stray files.
						if (saveFile != null) saveFile.delete();
						MessageDialog.show(getActivity(), "转发失败");
						dismiss();
						e.printStackTrace();
					}				
				}
			});
	    	save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String timeStamp = DateFormat.format( "yyyyMMdd_hhmmss", System.currentTimeMillis() ).toString(); // 用时间戳取名
						File saveFile = null;
						saveFile = File.createTempFile(timeStamp, ".jpg", getAlbumDir());
						
						// The cache key here is Constants.getOriginalImage applied to imagePath.
						File imageFile = ImageLoader.getInstance().getDiscCache().get(Constants.getOriginalImage(imagePath));
						MessagesHelper.copyFile(imageFile.getAbsolutePath(), saveFile.getAbsolutePath());
						Uri contentUri = Uri.fromFile(saveFile);
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(contentUri);
						getActivity().sendBroadcast(mediaScanIntent);
						
						String path = saveFile.getAbsolutePath();
						MessageDialog.show(getActivity(), "存储照片成功:"+path);
						dismiss();
					} catch (Exception e) {
						// On any exception the popup stays open, so the user can try again or
						// cancel.
						MessageDialog.show(getActivity(), "存储照片失败");
						e.printStackTrace();
					}				
				}
			});
	    	cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
	    } 
	 }
	/**
	 * Returns the album folder only while external storage is mounted; the factory is chosen by
	 * SDK level. mkdirs also returns false when the folder already exists, so exists() separates
	 * that case from a real failure, which returns null.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		
		AlbumStorageDirFactory mAlbumStorageDirFactory;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir("家家帮");
			if (storageDir != null) {
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						return null;
					}
				}
			}
		}
		
		return storageDir;
	}
}
