/*
 * Builds a comment screen where the user attaches photos from the camera or an album picker, shown
 * in a grid with a trailing "add" tile. Each chosen photo is decoded at reduced size, turned
 * upright from its EXIF orientation, scaled to fit 768x1024 and saved as a JPEG at quality 70 in
 * the external cache directory. A camera capture is held in the pic field between launching the
 * camera and onActivityResult, and that field is saved and restored with the instance state so the
 * capture survives recreation. The grid adapter reads picList directly and removes a picture,
 * deleting its files, when its tile is tapped.
 */
package com.zalvavan.jiajiabang.main;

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
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.SystemAlbumsListActivity;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.models.Pic;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.views.CustomProgress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class GoodsDiscussActivity extends ActionBarFragmentActivity implements OnClickListener {

	private GridViewAdapter picAdapter;
	/**
	 * Pictures in grid order; the adapter maps grid position n to picList entry n.
	 */
	private ArrayList<Pic> picList = new ArrayList<Pic>();
	/**
	 * When true, any touch on the grid resets it and redraws the tiles.
	 */
	private boolean				bDelState;
	private	CustomProgress	mCustomProgress;
	/**
	 * Camera capture in progress: set just before the camera starts, consumed by setPic or cleared
	 * on cancel.
	 */
	private	Pic				pic;
	/**
	 * Temp file name prefixes; the current time in milliseconds is appended so names differ
	 * between captures.
	 */
	String					imageName = "IMG_UPLOAD";
	String 					hdImageName = "HDIMG_UPLOAD";

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Restores the pending camera capture's file paths, so a result that arrives after
		// recreation still finds pic.
		if ( savedInstanceState != null && savedInstanceState.getString( "pending_pic_image" ) != null ) {
			pic = new Pic();
			pic.imageFile = new File( savedInstanceState.getString( "pending_pic_image" ) );
			pic.hdImageFile = new File( savedInstanceState.getString( "pending_pic_hd_image" ) );
		}
		setContentView( R.layout.goods_discuss );
		
		//actionbar
		Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.title_back2);
		title.setText("评论");
		
		GridView gridView = (GridView) findViewById(R.id.pic_layout);
		picAdapter = new GridViewAdapter(this);
		gridView.setAdapter( picAdapter );
		// The listener returns false, so the grid still handles the touch normally after the
		// redraw.
		gridView.setOnTouchListener( new OnTouchListener() {
			
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
					if (bDelState) {
						bDelState = false;
						picAdapter.notifyDataSetChanged();
					}
				return false;
			}
		} );
	}
	
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Saves both paths only when the whole pending pair exists; onCreate rebuilds pic from
		// them.
		if ( pic != null && pic.imageFile != null && pic.hdImageFile != null ) {
			outState.putString( "pending_pic_image", pic.imageFile.getAbsolutePath() );
			outState.putString( "pending_pic_hd_image", pic.hdImageFile.getAbsolutePath() );
		}
	}

	/**
	 * Processes the pending camera capture: reads the full-size shot, writes the reduced copy to
	 * pic.imageFile, then moves pic into picList. If writing fails the stack trace is printed and
	 * pic is neither added nor cleared.
	 */
	private void setPic( String imageFilePath ) {
		int targetW = 768;
		int targetH = 1024;

		/* Get the size of the image */
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( imageFilePath, bmOptions );
		// The first pass only reads the bounds; nothing is decoded into memory. Height is passed
		// as the width bound, so requests are reqWidth 1024 and reqHeight 768.
		int inSampleSize = calculateInSampleSize( bmOptions, targetH, targetW );

		/* Set bitmap options to scale the image decode target */
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;

		/* Decode the JPEG file into a Bitmap */
		Bitmap bitmap = BitmapFactory.decodeFile( imageFilePath, bmOptions );

		Matrix matrix = new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		matrix.preRotate(orientation);
		// Worked example: a 4000x3000 photo is decoded at sample size 4 to 1000x750, scale =
		// min(768/1000, 1024/750) = 0.768, giving 768x576.
		float scale = Math.min((float) targetW / photoW, (float) targetH / photoH);
		// For a quarter turn the width and height swap after rotation, so the bounds are swapped
		// to fit the rotated image inside 768x1024.
		if (orientation==90||orientation==270) {
			scale = Math.min((float) targetH / photoW, (float) targetW / photoH);
		}
		matrix.preScale(scale, scale);

		// createBitmap applies the rotation and scale in one step; the source is recycled only
		// when a new bitmap came back, since it can return the same object.
		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
		}

		try {
			FileOutputStream out = new FileOutputStream( pic.imageFile.getAbsolutePath() );
			correctBmp.compress( Bitmap.CompressFormat.JPEG, getImageQuality(), out );
			out.close();

			// Adding to the list and clearing pic only happen after a successful write, so the
			// grid never shows a missing file.
			picList.add( pic );
			pic = null;
			picAdapter.notifyDataSetChanged();

		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same resize as the one-argument version, but it writes to a given path and does not touch
	 * picList or pic. On a write error the destination is deleted so callers can test exists() for
	 * success.
	 */
	private void setPic( String imageFilePath,String destImageFilePath  ) {
		int targetW = 768;
		int targetH = 1024;

		/* Get the size of the image */
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( imageFilePath, bmOptions );
		int inSampleSize = calculateInSampleSize( bmOptions, targetH, targetW );

		/* Set bitmap options to scale the image decode target */
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;

		/* Decode the JPEG file into a Bitmap */
		Bitmap bitmap = BitmapFactory.decodeFile( imageFilePath, bmOptions );

		Matrix matrix = new Matrix();
		int photoW = bitmap.getWidth();
		int photoH = bitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		matrix.preRotate(orientation);
		float scale = Math.min((float) targetW / photoW, (float) targetH / photoH);
		if (orientation==90||orientation==270) {
			scale = Math.min((float) targetH / photoW, (float) targetW / photoH);
		}
		matrix.preScale(scale, scale);

		Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (!correctBmp.equals(bitmap)) {
			bitmap.recycle();
		}

		try {
			FileOutputStream out = new FileOutputStream( destImageFilePath );
			correctBmp.compress( Bitmap.CompressFormat.JPEG, getImageQuality(), out );
			out.close();

		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			new File( destImageFilePath ).delete();
		} catch ( IOException e ) {
			e.printStackTrace();
			new File( destImageFilePath ).delete();
		}
	}

	private int getImageQuality() {
		return 70;
	}

	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 when the image already
	 * fits. Example: 3000 high by 4000 wide against 768 and 1024 gives round(3.906) and
	 * round(3.906), so 4.
	 */
	private int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ( height > reqHeight || width > reqWidth ) {
			final int heightRatio = Math.round( (float) height / (float) reqHeight );
			final int widthRatio = Math.round( (float) width / (float) reqWidth );
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}


	/**
	 * Converts the EXIF orientation tag to clockwise degrees 0, 90, 180 or 270; flips, an absent
	 * tag or an unreadable file yield 0.
	 */
	private int getImageOrientation(String imageFilePath){
		int rotate = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(imageFilePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: rotate = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: rotate = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: rotate = 270; break;
				default: break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( resultCode == RESULT_OK ) {
			// The camera wrote its full-size shot to pic.hdImageFile through EXTRA_OUTPUT, so that
			// is the source of the reduced copy.
			if ( requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
				setPic( pic.hdImageFile.getAbsolutePath() );
			} else if ( requestCode == HeadImageManager.Intent_Flag_From_Gallery || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery ) {
				// The picker returns file paths; each gets its own cache copy, and a copy that
				// failed to write (file deleted by setPic) is skipped.
				ArrayList<String> selectedPhotosPathList = data.getStringArrayListExtra( "choose_albums_list" );
				assert selectedPhotosPathList != null;
				for ( String selectedPhotoPath : selectedPhotosPathList ) {
					Pic pic = new Pic();
					pic.hdImageFile = new File(selectedPhotoPath);
					long time = Calendar.getInstance().getTimeInMillis();
					try {
						pic.imageFile = File.createTempFile(imageName + time, ".jpg", getExternalCacheDir());
						setPic(selectedPhotoPath, pic.imageFile.getAbsolutePath());
						if (!pic.imageFile.exists()) {
							continue;
						}
						// Marks the full-size file as the user's own album photo, so removing the
						// tile later will not delete it.
						pic.bGallery = true;
						picList.add(pic);
					} catch (IOException e) {
						Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

				}
				// One redraw after the whole batch rather than one per photo.
				picAdapter.notifyDataSetChanged();
			}  else if ( requestCode == 1005 ) {
				@SuppressWarnings( "unused" )
				String choosenAlbumsNames = data.getStringExtra( "choosen_albums_names" );
				@SuppressWarnings( "unused" )
				ArrayList<Integer> gids = data.getIntegerArrayListExtra( "choosen_albums_gids" );
			}
		} else {

			// A cancelled or failed capture deletes both empty temp files and drops the pending
			// pic.
			if ( requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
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

			// Only the HeadImageManager request codes close the screen; the codes used by this
			// screen's popup leave it open.
			if(requestCode==HeadImageManager.Intent_Flag_From_Gallery||requestCode==HeadImageManager.Intent_Flag_From_Camera){
				finish();
			}
		}

	}

	/**
	 * Every position below picList.size() shows a picture; the position equal to the size shows
	 * the add tile.
	 */
	public class GridViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridViewAdapter( Context context ) {

			inflater = LayoutInflater.from( context );
		}

		@Override
		public int getCount() {
			// Each branch adds one, so the result is always the picture count plus one slot for
			// the add tile.
			int count = picList.size();
			if(count==3){
				count++;
			} else if( count==0 ){
				count++;
			} else {
				count++;
			}
			
			return count;
		}

		@Override
		public Object getItem( int position ) {

			return position;
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent ) {
			final PicViewHolder holder;
			if ( convertView == null ) {
				convertView = inflater.inflate( R.layout.albums_detail_gridview_item, null );
				holder = new PicViewHolder();
				assert convertView != null;
				holder.name = (TextView) convertView.findViewById( R.id.name );
				holder.headImg = (ImageView) convertView.findViewById( R.id.headImg );
				holder.deleteBtn = (ImageView) convertView.findViewById( R.id.deleteBtn );
				holder.root_layout = (RelativeLayout) convertView.findViewById( R.id.root_layout );
				convertView.setTag( holder );
			} else {
				holder = (PicViewHolder) convertView.getTag();
			}
			holder.name.setVisibility( View.GONE );
			holder.root_layout.setVisibility( View.VISIBLE );
			final int count = picList.size();
			// Position equal to the list size is the add tile; tapping it opens the source popup
			// and hides the soft keyboard.
			if (position - count == 0||count==0) {
				holder.deleteBtn.setVisibility( View.GONE );
				Bitmap bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.add_pircture );
				holder.headImg.setImageBitmap( bitmap );
				holder.root_layout.setOnClickListener( new OnClickListener() {

					@Override
					public void onClick( View v ) {
							showPopupWindow();
							View	view = getCurrentFocus();
							if ( view != null ) {
								( (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
							}

					}
				} );
				
				// With three pictures the add tile sits at position 3 and is hidden, so no more
				// can be added from the grid.
				if(position==3){
					holder.root_layout.setVisibility(View.GONE);
				}
				
			} else {

				final Pic pic = picList.get( position );
				holder.deleteBtn.setVisibility( View.VISIBLE );
				Bitmap	bitmap = BitmapFactory.decodeFile( pic.imageFile.getAbsolutePath() );
				holder.headImg.setImageBitmap( bitmap );
				holder.root_layout.setOnClickListener( new OnClickListener() {

					@Override
					public void onClick( View v ) {
						// Tapping a picture removes it: the reduced copy is always deleted, while
						// the full-size file is deleted only for camera captures.
						if ( pic.hdImageFile != null ) {
							if (!pic.bGallery) {
								pic.hdImageFile.delete();
								pic.hdImageFile = null;
							} else {
								pic.hdImageFile = null;
							}
						}

						if ( pic.imageFile != null ) {
							pic.imageFile.delete();
							pic.imageFile = null;
						}

						picList.remove( pic );
						picAdapter.notifyDataSetChanged();
					}
				} );
				
				
			}
			return convertView;
		}

	}

	private class PicViewHolder {
		ImageView deleteBtn;
		TextView name;
		ImageView headImg;
		RelativeLayout root_layout;
	}

	/**
	 * Full-screen transparent popup at the bottom offering camera, album or cancel; each button
	 * dismisses it first. Both launchers are called with false, so the UploadPhraseActivity
	 * request codes are used.
	 */
	private void showPopupWindow() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = mLayoutInflater.inflate( R.layout.head_img_popupwindow, null );
		final PopupWindow mPopupWindow;
		mPopupWindow = new PopupWindow( view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT );
		mPopupWindow.setFocusable( true );
		mPopupWindow.setOutsideTouchable( true );
		ColorDrawable dw = new ColorDrawable( 0x00000000 );
		mPopupWindow.setBackgroundDrawable( dw );
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle( R.style.PopupAnimationToast );
		mPopupWindow.showAtLocation( getWindow().getDecorView(), Gravity.BOTTOM, 0, -30 );
		assert view != null;
		view.findViewById( R.id.take_pic ).setOnClickListener( new OnClickListener() {

			@Override
			public void onClick( View v ) {
				mPopupWindow.dismiss();
				startCameraCapture(false);
			}
		} );
		view.findViewById( R.id.choose_pic ).setOnClickListener( new OnClickListener() {

			@Override
			public void onClick( View v ) {
				mPopupWindow.dismiss();
				startGalleryIntent(false);
			}
		} );
		view.findViewById( R.id.cancel ).setOnClickListener( new OnClickListener() {

			@Override
			public void onClick( View v ) {
				mPopupWindow.dismiss();
			}
		} );

	}


	/**
	 * Creates the reduced and full-size temp files with the same timestamp, stores them in pic,
	 * then starts the camera writing into the full-size file. If the cache files cannot be created
	 * a dialog is shown and pic is left unchanged.
	 */
	private void startCameraCapture( boolean bFromOtherActivity ) {
		File	imageFile;
		File	hdImageFile;
		try {
			long time = Calendar.getInstance().getTimeInMillis();
			imageFile = File.createTempFile(imageName + time, ".jpg", getExternalCacheDir());
			hdImageFile = File.createTempFile(hdImageName + time, ".jpg", getExternalCacheDir());
		} catch (IOException e) {
			View	root = getLayoutInflater().inflate( R.layout.alert_dialog_text, null );
			assert root != null;
			TextView dialogContent = (TextView) root.findViewById(R.id.dialog_text);
			dialogContent.setText("存储卡不可用，请检查您是否插好外部存储卡");
			new AlertDialog.Builder(this)
					.setView(root)
					.setPositiveButton("确定", null)
					.show();
			return;
		}

		pic = new Pic();
		pic.imageFile = imageFile;
		pic.hdImageFile = hdImageFile;

		Intent takePictureIntent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
		takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( hdImageFile ) );
		if ( bFromOtherActivity ) {
			startActivityForResult( takePictureIntent, HeadImageManager.Intent_Flag_From_Camera );
		} else {
			startActivityForResult( takePictureIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera );
		}
	}

	/**
	 * Opens the album picker only when external storage is mounted, passing how many pictures are
	 * already chosen as "has_choose_num".
	 */
	private void startGalleryIntent( boolean bFromOtherActivity ) {
		String	sState = Environment.getExternalStorageState();

		if ( sState.equals( Environment.MEDIA_MOUNTED ) == true ) {
			Intent galleryIntent = new Intent ( GoodsDiscussActivity.this, SystemAlbumsListActivity.class );
			galleryIntent.putExtra( "has_choose_num", picList.size() );
			if ( bFromOtherActivity ) {
				startActivityForResult( galleryIntent, HeadImageManager.Intent_Flag_From_Gallery );
			} else {
				startActivityForResult( galleryIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery );
			}
		} else {
			Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
		}

	}
	
	
	@Override
	public void showProgress() {
		// Creates the progress dialog only once; if one exists this call does nothing.
		if ( mCustomProgress != null ) {
        	
        } else {
        	mCustomProgress = CustomProgress.show( this, null, false, null );
        }
	}
	
	
	@Override
	public void showProgress( String message ) {
		// Reuses an existing dialog by replacing its message and showing it again.
		if ( mCustomProgress != null ) {
			mCustomProgress.setMessage( message );
			mCustomProgress.show();
        } else {
        	mCustomProgress = CustomProgress.show( this,message, false, null );
        }
	}
	
	@Override
	public void showProgress( int id ) {
		String message = getString( id );
		showProgress( message );
	}
	
	
	@Override
	public void closeProgress() {
		// Clearing the reference makes the next showProgress call create a new dialog.
		if ( mCustomProgress != null ) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			
		}
	}
	

}
