/*
 * Shows the photos of one album in a grid and lets the user pick a limited number, returning their
 * paths to SystemAlbumsListActivity. The album key from the intent is passed to getPhotos on a
 * worker thread, and the Handler fills the grid on the main thread. Each tap toggles a photo:
 * selectedPhotos, has_choose_num, the check mark and a thumbnail in the bottom strip, kept in
 * hashMap by path, change together. The confirm button returns the list with RESULT_OK, and the
 * right title action returns RESULT_CANCELED with a flag telling the list screen to close as well.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SystemAlbumsPhotoActivity extends Activity implements View.OnClickListener{

	private TitleBarView mTitleBarView;
	private String albumsName;
	private CustomProgress mCustomProgress;
	/**
	 * Remaining picks allowed on this screen, set once in onCreate from the caller's count.
	 */
	private int max_num;
	
	private TextView tip_num;
	/**
	 * Horizontal strip that holds one thumbnail per selected photo, inside scrollView.
	 */
	private LinearLayout chosen_layout;
	
	private HorizontalScrollView scrollView;
	/**
	 * Bound to the main thread because the activity is made there. It expects msg.obj to be the
	 * ArrayList<String> of paths from MyRunable.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeProgress();
			ArrayList<String> photos = (ArrayList<String>) msg.obj;
			
			GridView gridView = (GridView) findViewById(R.id.gridView);
			adapter = new Adapter();
			adapter.dataSource.addAll(photos);
			gridView.setAdapter(adapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override  
	            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {  
	            	// The tapped cell's tag is the ViewHolder set in getView, so its check mark
	            	// shows whether this path is already selected.
	            	ViewHolder viewHolder = (ViewHolder) view.getTag();
	            	final String path = adapter.dataSource.get(position);
	            	ImageView checkImg = viewHolder.checkImg;

            		// A visible check mark means the photo is selected, so the tap undoes every
            		// part of the selection, and the thumbnail is taken out of the strip through
            		// hashMap.
            		if(checkImg.getVisibility() == View.VISIBLE){	
            			has_choose_num--;
	            		selectedPhotos.remove(path);

		            	checkImg.setVisibility(View.GONE);
		            	
		            	if(hashMap.containsKey(path)){
		            		chosen_layout.removeView(hashMap.get(path));
		            		hashMap.remove(path);
		            	}
		            	
		            	//更新底部显示
		            	int size = selectedPhotos.size();
		            	tip_num.setText(size+"");
		            	// The counter badge is hidden once nothing is selected and shown again on
		            	// the next pick.
		            	if(size == 0){
		            		tip_num.setVisibility(View.INVISIBLE);
		            	}
	            		
	            	}else if(has_choose_num < max_num){	
	            		
	            		// A new pick is only taken while has_choose_num < max_num; at the limit,
	            		// taps on unselected photos do nothing.
	            		selectedPhotos.add(path);
		            	has_choose_num++;
		            	checkImg.setVisibility(View.VISIBLE);
		            	
		            	ImageView photoImageView = new ImageView(SystemAlbumsPhotoActivity.this);
		            	// Each thumbnail is a square sized from updatebar_content_height, with a
		            	// 10px margin on every side.
		            	int size = getResources().getDimensionPixelSize(R.dimen.updatebar_content_height);
		            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		            	params.setMargins(10, 10, 10, 10);
		            	photoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		            	hashMap.put(path, photoImageView);
		            	chosen_layout.addView(photoImageView,params);
		            	
		            	// Waits 100 ms so the strip has measured the new child, then scrolls to
		            	// its end. For example, a 500px strip in a 320px view scrolls to 180; if
		            	// it fits, nothing scrolls.
		            	photoImageView.postDelayed(new Runnable() {  
		                    @Override  
		                    public void run() { 
		                    	int off=  chosen_layout.getMeasuredWidth()-scrollView.getWidth();  
		                    	if(off > 0){
		                    		scrollView.smoothScrollTo(off, 0);
		                    	}
		                    	
		                    }  
		                }, 100L);  
		            	
		            	// On a load failure only a toast appears; the photo stays selected and its
		            	// thumbnail stays in the strip.
		            	ImageLoader.getInstance().displayImage("file://"+path, photoImageView, new SimpleImageLoadingListener(){
		            		@Override
		            		public void onLoadingFailed(
		            				String imageUri,
		            				View view,
		            				FailReason failReason) {
		            			super.onLoadingFailed(imageUri, view, failReason);
		            			Toast.makeText(SystemAlbumsPhotoActivity.this, "图片加载失败，请重新选择", Toast.LENGTH_LONG).show();
		                	}
		            	});
		            	tip_num.setText(selectedPhotos.size()+"");
		            	tip_num.setVisibility(View.VISIBLE);
	            	}
	            }
			}); 
		}
		
	};
	
	/**
	 * Selected paths in tap order; this list is what the confirm button returns.
	 */
	private ArrayList<String> selectedPhotos = new ArrayList<String>();
	/**
	 * Maps each selected path to its thumbnail in chosen_layout so it can be removed on deselect.
	 */
	private HashMap<String,ImageView> hashMap = new HashMap<String,ImageView>();
	/**
	 * Picks made on this screen, starting at 0; onCreate reads the caller's count into a local of
	 * the same name, so this field is left untouched there.
	 */
	private int has_choose_num;
	private Adapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_system_albums_photo);
		
		// The Utils.getDir key chosen on the album list, also used as the title.
		albumsName = getIntent().getStringExtra("albums_name");
		
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
				View.GONE);
		mTitleBarView.setTitleText(albumsName);
		mTitleBarView.setBtnLeft(R.drawable.title_back, 0);
		mTitleBarView.setBtnLeftOnclickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		chosen_layout = (LinearLayout) findViewById(R.id.chosen_layout);
		tip_num = (TextView) findViewById(R.id.tip_num);
		
		//得到从本地相簿可选择的图片个数
		int has_choose_num = getIntent().getIntExtra("has_choose_num",0);
		// With a total cap of 3: if the caller has 1, max_num is 2; if it has 3 or more, max_num
		// is 0 or less, so no pick is accepted.
		max_num = 3 - has_choose_num;
		
		TextView tipText = (TextView) findViewById(R.id.tip_text);
		String tipFormat = getResources().getString(R.string.choose_photo_num_tip);
		// The format string receives max_num to tell the user how many may be chosen.
		String tip = String.format(tipFormat, max_num);
		tipText.setText(tip);
		
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		
		Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(this);
		
		showProgress(R.string.loading);
		new Thread(new MyRunable()).start();
		
	}
	
	class MyRunable implements Runnable {

		@Override
		public void run() {
			ArrayList<String> descData = getPhotos(albumsName);
			
			Message message = new Message();
			message.obj = descData;
			handler.sendMessage(message);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.actionbar_left:
			finish();
			break;
		// The flag makes SystemAlbumsListActivity.onActivityResult finish too, closing both
		// screens.
		case R.id.actionbar_right:
			Intent intent1 = new Intent(this,SystemAlbumsListActivity.class);
			intent1.putExtra("bActionBarRight", true);
			setResult(RESULT_CANCELED, intent1);
			finish();
			break;
		case R.id.confirmBtn:
			
			// Confirming with nothing selected only shows a toast and keeps the screen open.
			if(selectedPhotos.size() == 0){
				Toast.makeText(this, "请选择图片", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this,SystemAlbumsListActivity.class);
			// The list screen reads this extra and passes it on to its own caller.
			intent.putStringArrayListExtra("choose_albums_list", selectedPhotos);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	
	
	private class Adapter extends DataAdapter<String> {
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			
			String photoPath = adapter.dataSource.get(position);
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.system_albums_gridview_item, null);
				
				holder = new ViewHolder();
				assert convertView != null;
				holder.cover=(ImageView) convertView.findViewById(R.id.cover);
				holder.checkImg=(ImageView) convertView.findViewById(R.id.checkImg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ImageLoader.getInstance().displayImage("file://"+photoPath, holder.cover);
			
			// Recycled cells keep the old check mark, so it is reset from selectedPhotos for every
			// bind.
			if(isInSelectedDataList(photoPath)){
				holder.checkImg.setVisibility(View.VISIBLE);
			}else{
				holder.checkImg.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	/**
	 * Returns the MediaStore image paths whose Utils.getDir key equals album_dir, in the query's
	 * BUCKET_DISPLAY_NAME order. When the first row's DATA is empty, it instead collects images
	 * from DCIM.
	 */
	public ArrayList<String> getPhotos(String album_dir){
		ArrayList<String> photos = new ArrayList<String>();
		
		ContentResolver contentResolver = getContentResolver();
        String[] projection =  {MediaStore.Images.Media.DATA };
        Cursor cursor =contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME ); 
        if(cursor != null){
	        cursor.moveToFirst();
	        int fileNum = cursor.getCount();
	        if(fileNum > 0){
	        	
	        	String path;
	        	
	        	int index0 = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path0 = cursor.getString(index0);
                
                if(!TextUtils.isEmpty(path0)){
	        		int counter = 0;
	        		// 遍历所有的图片的 
	        		for(counter =  0; counter< fileNum ; counter++){
	        			path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			            if(!TextUtils.isEmpty(path)){
					        String file_dir = Utils.getDir(path);
					            
					        // Needs an exact match with the key the list screen built from
					        // Utils.getDir.
					        if(file_dir.equals(album_dir)){
					            photos.add(path);
					        }
			            }
		                
		                cursor.moveToNext();
	        		}
                }else{
                	//扫瞄SDK卡下的相片盒
                	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
                       File root = Environment.getExternalStorageDirectory();
                       File file = new File(root.getAbsolutePath()+File.separator+"DCIM");
                       if(file.isDirectory()){
                    	   // This branch ignores album_dir and adds every image under DCIM,
                    	   // matching the single "DCIM" album the list screen builds in this case.
                    	   getAlbumsInfo(file,photos);
                       }
                   } else {
                       // getPhotos runs on the worker thread, where a Toast can't be made.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(SystemAlbumsPhotoActivity.this, "内存卡不存在", Toast.LENGTH_LONG).show(); 
                           }
                       });
                   }
                }
                
	        }
        	cursor.close();
        	
        }
        return photos;
	}
	
	
	/**
	 * Depth-first walk that appends each image path found to photos; a subfolder whose absolute
	 * path contains a dot is skipped.
	 */
	public void getAlbumsInfo(File file,ArrayList<String> photos){
		if(file != null){
			boolean bImageFile;
			if(file.isDirectory()){
				File[] files = file.listFiles();
				if(files!=null&&files.length>0){
					for(File afile:files){
						if(afile!=null){
							if(afile.isDirectory()){
								if(!afile.getAbsolutePath().contains(".")){
									getAlbumsInfo(afile,photos);
								}
							}else{
								String path = afile.getAbsolutePath();
								bImageFile = checkIsImageFile(path);
								if(bImageFile){
									photos.add(path);
								}
							}
						}
					}
				}
			}else{
				// A non-directory argument is added only if it passes the image check.
				String path = file.getAbsolutePath();
				bImageFile = checkIsImageFile(path);
				if(bImageFile){
					photos.add(path);
				}
			}
		}
	}
	
	/**
	 * Linear exact-string search of selectedPhotos, called once per bound cell.
	 */
	private boolean isInSelectedDataList( String selectedString){
		
		for(String selectedMessage: selectedPhotos) {
			if (selectedMessage.equals(selectedString)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same extension rule as on the list screen: text after the last dot, lowercased, must be jpg,
	 * png, bmp, jpeg or gif; a path with no dot is compared whole.
	 */
	boolean checkIsImageFile(String path) {
	  boolean bImageFile = false;
	  if(TextUtils.isEmpty(path)){
		  bImageFile = false;
	  }else{
		  // 获取扩展名
		  String fileSuffixStr = path.substring(path.lastIndexOf(".") + 1,
				  path.length()).toLowerCase();
		    if (fileSuffixStr != null 
		    		&& (fileSuffixStr.equals("jpg") 
		    		|| fileSuffixStr.equals("png")
		        	|| fileSuffixStr.equals("bmp")
		        	|| fileSuffixStr.equals("jpeg")
		        	|| fileSuffixStr.equals("gif"))) {
		    	bImageFile = true;
		    }else{
		    	bImageFile = false;
		    }
	  }
	  return bImageFile;
    }
	
	
	/**
	 * A single dialog is reused while mCustomProgress is set; closeProgress clears it so the next
	 * call makes a new one.
	 */
	public void showProgress() {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, null, false, null);
		}
	}

	public void showProgress(String message) {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, message, false, null);
		} else {
			mCustomProgress.setMessage(message);
			mCustomProgress.show();
		}
	}

	public void showProgress(int resId) {
		String message = getString(resId);
		showProgress(message);
	}

	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	
	private class ViewHolder {
		public ImageView cover;
		public ImageView checkImg;
	}
}
