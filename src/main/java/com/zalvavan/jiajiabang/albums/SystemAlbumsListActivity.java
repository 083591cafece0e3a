/*
 * Builds the list of device photo albums for a picker and returns the chosen photo paths to its
 * caller. On create it shows a progress dialog and starts a worker thread that runs getAlbums.
 * getAlbums groups MediaStore image paths by the Utils.getDir key, or, when the first row has an
 * empty path, scans the DCIM folder through getAlbumsInfo. The Handler then fills the list on the
 * main thread. Tapping an album opens SystemAlbumsPhotoActivity for a result, and onActivityResult
 * passes the chosen list back or closes this screen.
 */
package com.zalvavan.jiajiabang.albums;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "ResourceAsColor", "NewApi" })
public class SystemAlbumsListActivity extends Activity implements View.OnClickListener{

	private TitleBarView mTitleBarView;
	// Number of photos the caller says are already chosen; it is forwarded unchanged to the photo
	// screen, which uses it to work out how many more may be picked.
	private int has_choose_num;
	private CustomProgress mCustomProgress;
	private Adapter adapter;
	// Running totals filled by getAlbumsInfo during the DCIM scan. count holds image files found
	// and cover holds the first file path met. Nothing resets them, so they add up across calls on
	// one instance.
	int count;
	String cover;
	
	// Made when the activity is built on the main thread, so handleMessage runs there and may
	// touch views. It expects msg.obj to be the ArrayList<Album> sent by MyRunable.
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeProgress();
			ArrayList<Album> albums = (ArrayList<Album>) msg.obj;
		
