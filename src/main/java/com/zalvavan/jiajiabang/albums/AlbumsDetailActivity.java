/*
 * Shows and edits one album's details: its name, creation day, cover and member grid, plus actions
 * to pin, delete or quit it. onCreate reads the album id, loads the album info once, and only then
 * decides whether the viewer is the creator, which unlocks renaming, cover changes and member add
 * or delete. Each server action sets one of the b… flags. doBack turns those flags into result
 * extras for the album list screen. The cover flow chains activities: popup, then camera or
 * gallery, then crop, then upload, all through onActivityResult and the temp file fields. The
 * adapter reads userList, bCreator and bDelState directly from the activity.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.InviteInfoSMSEntity;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.models.AlbumsInfoEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.SimpleUserEntityWithUid;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlbumsDetailActivity extends ActionBarFragmentActivity implements OnClickListener {
	private ImageView cover;
	private EditText nameEdit;
	private GridViewAdapter adapter;
	
	/**
	 * Set only by the album info response, when the viewer's uid matches the creator's. It
	 * controls the grid layout, the bottom button text and whether the name and cover can be
	 * edited.
	 */
	private boolean bCreator = false;
	
	/**
	 * Members shown by the grid. Filled once from the album info response and shrunk by
	 * doDelMember; the adapter indexes into it directly.
	 */
	private ArrayList<SimpleUserEntityWithUid> userList = new ArrayList<SimpleUserEntityWithUid>();
	private int gid;
	
	/**
	 * Source image handed to the crop activity: the camera temp file or the picked gallery
	 * content.
	 */
	private Uri mImageFileUri;
	/**
	 * Absolute path of mImageFile, set by createImageFile; the cropped bitmap is written here
	 * before upload.
	 */
	private String mImageFilePath;
	/**
	 * Temp file shared by camera capture, crop output and cover upload. It is created lazily in
	 * showPopupWindow and deleted after a successful upload.
	 */
	private File mImageFile;
	
	/**
	 * Set only after the matching server call succeeds, and read by doBack to build the result
	 * intent.
	 */
	boolean bSetTop = false;
	boolean bModifyName = false;
	boolean bAddMember = false;
	boolean bDeleteMember = false;
	/**
	 * Member count after the last successful delete, returned with b_delete_member.
	 */
	int memberNum;
	boolean bModifyCover =false;
	
	String userId;
	/**
	 * Stays 0 unless the viewer is the creator. It keeps the creator's own tile from being
	 * deletable and out of the invite exclusion list.
	 */
	private int creatorUid;
	/**
	 * True while the grid shows delete badges. Any tap on the name field, the root view or a
	 * touch-down on the grid clears it.
	 */
	private boolean bDelState;
	/**
	 * Name last accepted by the server; sent back only when bModifyName is set.
	 */
	String newAlbumsName;
    
    /**
     * Returns RESULT_OK with change extras only if some server action succeeded during this visit;
     * otherwise it just finishes, so the caller gets no data. Add and delete are exclusive here:
     * if both happened, only b_add_member is sent and member_num is dropped.
     */
    private void doBack() {
    	if (bSetTop || bModifyName || bAddMember || bDeleteMember || bModifyCover) {
    		Intent intent = new Intent();
    		intent.setClass(this, AlbumsPhotoListActivity.class);
    		if (bSetTop) {
    			intent.putExtra("b_set_top", true);
    		}
    		if (bModifyName) {
    			intent.putExtra("b_modify_name", true);
    			intent.putExtra("modify_name", newAlbumsName);
    		}
    		if (bAddMember) {
    			intent.putExtra("b_add_member", true);
    		}
    		else if (bDeleteMember) {
    			intent.putExtra("b_delete_member", true);
    			intent.putExtra("member_num", memberNum);
    		}
    		if (bModifyCover) {
    			intent.putExtra("b_modify_cover", true);
    		}
    		setResult(RESULT_OK, intent);
    		finish();
    	}
    	else {
    		finish();
    	}
    }
    
    @Override
    public void onBackPressed() {
    	doBack();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albums_detail);
		
		gid = getIntent().getIntExtra("gid", 0);
		
		// A missing extra reads as 0, so an album id of 0 is treated as no album and the screen
		// closes before any view is wired.
		if (gid == 0) {
			finish();
			return;
		}
		
		Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		Button rightBtn = (Button) findViewById(R.id.actionbar_right);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		
		leftBtn.setText(R.string.back);
		leftBtn.setOnClickListener(this);
		
		// The right action bar button always pins the album, creator or not (see doTopAlbum).
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("置顶");
		rightBtn.setOnClickListener(this);
		
		title.setText(R.string.albums_detail);
	
		findViewById(R.id.cover_layout).setOnClickListener(this);

		cover = (ImageView) findViewById(R.id.cover);
		
		CustomApplication app = (CustomApplication)getApplication();
		if(app != null) {
			// Kept for doSendMsg, which posts it as the userId parameter.
			userId = app.user.uid;
		}
		
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		// A tap on the name field also leaves delete mode, so the user can start editing without
		// the badges lingering.
		nameEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bDelState) {
					bDelState = false;
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		findViewById(R.id.root).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bDelState) {
					bDelState = false;
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		GridView gridView = (GridView)findViewById(R.id.member_layout);
		// 触摸屏幕退出删除模式
		gridView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if (bDelState) {
						bDelState = false;
						adapter.notifyDataSetChanged();
					}
				}
				// Returning false lets the grid still handle the touch, so the tile that was
				// touched gets its click too.
				return false;
			}
			
		});
		
		adapter = new GridViewAdapter(this);
        gridView.setAdapter(adapter);
        
        
        showProgress(R.string.loading);
        CommunityHttpClient.albuminfo(AlbumsDetailActivity.this, gid, new CommunityHttpResponseHandler<AlbumsInfoEntity>() {

			@Override
			public void onSuccess(AlbumsInfoEntity response) {
				closeProgress();
				if (response != null) {
					CustomApplication application = (CustomApplication)getApplication();
					String uid = application.user.uid;
					// The local uid is a String and creatorUid an int, so the int is turned into
					// text before comparing. creatorUid is stored only on a match.
					if (uid.equals(String.valueOf(response.creatorUid))) {
						bCreator = true;
						creatorUid = response.creatorUid;
					}
					
					if (response.userList != null && response.userList.size() > 0) {
						userList.addAll(response.userList);
						adapter.notifyDataSetChanged();
					}
					
					nameEdit.setText(response.name);
					
					// For the creator, the field is enabled and focused, and the cursor is moved
					// to the end of the loaded name so typing appends to it.
					if (bCreator) {
						nameEdit.setEnabled(true); 
						nameEdit.requestFocus();
						int seletionNum = nameEdit.length();
						final Editable aText = nameEdit.getText();
						assert aText != null;
						Selection.setSelection(aText, seletionNum);
						nameEdit.setOnKeyListener(new OnKeyListener(){
		                    @Override  
		                    public boolean onKey(View v, int keyCode, KeyEvent event) {  
		                    	boolean consumed = false;
		                        // Only the Enter key-down triggers a rename. The keyboard is
		                        // hidden first, then the current text is sent; the event is
		                        // consumed so no newline is inserted.
		                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER  
		                                && event.getAction() == KeyEvent.ACTION_DOWN) {
		                        	View view = getCurrentFocus();
		                        	if (view != null) {
		                        		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);     
			                        	imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
		                        	}
		                        	doModifyAlbumsName(aText.toString());
		                            consumed = true;  
		                        }  
		                        return consumed;  
		                    }  
		                });
					}
					
					long dateline = response.dateline;
                    // dateline is in seconds and Date takes milliseconds, hence the times 1000. A
                    // 0 value leaves the time view untouched.
                    if (dateline != 0) {
                    	TextView timeTextView = (TextView)findViewById(R.id.time);					
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String timeStr = format.format(new Date(dateline * 1000));
						timeTextView.setText(timeStr);
                    }
					
					Button btn = (Button) findViewById(R.id.button);
					btn.setOnClickListener(AlbumsDetailActivity.this);
					if (bCreator) {
						btn.setText(R.string.delete_albums);
					}
					else {
						btn.setText(R.string.quit_albums);
					}
					
					RelativeLayout coverLayout = (RelativeLayout)findViewById(R.id.cover_layout);
					if (bCreator) {
						coverLayout.setVisibility(View.VISIBLE);
						LinearLayout nameLayout = (LinearLayout)findViewById(R.id.name_layout);
						// Padding is read before setBackgroundResource and restored after it,
						// because setting a drawable background replaces the view's padding with
						// the drawable's own.
						int bottom = nameLayout.getPaddingBottom();
						int top = nameLayout.getPaddingTop();
					    int left = nameLayout.getPaddingLeft();
					    int right = nameLayout.getPaddingRight();
						nameLayout.setBackgroundResource(R.drawable.no_round_corner);
						nameLayout.setPadding(left, top, right, bottom);
						
						ImageView cover = (ImageView)findViewById(R.id.cover);
                        if (!TextUtils.isEmpty(response.cover)) {
                        	  ImageLoader.getInstance().displayImage(response.cover, cover);					
                        }
					}
					else {
						coverLayout.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) {
				closeProgress();
				Toast.makeText(AlbumsDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				// Every server failure handler in this class follows the same pattern: show
				// errMsg, and on this specific errCode let the application invalidate the current
				// user.
				if(errorInfo.errCode.equals("000001")) {
					CustomApplication application = (CustomApplication)getApplication();
					application.invalidUser(AlbumsDetailActivity.this);
				}
			}

			@Override
			public void onFailure(Object errorInfo) {
				closeProgress();
			}
        	
        });

	}

	@Override
	public void onClick(View v) {
		
	    // Dispatches by view id. cover_layout is only visible to the creator, so only the creator
	    // can reach the cover picker.
	    int tag = v.getId();
		
		switch(tag) {
		case R.id.actionbar_left:
			doBack();
			break;
		case R.id.actionbar_right:
			doTopAlbum();
			break;
		case R.id.cover_layout:
			showPopupWindow();
			break;
		case R.id.button:
			doDelOrQuitAlbums();
			break;
		
		}
	}
	
	private void doTopAlbum() {
		showProgress(R.string.is_commiting);
		CommunityHttpClient.topalbum(AlbumsDetailActivity.this, gid, new CommunityHttpResponseHandler<ErrorEntity>(){

			@Override
			public void onSuccess(ErrorEntity errorInfo) {
				closeProgress();
				Toast.makeText(AlbumsDetailActivity.this, "置顶成功", Toast.LENGTH_LONG).show();
				// bSetTop is set only on success, so doBack reports a pin only when the server
				// accepted it.
				bSetTop = true;
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) {
				closeProgress();
				Toast.makeText(AlbumsDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
 				if(errorInfo.errCode.equals("000001")) {
					CustomApplication application = (CustomApplication)getApplication();
					application.invalidUser(AlbumsDetailActivity.this);
				}
			}

			@Override
			public void onFailure(Object errorInfo) {
				closeProgress();
			}
			
		});
	}
	
	private void doDelOrQuitAlbums() {
		View view = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
		assert view != null;
		TextView textView = (TextView)view.findViewById(R.id.dialog_text);
		// The same dialog and the same delalbum call serve both roles; only the text and the
		// result code differ by bCreator.
		if (bCreator) {
			textView.setText("确定要删除本相册?");
		}
		else {
			textView.setText("确定要退出本相册?");
		}
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
        alertDialog.setView(view);
        alertDialog
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress(R.string.is_commiting);
						CommunityHttpClient.delalbum(AlbumsDetailActivity.this, gid, new CommunityHttpResponseHandler<ErrorEntity>() {

							@Override
							public void onSuccess(ErrorEntity errorInfo) {
								closeProgress();
								if (bCreator) {
									Toast.makeText(AlbumsDetailActivity.this, "删除相册成功", Toast.LENGTH_LONG).show();
								}
								else {
									Toast.makeText(AlbumsDetailActivity.this, "退出相册成功", Toast.LENGTH_LONG).show();
								}
								
								// The caller tells deletion from quitting by back_mode: 1010 for
								// the creator, 1011 otherwise, always with the album gid.
								if (bCreator) {
									Intent intent = new Intent();
									intent.setClass(AlbumsDetailActivity.this, AlbumsPhotoListActivity.class);
									intent.putExtra("back_mode", 1010);
									intent.putExtra("albums_gid", gid);
									setResult(RESULT_OK, intent);
									finish();
								}
								else {
									Intent intent = new Intent();
									intent.setClass(AlbumsDetailActivity.this, AlbumsPhotoListActivity.class);
									intent.putExtra("back_mode", 1011);
									intent.putExtra("albums_gid", gid);
									setResult(RESULT_OK, intent);
									finish();
								}
							}

							@Override
							public void onFailure(
									ErrorEntity errorInfo) {
								closeProgress();
								Toast.makeText(AlbumsDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
                 				if(errorInfo.errCode.equals("000001")) {
									CustomApplication application = (CustomApplication)getApplication();
									application.invalidUser(AlbumsDetailActivity.this);
								}
							}

							@Override
							public void onFailure(Object errorInfo) {
								closeProgress();
							}
						});
					}
				}).setNegativeButton("取消", null);
		alertDialog.show();
	}
	
	private void doModifyAlbumsName(final String name) {
		// An empty or null name is rejected locally and never sent.
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "相册名称不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		showProgress(R.string.is_commiting);
		CommunityHttpClient.editname(AlbumsDetailActivity.this, gid, name, new CommunityHttpResponseHandler<ErrorEntity>(){
			@Override
			public void onSuccess(ErrorEntity errorInfo) {
				closeProgress();
				Toast.makeText(AlbumsDetailActivity.this, "修改相册名称成功", Toast.LENGTH_LONG).show();
				// The flag and the new name are recorded only after the server accepts the rename,
				// so doBack never reports a rejected name.
				bModifyName = true;
				newAlbumsName = name;
			}
			@Override
			public void onFailure(
					ErrorEntity errorInfo) {
				closeProgress();
				Toast.makeText(AlbumsDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
 				if(errorInfo.errCode.equals("000001")) {
					CustomApplication application = (CustomApplication)getApplication();
					application.invalidUser(AlbumsDetailActivity.this);
				}
			}

			@Override
			public void onFailure(Object errorInfo) {
				closeProgress();
			}
			
		});
	}
	
	/**
	 * Called from DeleteMemberListener once the user confirms. The local list is changed only
	 * after the server confirms the delete.
	 */
	final void doDelMember(final int uid) {
		showProgress(R.string.is_commiting);
		CommunityHttpClient.delmember(AlbumsDetailActivity.this, gid, uid, new CommunityHttpResponseHandler<ErrorEntity>(){

			@Override
			public void onSuccess(ErrorEntity response) {
				closeProgress();
				Toast.makeText(AlbumsDetailActivity.this, "删除成功", Toast.LENGTH_LONG).show();
				
				// Removes the first member with this uid. The break right after remove is what
				// keeps the for-each loop from continuing over the modified list.
				for (final SimpleUserEntityWithUid anUserList : userList) {
					if (uid == anUserList.uid) {
						userList.remove(anUserList);
						adapter.notifyDataSetChanged();
						bDeleteMember = true;
						// Taken after the removal. For example, deleting one of 4 members stores
						// 3.
						memberNum = userList.size();
						break;
					}
				}
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) {
				closeProgress();
				Toast.makeText(AlbumsDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
 				if(errorInfo.errCode.equals("000001")) {
					CustomApplication application = (CustomApplication)getApplication();
					application.invalidUser(AlbumsDetailActivity.this);
				}
			}

			@Override
			public void onFailure(Object errorInfo) {
				closeProgress();
			}
			
		});
	}
	
    /**
     * Uploads mImageFile as the new cover. It runs only after onActivityResult has written the
     * cropped JPEG to mImageFilePath.
     */
    public void doModifyCover() {
		showProgress(R.string.is_commiting);
		try {
			CommunityHttpClient.editcover(this, gid, mImageFile, new CommunityHttpResponseHandler<ErrorEntity>(){

				@Override
				public void onSuccess(ErrorEntity response) {
					closeProgress();
					Toast.makeText(AlbumsDetailActivity.this, "修改相册封面成功", Toast.LENGTH_LONG).show();
					bModifyCover = true;
					// The temp file is deleted and cleared on success, so the next cover change
					// creates a fresh file in showPopupWindow. On failure it is kept and reused.
					if (mImageFile != null) {
						mImageFile.delete();
						mImageFile = null;
					}
				}

				@Override
				public void onFailure(ErrorEntity errorEntity) {
					closeProgress();
					Toast.makeText(AlbumsDetailActivity.this, errorEntity.errMsg, Toast.LENGTH_LONG).show();
	 				if(errorEntity.errCode.equals("000001")) {
						CustomApplication application = (CustomApplication)getApplication();
						application.invalidUser(AlbumsDetailActivity.this);
					}
				}

				@Override
				public void onFailure(Object errorEntity) {
					closeProgress();
				}
				
			});
		} catch (FileNotFoundException e) {
			closeProgress();
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, leaving the cover flow where it stopped.
		if (resultCode == RESULT_OK) {
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera) {
				// The camera wrote into mImageFile through EXTRA_OUTPUT, so the crop source is
				// that file rather than the returned data.
				mImageFileUri = Uri.fromFile(mImageFile);
				startCropPicture();
			} else if (requestCode == HeadImageManager.Intent_Flag_From_Gallery) {
				mImageFileUri = data.getData();
				startCropPicture();
			} else if (requestCode == HeadImageManager.Intent_Flag_From_Crop) {
				Bundle extras = data.getExtras();

				assert extras != null;
				// The crop intent asks for return-data, so the cropped image comes back as the
				// "data" bitmap in the extras.
				Bitmap thePic = (Bitmap) extras.getParcelable("data");

				cover.setImageBitmap(thePic);

				FileOutputStream out;
				try {
					// The file is opened and closed even when no bitmap came back; the upload
					// starts only if one was written.
					out = new FileOutputStream(mImageFilePath);
					if (thePic != null) {
						// JPEG at quality 90. If the crop gave no bitmap, nothing is uploaded.
						thePic.compress(Bitmap.CompressFormat.JPEG, 90, out);
					}
					out.close();
					if (thePic != null) {
						doModifyCover();
					}
				} catch (IOException e) {
					e.printStackTrace();
					HeadImageManager.showStorageUnavailableDialog(this);
				}
			}
			else {
				ArrayList<String> needSendMsgList = data.getStringArrayListExtra("need_to_send_message_user");
				 ArrayList<String> noNeedSendMsgList = data.getStringArrayListExtra("no_need_to_send_message_user");
				
				 ArrayList<String> arrayList = new ArrayList<String>();
				 // Ids from both lists go to addmember, but only the needSendMsg ids also get an
				 // SMS. For example, no-need [a] and need [b] give addmember [a, b] and an SMS to
				 // b.
				 if(noNeedSendMsgList != null && noNeedSendMsgList.size() > 0) {
					 arrayList.addAll(noNeedSendMsgList);
				 }
				 
				 if(needSendMsgList != null && needSendMsgList.size() > 0) {
					 arrayList.addAll(needSendMsgList);
					 doSendMsg(needSendMsgList);
				 }
				
				 // If the invite screen returned nothing in either list, no request is made and
				 // bAddMember stays false.
				 if (arrayList.size() > 0) {
					 showProgress(R.string.is_commiting);
					 CommunityHttpClient.addmember(AlbumsDetailActivity.this, gid, arrayList, new CommunityHttpResponseHandler<ErrorEntity>(){

							@Override
							public void onSuccess(ErrorEntity response) {
								closeProgress();
								Toast.makeText(AlbumsDetailActivity.this, "邀请已发送", Toast.LENGTH_LONG).show();
								bAddMember = true;
							}

							@Override
							public void onFailure(
									ErrorEntity errorInfo) {
								closeProgress();
								Toast.makeText(AlbumsDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
 								if(errorInfo.errCode.equals("000001")) {
									CustomApplication application = (CustomApplication)getApplication();
									application.invalidUser(AlbumsDetailActivity.this);
								}
							}

							@Override
							public void onFailure(Object errorInfo) {
								closeProgress();
							}
							
						});
				 }
			}
		}
	}
	
	private void showPopupWindow() {
		// The temp file is created only once and is reused until an upload succeeds. If external
		// cache storage fails, a dialog is shown and the popup never opens.
		if (mImageFile == null) {
			try {
				mImageFile = createImageFile();
			} catch (IOException e1) {
				View view = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
				assert view != null;
				TextView textView = (TextView)view.findViewById(R.id.dialog_text);
				textView.setText("存储卡不可用，请检查您是否插好外部存储卡");
				AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
				inputDialog.setView(view).setPositiveButton("确定", null).show();
				return;
			}
		}
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View layout = layoutInflater.inflate(R.layout.head_img_popupwindow, null);

		final PopupWindow mPopupWindow = new PopupWindow(layout,
		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Focusable plus outside-touchable lets the popup take key input and close on touches
		// outside it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		
		// The popup has a background drawable set so that the outside-touch dismissal is honoured.
		PaintDrawable dw = new PaintDrawable();
		
		mPopupWindow.setBackgroundDrawable(dw);
	    mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
	    mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		
		assert layout != null;
		(layout.findViewById(R.id.take_pic)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startCameraCapture();
				mPopupWindow.dismiss();
			}
		});

		(layout.findViewById(R.id.choose_pic)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startGalleryIntent();
				mPopupWindow.dismiss();
			}
		});

		(layout.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
    }
	
	private void startCameraCapture() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes the full image into mImageFile, so onActivityResult gets no bitmap
		// back from this request.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(mImageFile));
		startActivityForResult(takePictureIntent,HeadImageManager.Intent_Flag_From_Camera);
	}

	private void startGalleryIntent() {
		Intent galleryIntent = new Intent();
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		startActivityForResult(galleryIntent,HeadImageManager.Intent_Flag_From_Gallery);
	}

	private void startCropPicture() {
		// Sends the chosen image to the system crop action. The requested 300 by 120 output
		// matches the 5:2 aspect ratio, since 300/5 = 120/2 = 60.
		Intent crop_intent = new Intent("com.android.camera.action.CROP");
		crop_intent.setDataAndType(mImageFileUri, "image/*");
		crop_intent.putExtra("crop", "true");
		crop_intent.putExtra("aspectX", 5);
		crop_intent.putExtra("aspectY", 2);
		crop_intent.putExtra("outputX", 300);
		crop_intent.putExtra("outputY", 120);
		crop_intent.putExtra("return-data", true);
		startActivityForResult(crop_intent,HeadImageManager.Intent_Flag_From_Crop);
	}
	
	private File createImageFile() throws IOException {
		String imageFileName = "IMG_caiyi";
		// createTempFile adds a unique part between the prefix and ".jpg", so repeated calls do
		// not clash. It throws IOException when the cache directory cannot be used.
		File imageFile = File.createTempFile(imageFileName, ".jpg", this.getExternalCacheDir());
		mImageFilePath = imageFile.getAbsolutePath();
		return imageFile;
	}
	
	/**
	 * Fetches invite text from the server, then opens the SMS composer addressed to every id in
	 * needSendMsgList with that text as the body.
	 */
	private void doSendMsg(
			   final ArrayList<String> needSendMsgList) {
		   showProgress(R.string.data_loading);
		   HttpClientManager.postRequest(this,
				   "/family/inviteinfo",
				  new HttpClientHandler(new InviteInfoSMSEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();

						// Only result code 200 with data opens the composer; the first data
						// element is read as the invite text entity. Any other code shows the
						// server's message.
						switch (message.getResultCode()) {
							case 200:
								List<Object> data = message.getData();
								if (data != null) {
									InviteInfoSMSEntity e = (InviteInfoSMSEntity) data
											.get(0);

									StringBuilder builder = new StringBuilder();
									// Each entry is followed by ';'. For example, [x, y] gives
									// "smsto:x;y;".
									for (String aChosenFamily : needSendMsgList) {
										builder.append(aChosenFamily).append(";");
									}

									Uri uri = Uri
											.parse("smsto:" + builder);
									Intent it = new Intent(
											Intent.ACTION_SENDTO, uri);
									it.putExtra("sms_body", e.getContent());
									startActivity(it);
								}
								break;
							default:
								MessageDialog.show(AlbumsDetailActivity.this,
										message.getResultMsg());
						}
					}
				}, new String[]{"userId", userId}
		   );
	   }
	
    /**
     * Lays out the member grid from the activity's userList, bCreator and bDelState, adding action
     * tiles for the creator. Every change to those fields must be followed by
     * notifyDataSetChanged.
     */
    public class GridViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public GridViewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }          
        @Override
        public int getCount() {
            // Creator outside delete mode gets extra tiles after the members: an add tile at index
            // size and, with more than one member, a delete tile at size+1. For example, 3 members
            // give 5 cells (0 to 2 members, 3 add, 4 delete), while 1 member gives 2 cells (0
            // member, 1 add). Everyone else gets only members.
            int size = userList.size();
            if (bCreator && !bDelState) {
            	if (size > 1) {
            		size = size + 2;
            	}
            	else {
            		size = size + 1;
            	}
            }
            return size;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; the views read userList by position instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
        	ViewHolder holder;
            if (view == null) {
            	view = inflater.inflate(R.layout.albums_detail_gridview_item, null);
            	holder = new ViewHolder();
            	assert view != null;
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.headImg = (ImageView) view.findViewById(R.id.headImg);
                holder.deleteBtn = (ImageView) view.findViewById(R.id.deleteBtn);
                holder.root_layout = (RelativeLayout) view.findViewById(R.id.root_layout);
            	view.setTag(holder);
            }
            else {
            	holder = (ViewHolder) view.getTag();
            }
            
            // Non-creators only see members, and their tiles keep no click listener of their own.
            if (!bCreator) {
            	final SimpleUserEntityWithUid user = userList.get(i);
            		
            	if (!TextUtils.isEmpty(user.markName)) {
					holder.name.setText(user.markName);
				}
            	else {
            		if (!TextUtils.isEmpty(user.nickname)) {
						holder.name.setText(user.nickname);
					}		
            		else {
            			holder.name.setText("");
            		}
            	}

            	// The default avatar is set first so a recycled tile never shows the previous
            	// member's face while the remote image loads.
            	Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);			
    			holder.headImg.setImageBitmap(defaultHeadBitmap);
    			if (!TextUtils.isEmpty(user.face)) {
					ImageLoader.getInstance().displayImage(user.face, holder.headImg);					
				}
            }
            else {
            	// In delete mode every position is a member, because getCount dropped the action
            	// tiles.
            	if (bDelState) {
            		holder.name.setVisibility(View.VISIBLE);
                	final SimpleUserEntityWithUid user = userList.get(i);
                	
                	// The creator's own tile shows no badge and cannot be tapped, so the creator
                	// cannot be removed.
                	if (creatorUid != user.uid) {
                		holder.deleteBtn.setVisibility(View.VISIBLE);
                		holder.root_layout.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(AlbumsDetailActivity.this);
					    	    alertDialog.setMessage("确定要删除相册成员?");	     	   
					    	    alertDialog.setPositiveButton("确定", new DeleteMemberListener(AlbumsDetailActivity.this, user));
					    	    alertDialog.setNegativeButton("取消", null).show();							}
                		});
                	}
                	else {
                		holder.deleteBtn.setVisibility(View.GONE);
                		holder.root_layout.setOnClickListener(null);
                	}
                	
                	if (!TextUtils.isEmpty(user.markName)) {
    					holder.name.setText(user.markName);
    				}
                	else {
                		if (!TextUtils.isEmpty(user.nickname)) {
    						holder.name.setText(user.nickname);
    					}		
                		else {
                			holder.name.setText("");
                		}
                	}

                	Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);			
        			holder.headImg.setImageBitmap(defaultHeadBitmap);
        			if (!TextUtils.isEmpty(user.face)) {
    					ImageLoader.getInstance().displayImage(user.face, holder.headImg);					
    				}	
            	}
            	else {
            		// Normal creator layout; the index ranges match getCount's extra tiles.
            		int size = userList.size();
            	    if (size > 1) {
            	    	if(i < size) {
            	    		holder.deleteBtn.setVisibility(View.GONE);
            	    		holder.name.setVisibility(View.VISIBLE);
            	    		
            	    		SimpleUserEntityWithUid user = userList.get(i);
                        	if (!TextUtils.isEmpty(user.markName)) {
        					holder.name.setText(user.markName);
        				}
                        	else {
                        		if (!TextUtils.isEmpty(user.nickname)) {
            						holder.name.setText(user.nickname);
            					}		
                        		else {
                        			holder.name.setText("");
                        		}
                        	}

                        	Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);			
                			holder.headImg.setImageBitmap(defaultHeadBitmap);
                			if (!TextUtils.isEmpty(user.face)) {
            					ImageLoader.getInstance().displayImage(user.face, holder.headImg);					
            				}
            				
            				holder.root_layout.setOnClickListener(null);
                    	}
                        else if (i == size) {
            	    	   holder.name.setVisibility(View.GONE);
            	    	   holder.deleteBtn.setVisibility(View.GONE);
            	    	   Bitmap addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jxc_tianjiachengyuan);
            	    	   holder.headImg.setImageBitmap(addBitmap);
            	    	   holder.root_layout.setOnClickListener(new OnClickListener() {
            				@Override
            				public void onClick(View v) {
            					Intent intent = new Intent(AlbumsDetailActivity.this, InviteNavigationActivity.class);
            					intent.putExtra("invited_join_albums", true);
            					intent.putExtra("has_in_albums_member", userList);
            					ArrayList<String> list = new ArrayList<String>();
            					for (SimpleUserEntityWithUid anUserList : userList) {
            						// Only the creator is left out, which relies on creatorUid
            						// having been set for a creator viewer.
            						if(anUserList.uid != creatorUid) {
            							list.add(String.valueOf(anUserList.uid));
            						}
            					}
            					if (list.size() > 0) {
            						intent.putExtra("albums_member_except_oneself", list);
            					}
            					intent.putExtra("invite_from_where", 2001);
            					startActivityForResult(intent, 0);
            				}
            			});
                        }
                        else if (i > size) {
            	    	   holder.name.setVisibility(View.GONE);
            	    	   holder.deleteBtn.setVisibility(View.GONE);
            	    	   Bitmap addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jxc_shanchuchengyuan);
            	    	   holder.headImg.setImageBitmap(addBitmap);
            	    	   
            	    	   holder.root_layout.setOnClickListener(new OnClickListener() {
            				@Override
            				public void onClick(View v) {
            					// Entering delete mode shrinks getCount to the member count and
            					// redraws every tile with badges.
            					bDelState = true;
                            	adapter.notifyDataSetChanged();
            				}
                    	   });
                        }           	
            	    } 
            	    else {
            	    	// With at most one member, index size is the add tile and any lower index
            	    	// is a member.
            	    	if (i == size) {
                	    	   holder.name.setVisibility(View.GONE);
                	    	   holder.deleteBtn.setVisibility(View.GONE);
                	    	   Bitmap addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jxc_tianjiachengyuan);
                	    	   holder.headImg.setImageBitmap(addBitmap);
                	    	   holder.root_layout.setOnClickListener(new OnClickListener() {
                				@Override
                				public void onClick(View v) {
                					Intent intent = new Intent(AlbumsDetailActivity.this, InviteNavigationActivity.class);
        							intent.putExtra("invited_join_albums", true);
        							intent.putExtra("has_in_albums_member", userList);
        							
        							ArrayList<String> list = new ArrayList<String>();
        							for (SimpleUserEntityWithUid anUserList : userList) {
        								if(anUserList.uid != creatorUid) {
        									list.add(String.valueOf(anUserList.uid));
        								}
        							}
        							if (list.size() > 0) {
        								intent.putExtra("albums_member_except_oneself", list);
        							}
        							intent.putExtra("invite_from_where", 2001);
                					startActivityForResult(intent, 0);
                				}
                			});
                            }
            	    	else {
            	    		holder.name.setVisibility(View.VISIBLE);
        	    	    	holder.deleteBtn.setVisibility(View.GONE);
        	    	    	SimpleUserEntityWithUid user = userList.get(i);
        	    	    	if (!TextUtils.isEmpty(user.markName)) {
            					holder.name.setText(user.markName);
            				}
                        	else {
                        		if (!TextUtils.isEmpty(user.nickname)) {
            						holder.name.setText(user.nickname);
            					}		
                        		else {
                        			holder.name.setText("");
                        		}
                        	}

                        	Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);			
                			holder.headImg.setImageBitmap(defaultHeadBitmap);
                			if (!TextUtils.isEmpty(user.face)) {
            					ImageLoader.getInstance().displayImage(user.face, holder.headImg);					
            				}
            				
            				holder.root_layout.setOnClickListener(null);
            	    	}
            	    } 
            	}
            }

            return view;
        }
        
    }
    
    /**
     * Holds the tile's views so getView finds them once per inflated tile instead of on every
     * bind.
     */
    private class ViewHolder {
	    TextView name;
	    ImageView headImg;
	    ImageView deleteBtn;
	    RelativeLayout root_layout;
	}
}