			ListView listView = (ListView) findViewById(R.id.listView);
			adapter = new Adapter();
			adapter.dataSource.addAll(albums);
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override  
	            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {  
	            	Intent intent = new Intent(SystemAlbumsListActivity.this,SystemAlbumsPhotoActivity.class);
	            	intent.putExtra("albums_name",adapter.dataSource.get(position).mName);
	            	intent.putExtra("has_choose_num",has_choose_num);
	            	// Request code 0; the photo screen's answer comes back in onActivityResult.
	            	startActivityForResult(intent,0);
	            }
			}); 
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK means the photo screen confirmed a selection, so its "choose_albums_list" is
		// passed straight on to this screen's own caller and both screens close.
		if(resultCode == RESULT_OK){
			Intent intent = new Intent(this,UploadPhraseActivity.class);
			intent.putStringArrayListExtra("choose_albums_list", data.getStringArrayListExtra("choose_albums_list"));
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// data is null when the photo screen closes through its back button, which calls
			// finish() without setResult; the album list then stays open.
			if(data != null){
				boolean bActionBarRight = data.getBooleanExtra("bActionBarRight", false);
				if(bActionBarRight){
					finish();
				}
			}
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_albums_list);
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
				View.GONE);
		mTitleBarView.setTitleText("相簿");
		mTitleBarView.setBtnLeft(R.drawable.title_back, 0);
		mTitleBarView.setBtnLeftOnclickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		has_choose_num = getIntent().getIntExtra("has_choose_num",0);
		
		// The dialog stays up until the Handler calls closeProgress after the worker delivers its
		// result.
		showProgress(R.string.loading);
		new Thread(new MyRunable()).start();
	}
	
	// Runs getAlbums off the main thread because it queries MediaStore and may walk the file
	// system, then hands the list to the Handler in Message.obj.
	class MyRunable implements Runnable {

		@Override
		public void run() {
			ArrayList<Album> descData = getAlbums();
			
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
		}
	}

	// Returns one Album per distinct Utils.getDir key, in order of first appearance in a query
	// sorted by BUCKET_DISPLAY_NAME. When the first row's DATA is empty, it uses the DCIM scan
	// instead and returns at most one album.
	public ArrayList<Album> getAlbums(){
		ArrayList<Album> albums = new ArrayList<Album>();
        ContentResolver contentResolver = getContentResolver();
        String[] projection =  {MediaStore.Images.Media.DATA };
        Cursor cursor =contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME ); 
        if(cursor != null){
	        // The cursor must sit on the first row before path0 is read below.
	        cursor.moveToFirst();
	        int fileNum = cursor.getCount();
	        if(fileNum > 0){
	        	
	        	String path;
	        	
	        	int index0 = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path0 = cursor.getString(index0);
                
                // Only the first row decides the branch; later empty paths are just skipped inside
                // the loop.
                if(!TextUtils.isEmpty(path0)){
	        		int counter = 0;
	        		// 遍历所有的图片的 
	        		for(counter =  0; counter< fileNum ; counter++){
	        			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA); //取_data字段的信息 
			            path = cursor.getString(index); 
			            if(!TextUtils.isEmpty(path)){
			            	String file_dir = Utils.getDir(path);
				            boolean in_albums = false;
				            // Linear search for duplicates: if paths a/1.jpg, a/2.jpg and b/3.jpg
				            // give keys a, a and b, only two albums are made, and each cover is
				            // the first path seen for that key.
				            for(Album temp_album:albums){
				            	if(temp_album.mName.equals(file_dir)){
				            		in_albums = true;
				            		break;
				            	}
				            }
				            if(!in_albums){
				            	Album album = new Album();
					            album.mName = Utils.getDir(path); //某个文件夹图片存放地址 
					            // getPicNum runs a full second query for each new album to build a
					            // label such as "(12)".
					            album.mNum = "("+this.getPicNum(album.mName)+")";
					            album.mCoverUrl = path;
					            albums.add(album);
				            }
				            
			            }
		                
		                // Runs for empty-path rows too, so the cursor and counter stay in step for
		                // all fileNum rows.
		                cursor.moveToNext();
	        		}
                }else{
                	//扫瞄SDK卡下的相片盒
                	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
                       File root = Environment.getExternalStorageDirectory();
                       File file = new File(root.getAbsolutePath()+File.separator+"DCIM");
                       if(file.isDirectory()){
                    	   getAlbumsInfo(file);
                    	   // Every image under DCIM is merged into one album named "DCIM" whose
                    	   // count is the scan total.
                    	   if(count>0){
                    		   Album album = new Album();
               	            album.mName = "DCIM";
               	            album.mNum = "("+count+")";
               	            album.mCoverUrl = cover;
               	            albums.add(album);
                    	   }
                       }
                   } else {
                       // getAlbums runs on the worker thread, where a Toast can't be made.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(SystemAlbumsListActivity.this, "内存卡不存在", Toast.LENGTH_LONG).show(); 
                           }
                       });
                   }
                }
                
	        }
        	cursor.close();
        	
        }
        return albums;
	}
	
	
	//根据文件夹获取文件夹中图片的数量

	public int getPicNum(String album_file_dir){
		// Counts the rows in a fresh MediaStore query whose Utils.getDir key equals
		// album_file_dir; if the query gives no cursor, it returns 0.
		int photo_num = 0;
		
		ContentResolver contentResolver = getContentResolver();
        String[] projection =  {MediaStore.Images.Media.DATA };
        Cursor cursor =contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME ); 
        if(cursor != null){
	        cursor.moveToFirst();

	        int fileNum = cursor.getCount();
        	
        	String path;
        	String file_dir;

        	int counter = 0;
        	// 遍历所有的图片的 
        	for(counter =  0; counter< fileNum ; counter++){
        		
        		path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        		
        		// An empty path maps to null, and equals(null) is false, so such rows are never
        		// counted.
        		file_dir = TextUtils.isEmpty(path) ? null : Utils.getDir(path);
        		
	            if(album_file_dir.equals(file_dir)){
	            	photo_num++;
	            }
	            
                cursor.moveToNext();
	        }
        	
        	cursor.close();
        	
        	return photo_num;
        }
        
        return photo_num;	
	}
	
 
	
	// Walks the tree depth-first, adding each image file to count and keeping the first file path
	// as cover.
	public void getAlbumsInfo(File file){
		
		if(file != null){
			boolean bImageFile;
			if(file.isDirectory()){
				File[] files = file.listFiles();
				if(files!=null&&files.length>0){
					for(File afile:files){
						if(afile!=null){
							if(afile.isDirectory()){
								// A subfolder is skipped if its full absolute path contains a dot
								// anywhere, not only in its own name.
								if(!afile.getAbsolutePath().contains(".")){
									getAlbumsInfo(afile);
								}
							}else{
								String path = afile.getAbsolutePath();
								
								// The cover is set from the first file met, whether or not it
								// passes checkIsImageFile.
								if(TextUtils.isEmpty(cover)){
									cover = path;
								}
								bImageFile = checkIsImageFile(path);
								if(bImageFile){
									count++;
								}
							}
						}
					}
				}
			}else{
				// A non-directory argument is counted without the image check.
				count++;
			}
		}
	}
	
	// Takes the text after the last dot, lowercased, and accepts jpg, png, bmp, jpeg or gif; for
	// example "IMG_1.JPG" gives "jpg" and returns true. With no dot, lastIndexOf returns -1, so
	// the whole path is compared.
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
	
	
	// Only one dialog exists at a time: it is reused while mCustomProgress is non-null.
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

	// Clearing the field makes the next showProgress create a new dialog.
	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	
	
	// Renders one album row; holder views are cached in the row's tag so recycled rows skip
	// findViewById.
	private class Adapter extends DataAdapter<Album> {
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			
			Album album = adapter.dataSource.get(position);
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.system_albums_list_item, null);
				
				holder = new ViewHolder();
				assert convertView != null;
				holder.cover=(ImageView) convertView.findViewById(R.id.cover);
				holder.name=(TextView) convertView.findViewById(R.id.name);
				holder.num=(TextView) convertView.findViewById(R.id.num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.name.setText(album.mName);
			holder.num.setText(album.mNum);
			
			ImageLoader.getInstance().displayImage("file://"+album.mCoverUrl, holder.cover);
			
			return convertView;
		}
	}

	private class ViewHolder {
		public ImageView cover;
		public TextView name;
		public TextView num;
	}
}
