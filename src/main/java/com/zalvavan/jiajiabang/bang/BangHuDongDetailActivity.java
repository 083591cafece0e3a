/*
 * Shows one interaction post and its paged comment thread in a pull-to-refresh list, and lets the
 * user favorite, like, tip, report, comment on and reply to entries, optionally with an attached
 * photo. onRefresh resets the cursor and the shared datas list, then initData posts the query; its
 * handler puts the post entity at index 0 on the first page and appends one CommmentInfo per
 * parsed comment, so the adapter treats position 0 as the post and every later row as a comment.
 * Composing runs replyHuifu, then uploadPic, which keeps the text, target id and mode in fields,
 * uploads the picture through OssUtils and then, via the Handler, calls uploadData to pick
 * saveData or saveHuiFu. picList starts with two entries that hold no picture; camera and gallery
 * results append scaled, rotated copies written to the external cache, and only index 2 is shown
 * and uploaded.
 */
package com.zalvavan.jiajiabang.bang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.SystemAlbumsListActivity;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangHuDongDetailEntity;
import com.zalvavan.jiajiabang.entity.UserMoneyEntity;
import com.zalvavan.jiajiabang.messages.MessagePhotoActivity;
import com.zalvavan.jiajiabang.models.Pic;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.XListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the XListView listener in initView, so a pull-down calls onRefresh and a pull-up
 * calls onLoadMore.
 */
public class BangHuDongDetailActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener {
    private HuDongAdapter adapter;
    private XListView listView;
    /**
     * Mixed list read by HuDongAdapter: index 0 must be the BangHuDongDetailEntity and every later
     * element a CommmentInfo, because getView casts by position.
     */
    private ArrayList<Object> datas;
    private String userId;
    private String hudongId;
    /**
     * 0 means the next request fetches the first page; after each successful load it holds the
     * cursor the server returned, which onLoadMore sends back.
     */
    private int nextCursor = 0;
    private String typeId;
    private View noDataView;
    /**
     * When true the action button opens the tribe page instead of the filter menu.
     */
    private boolean isHome = false;
    private String tribeId;
    private String shopName;
    private String titleContent;
    /**
     * Filled in when HuDongAdapter binds row 0, and sent by saveHuiFu as "publishId", so a reply
     * relies on the post row having been drawn.
     */
    private String publishId;
    private Button shoucang;
    private TextView hudongTitle;
    private GridViewAdapter picAdapter;
    private NoScrollGridView gridView;
    /**
     * Index 0 and 1 hold the same empty Pic added in onCreate; GridViewAdapter and removeTemp
     * count on these two leading entries.
     */
    private ArrayList<Pic> picList=new ArrayList<Pic>();
    /**
     * Prefix for the compressed temp file names; each name is this prefix plus the current time in
     * milliseconds.
     */
    private String imageName;
    private String hdImageName;
    /**
     * Picture currently being taken with the camera, created in startCameraCapture and consumed by
     * onActivityResult; its paths are kept across activity recreation.
     */
    private Pic pic;
    private ArrayList<String> picFileList=new ArrayList<String>();
    /**
     * Built by uploadPic as "url|index" pairs separated by commas; saveData and saveHuiFu call
     * toString on it, so uploadPic must have created it first, and their handlers set it back to
     * null.
     */
    private StringBuffer imgurlBuffer;
    /**
     * Pattern used to parse a reply's creation time before converting it for display.
     */
    private SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String contentInfo;
    /**
     * idTemp and typeTemp keep the target of a pending compose between the save tap and the end of
     * the asynchronous upload; typeTemp 0 means comment on the post, 1 means reply to a comment,
     * -1 means nothing pending.
     */
    private String idTemp;
    private int typeTemp;
    /**
     * Any message re-enters uploadData, so upload callbacks hand over to the send step through
     * this handler's message queue.
     */
    private Handler handler=new Handler(){
    	public void handleMessage(Message msg) {
    		uploadData();
    		super.handleMessage(msg);
    	}
    };
    /**
     * The compose window opened by replyHuifu, kept so the later network callback can dismiss it.
     */
    private PopupWindow mPopupWindowTemp;
    /**
     * Filter dropdown; searchHuDong builds a fresh one on each open and the option handlers set it
     * to null after dismissing.
     */
    private PopupWindow popupwindow;
    /**
     * Filter value sent as "type" by initData: "0", "1" or "2", matching the three menu entries.
     */
    private String searchType="0";
    private Resources resources;
    private LayoutInflater inflater;
    /**
     * Set after a successful like so row 0 keeps the liked icon when it is rebound.
     */
    private boolean isLike;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bang_hudong_detail_layout,4);
        inflater = LayoutInflater.from(this);
        datas = new ArrayList<Object>();
        adapter = new HuDongAdapter();
        picAdapter=new GridViewAdapter(this);
        resources=getResources();
        userId = getIntent().getStringExtra("userId");
        hudongId = getIntent().getStringExtra("hudongId");
        tribeId = getIntent().getStringExtra("tribeId");
        typeId = getIntent().getStringExtra("typeId");
        shopName=getIntent().getStringExtra("shopName");
        titleContent=getIntent().getStringExtra("titleContent");
        isHome = getIntent().getBooleanExtra("isHome", false);
        // The same Pic object is added twice, giving the two leading entries that
        // GridViewAdapter's count and index arithmetic assume.
        Pic p=new Pic();
        picList.add(p);
        picList.add(p);
        // 拍照期间界面被重建时恢复当前拍照的图片
        if (savedInstanceState != null && savedInstanceState.getString("picImageFile") != null) {
            pic = new Pic();
            pic.imageFile = new File(savedInstanceState.getString("picImageFile"));
            pic.hdImageFile = new File(savedInstanceState.getString("picHdImageFile"));
        }
        // initView must run before onRefresh because the request handler uses listView and
        // noDataView.
        initView();
        onRefresh();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pic != null) {
            outState.putString("picImageFile", pic.imageFile.getAbsolutePath());
            outState.putString("picHdImageFile", pic.hdImageFile.getAbsolutePath());
        }
    }

    private void initView() {
        title.setText("活动详情");
        // Title defaults to the activity text and switches when typeId is "1"; typeId must be
        // non-null here since equals is called on it.
        if(typeId.equals("1")){
        	title.setText("互动详情");
        }
        listView = (XListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        noDataView = findViewById(R.id.noDataView);
        shoucang=(Button) findViewById(R.id.shoucang);
        hudongTitle=(TextView) findViewById(R.id.hudong_title);
        hudongTitle.setText(titleContent);
        shoucang.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					shouCang(hudongId);
			}
		});
        // In home mode the action button opens BangInfoActivity with the same tribe, user and shop
        // extras and closes this screen; the early return skips the filter setup.
        if(isHome){
            action.setText("帮主页");
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BangHuDongDetailActivity.this, BangInfoActivity.class);
                    intent.putExtra("tribeId", tribeId);
                    intent.putExtra("userId", userId);
                    intent.putExtra("shopName", shopName);
                    startActivity(intent);
                    finish();
                }
            });
            return;
        }
        action.setText("筛选");
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(final View v) {
        		// Toggles the filter menu: a showing window is dismissed, otherwise searchHuDong
        		// builds a new one and it is shown 24 pixels below the button.
        		if (popupwindow != null && popupwindow.isShowing()) {
        			popupwindow.dismiss();
				}else {
        			searchHuDong();
        			popupwindow.showAsDropDown(v, 0, 24);
				}
        		
            }
        });
    }
    
    
    /**
     * Posts "addMyCollect" with type "1" for the given object id; result code 202 counts as
     * success and any other code shows the server message.
     */
    private void shouCang(String id){
    	showProgress();
    	HttpClientManager.postRequest(this, "addMyCollect", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
					case 202: {
						MessageDialog.show(BangHuDongDetailActivity.this, "收藏成功");
						break;
					}
					default:{
						MessageDialog.show(BangHuDongDetailActivity.this, message.getResultMsg());
					}
				}
			}
		}, new String[] {
				"userId", userId,
				"type","1",
				"objectId",id
				
		});
    }
    
    /**
     * Loads one page of the thread for hudongId using the current nextCursor and searchType; the
     * same call serves refresh and load-more.
     */
    private void initData(){
    	HttpClientManager.postRequest(this, "getTribeInterActionDetail", new HttpClientHandler(new BangHuDongDetailEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				// Both the refresh and load-more indicators are stopped before the result is
				// checked, so failures also end the spinner.
				stopLoading();
				switch (message.getResultCode()) {
					case 200:
					{List<Object> data = message.getData();
					if (data!=null) {
						// The first element of the response data is the post entity with its
						// comments embedded as a JSON string.
						BangHuDongDetailEntity en = (BangHuDongDetailEntity) data.get(0);
						// The post row is added only for the first page, so load-more pages append
						// comments without a second header row.
						if (nextCursor==0) {
							datas.add(en);
						}
						String commentList = en.getCommentList();
						try {
							// Each array element must carry all listed keys; a missing key makes
							// getString throw, the catch ends parsing, and comments already added
							// stay in datas.
							JSONArray array = new JSONArray(commentList);
							for(int i =0;i<array.length();i++){
								JSONObject json = array.getJSONObject(i);
								String replyUserId = json.getString("replyUserId");
								String commentfloorNum = json.getString("commentfloorNum");
								String commentCreateTime = json.getString("commentCreateTime");
								String replyFace = json.getString("replyFace");
								String replyNickName = json.getString("replyNickName");
								String commentFace = json.getString("commentFace");
								String commentNickName = json.getString("commentNickName");
								String discussId = json.getString("discussId");
								String replyCreateTime = json.getString("replyCreateTime");
								String commentUserId = json.getString("commentUserId");
								String replyFloorNum = json.getString("replyFloorNum");
								String replyContentInfo = json.getString("replyContentInfo");
								String commentContentInfo = json.getString("commentContentInfo");
								String commentStauts = json.getString("commentStauts");
								String replyStauts = json.getString("replyStauts");
								String commentTip = json.getString("commentTip");
								String replyTip = json.getString("replyTip");
								String commentImageName = json.getString("commentImageName");
								
								CommmentInfo comm=new CommmentInfo();
								comm.replyUserId=replyUserId;
								comm.replyContentInfo=replyContentInfo;
								comm.replyCreateTime=replyCreateTime;
								comm.replyFace=replyFace;
								comm.replyFloorNum=replyFloorNum;
								comm.replyNickName=replyNickName;
								comm.commentContentInfo=commentContentInfo;
								comm.commentCreateTime=commentCreateTime;
								comm.commentFace=commentFace;
								comm.commentfloorNum=commentfloorNum;
								comm.commentNickName=commentNickName;
								comm.commentUserId=commentUserId;
								comm.discussId=discussId;
								comm.commentStauts=commentStauts;
								comm.replyStauts=replyStauts;
								comm.commentTip=commentTip;
								comm.replyTip=replyTip;
								comm.commentImageName=commentImageName;
								datas.add(comm);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The cursor advances only when data was returned, even if comment parsing
						// stopped early.
						nextCursor = message.getNextCursor();
						adapter.notifyDataSetChanged();
					}
					// The empty view follows the list size on every result code 200, including a
					// null data list.
					noDataView.setVisibility(datas.size()==0?View.VISIBLE:View.GONE);
						break;
					}
						
						default:{
							MessageDialog.show(BangHuDongDetailActivity.this, message.getResultMsg());
						}
				}
			}
		}, new String[] {
				"publishId", hudongId,
				"typeId",typeId,
				"nextCursor",nextCursor+"",
				"type",searchType
		});
    }
    
    private void displayPhoto(String url){
    	Intent intent=new Intent(BangHuDongDetailActivity.this, MessagePhotoActivity.class);
    	intent.putExtra("EXTRA_MESSAGE_URL", url);
		startActivity(intent);
    }
    
    /**
     * Posts "priseInterAction" for the current post; on 202 it swaps the icon on the tapped button
     * directly and sets isLike so later rebinds of row 0 keep the liked icon.
     */
    private void dianZan(final ImageButton button){
    	showProgress();
    	HttpClientManager.postRequest(this, "priseInterAction", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
					case 202: {
						isLike = true;
						Bitmap likeBitmap = BitmapFactory.decodeResource(resources, R.drawable.bb_hdxq_dianzan02);
						button.setImageBitmap(likeBitmap);
						MessageDialog.show(BangHuDongDetailActivity.this, "点赞成功");
						break;
					}
					default:
						MessageDialog.show(BangHuDongDetailActivity.this, message.getResultMsg());
				}
				
			}
		}, new String[] {
				"userId", userId,
				"objectId",hudongId
		});
    	
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
	        // Camera result: the full-size image was written to pic.hdImageFile, and setPic(path)
	        // writes the scaled copy to pic.imageFile and appends pic to picList, so pic must be
	        // non-null here.
	        if (requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
	        	setPic(pic.hdImageFile.getAbsolutePath());
	        } else if (requestCode == HeadImageManager.Intent_Flag_From_Gallery  || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery) {
	        	// Gallery result: each selected path becomes a Pic whose hdImageFile is the
	        	// original file and whose imageFile is a new compressed copy in the cache.
	        	ArrayList<String> selectedPhotosPathList = data.getStringArrayListExtra("choose_albums_list");
	        	assert(null != selectedPhotosPathList);
	        	for( String selectedPath : selectedPhotosPathList ) {
					Pic pic=new Pic();
					pic.hdImageFile=new File(selectedPath);
					long time=Calendar.getInstance().getTimeInMillis();
	        		try {
	        			// If the temp file cannot be created a toast is shown and only that
	        			// picture is skipped; the loop continues with the rest.
	        			pic.imageFile = File.createTempFile(imageName+time, ".jpg", getExternalCacheDir());
	        			setPic(selectedPath,pic.imageFile.getAbsolutePath());
	        			// bGallery marks the original as belonging to the gallery, so deleting the
	        			// picture later keeps that file.
	        			pic.bGallery=true;
	        			picList.add(pic);
	        		} catch (IOException e) {
						Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
	        			e.printStackTrace();
	        		}
	        	}
	        	picAdapter.notifyDataSetChanged();
	        }
		} else {
			// A cancelled camera capture deletes both temp files and clears pic so nothing
			// half-made remains.
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera || requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
				if(null != pic.imageFile) {
					pic.imageFile.delete();
					pic.imageFile = null;
        		}
				if(null != pic.hdImageFile) {
					pic.hdImageFile.delete();
					pic.hdImageFile = null;
        		}
				pic = null;
 	        }
			// Only the HeadImageManager request codes close the activity on cancel;
			// showPopupWindow starts both pickers with false, which selects the
			// UploadPhraseActivity codes.
			if(requestCode == HeadImageManager.Intent_Flag_From_Gallery || requestCode == HeadImageManager.Intent_Flag_From_Camera) {
				finish();
			}
		}
	}
    
    /**
     * Opens the compose window for the post (type 0, id is the post's publishId) or a comment
     * (type 1, id is its discussId); the picture grid inside is bound to the shared picAdapter.
     */
    private void replyHuifu(final String id,final int type){
    	View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view, -1, -1);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A transparent background is set because PopupWindow needs a background drawable for
        // outside touches to dismiss it on older platform versions.
        ColorDrawable dw = new ColorDrawable(0b00000000);
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.update();
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
        // Width and height -1 fill the screen; the window is anchored at the bottom of the decor
        // view, 30 pixels lower.
        mPopupWindow.showAtLocation(getWindow().getDecorView(), android.view.Gravity.BOTTOM, 0, -30);
        final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		mPopupWindowTemp=mPopupWindow;
		gridView = (NoScrollGridView) view.findViewById(R.id.pic_layout);
		gridView.setAdapter(picAdapter);
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text, mode and target are copied to fields because the send happens later
				// from the upload callback or the handler.
				contentInfo = editText.getText().toString();
				typeTemp=type;
				idTemp=id;
				uploadPic();
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel clears the pending state and drops the attached picture before closing.
				removeTemp();
				mPopupWindow.dismiss();
			}
		});
    }

    /**
     * Sends a comment on the post; the type sent is "1", or "3" when typeId is "2"; images carries
     * the string uploadPic built, empty when no picture was attached.
     */
    private void saveData(String contentStr,final PopupWindow mPopupWindow){
    	String type="1";
    	if(typeId.equals("2")){
    		type="3";
    	}
    	HttpClientManager.postRequest(this, "discussInterAction", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				// The upload list and image string are cleared on every result, so a retry starts
				// a fresh upload.
				picFileList.clear();
				imgurlBuffer=null;
				switch (message.getResultCode()) {
					case 202: {
						mPopupWindow.dismiss();
						removeTemp();
						// After a successful post the thread reloads from the first page so the
						// new comment appears.
						onRefresh();
						break;
					}
					default:
						MessageDialog.show(BangHuDongDetailActivity.this, message.getResultMsg());
				}
			}
		}, new String[] {
				"userId", userId,
				"hudongId",hudongId,
				"content",contentStr,
				"tribeId",tribeId,
				"typeId",type,
				"images",imgurlBuffer.toString(),
		});
    }
    
    /**
     * typeTemp -1 makes a later uploadData call do nothing; the attached picture at index 2 is
     * removed only when exactly one picture follows the two leading entries.
     */
    private void removeTemp(){
    	contentInfo=null;
    	idTemp=null;
    	typeTemp=-1;
		if (picList.size()==3) {
			picList.remove(2);
		}
		picAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a reply to comment id as parentId; the type sent is "2", or "4" when typeId is "2",
     * and publishId must already be set by the adapter.
     */
    private void saveHuiFu(String id,String content,final PopupWindow mPopupWindow){
    	String type="2";
    	if(typeId.equals("2")){
    		type="4";
    	}
    	HttpClientManager.postRequest(this, "replyDiscuss", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				picFileList.clear();
				imgurlBuffer=null;
				switch (message.getResultCode()) {
					case 202: {
						mPopupWindow.dismiss();
						removeTemp();
						onRefresh();
						break;
					}
					default:
						MessageDialog.show(BangHuDongDetailActivity.this, message.getResultMsg());
				}
			}
		}, new String[] {
				"userId", userId,
				"parentId", id,
				"content", content,
				"tribeId",tribeId,
				"typeId",type,
				"publishId",publishId,
				"images",imgurlBuffer.toString(),
		});
    }
    
    /**
     * Empty text shows a prompt and sends nothing; otherwise a new image string is started and,
     * with exactly three entries in picList, the compressed file at index 2 is uploaded before
     * sending, else the send runs at once with an empty image string.
     */
    private void uploadPic(){
		if (TextUtils.isEmpty(contentInfo)) {
			MessageDialog.show(this, "请输入内容");
		}else{
	        imgurlBuffer=new StringBuffer();
			if (null!=picList && picList.size()==3) {
				showProgress(R.string.talk_loading);
				picFileList.clear();
				// Only the compressed copy is uploaded, never the full-size original.
				picFileList.add(picList.get(2).imageFile.toString());
				for(int i=0;i<picFileList.size();i++){
					String path=picFileList.get(i);
					// The loop index is copied into a final variable so each callback records the
					// position of its own file.
					final int index=i;
					OssUtils.upload(path,Constants.ImageType.MESSAGE.toString(), new OssHandler(){

						@Override
						public void onSuccess(String strPath) {
							// For one upload returning "p/x.jpg" the buffer becomes "p/x.jpg|0,";
							// the trailing comma is then deleted, giving "p/x.jpg|0".
							imgurlBuffer.append(strPath+"|"+index+",");
							// The batch counts as done when the callback for the last queued path
							// succeeds; with the single queued path here that is the only
							// callback.
							if (index==picFileList.size()-1) {
								imgurlBuffer.deleteCharAt(imgurlBuffer.length()-1);
								handler.sendEmptyMessage(0);
							}
						}
						
					});
				}
			}else{
				uploadData();
			}
		}
    }
    
    /**
     * Dispatches on the pending mode: 1 sends a reply, 0 sends a comment, and -1 after removeTemp
     * sends nothing.
     */
    private void uploadData(){
		if (this.typeTemp==1) {
	    	saveHuiFu(idTemp, contentInfo, mPopupWindowTemp);
	    }else if(typeTemp==0){
			saveData(contentInfo, mPopupWindowTemp);
	    }
    }
    
    /**
     * Opens the tip window for the post (type 1) or a comment (type 2), shows the user's balance
     * via searchUserMoney, and calls savePayMoney with the validated amount text.
     */
    private void payMoney(final String userId,final String id,final int type,final Button button,final Object target){
    	View view = inflater.inflate(R.layout.bang_hudong_pay_money_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view, -1, -1);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ColorDrawable dw = new ColorDrawable(0b00000000);
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.update();
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
        mPopupWindow.showAtLocation(getWindow().getDecorView(), android.view.Gravity.BOTTOM, 0, -30);
        final EditText editText = (EditText) view.findViewById(R.id.pay_money);
        TextView moneyView=(TextView) view.findViewById(R.id.money);
        searchUserMoney(moneyView);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String money = editText.getText().toString();
				if (!TextUtils.isEmpty(money)) {
					try {
						// The amount must parse as a float above zero; text such as "abc" throws
						// and shows the same prompt as zero or a negative value.
						float parseFloat = Float.parseFloat(money);
						if (parseFloat<=0) {
							MessageDialog.show(BangHuDongDetailActivity.this,"请输入打赏帮币");
							return;
						}
					} catch (Exception e) {
						MessageDialog.show(BangHuDongDetailActivity.this,"请输入打赏帮币");
						return;
					}
					
					int index = money.indexOf(".");
					if (index!=-1) {
						// Split keeps at most two decimals: "1.234" splits into "1" and "234" and
						// is rejected; "5." splits into one part because split drops trailing
						// empty strings, and returns without a message.
						String[] split = money.split("\\.");
						if(split.length<=1){
							return; 
						}
						if (split[1].trim().length()>2) {
							MessageDialog.show(BangHuDongDetailActivity.this,"打赏帮币最多两位小数");
							return;
						}
					}
					// The text as typed is sent, not the parsed float, so "2.50" goes to the
					// server unchanged.
					savePayMoney(money,userId,id,type,mPopupWindow,button,target);
				}else{
					MessageDialog.show(BangHuDongDetailActivity.this,"请输入打赏帮币");
				}
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
    }
    
    /**
     * Fetches the current user's info and writes its sumPrise into the given view on 200; other
     * result codes are ignored without a message.
     */
    private void searchUserMoney(final TextView moneyView){
    	showProgress();
    	HttpClientManager.postRequest(this, "getUserInfoV2", new HttpClientHandler(new UserMoneyEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
					case 200:
					{List<Object> data = message.getData();
					if (data!=null) {
						UserMoneyEntity e=(UserMoneyEntity) data.get(0);
						moneyView.setText(e.getSumPrise());
					}
					break;
					}
					default:
						
				}
			}
		}, new String[] {
				"userId", userId,
		});
    }
    
    /**
     * The sender is the activity's userId field, while uid is the tipped author sent as
     * target_user_id.
     */
    private void savePayMoney(final String money,String uid,String id,int type,final PopupWindow mPopupWindow,final Button button,final Object target){
    	showProgress();
    	HttpClientManager.postRequest(this, "onlyAReward", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
					case 202: {
						String tagM;
						// On success the amount is added to the tip stored on the target row so
						// the list shows it without reloading.
						if (target instanceof CommmentInfo) {
						 CommmentInfo comm=(CommmentInfo) target;
						 tagM = comm.commentTip;
						 try {
							 // Example: tip "3" plus money "1.5" gives 4.5, stored as "4.5"; "3"
							 // plus "2" gives "5.0" because a float is turned into text; if either
							 // side fails to parse, the old tip text is kept.
							 float m=Float.parseFloat(tagM)+Float.parseFloat(money);
							 tagM=m+"";
						} catch (Exception e) {
						}
						comm.commentTip=tagM;
						}else{
						 BangHuDongDetailEntity comm=(BangHuDongDetailEntity) target;
						 tagM = comm.getTip();
						 try {
							 float m=Float.parseFloat(tagM)+Float.parseFloat(money);
							 tagM=m+"";
						 } catch (Exception e) {
						 }
						 comm.setTip(tagM);
						}
						button.setText("打赏("+tagM+")");
						mPopupWindow.dismiss();
						MessageDialog.show(BangHuDongDetailActivity.this,"打赏成功");
						break;
					}
					default:
						MessageDialog.show(BangHuDongDetailActivity.this, message.getResultMsg());
				}
			}
		}, new String[] {
				"user_id", userId,
				"object_id", id,
				"tip_prise",money,
				"type_id",type+"",
				"target_user_id",uid
				
		});
    }
    
    
    @Override
    public void onRefresh() {
        nextCursor = 0;
        datas.clear();
        adapter.notifyDataSetChanged();
        showProgress();
        initData();
    }
    
	@Override
	public void onLoadMore() {
		initData();
	}
	
    private void stopLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // The refresh time shown under the list is the current time in full date and time style
        // for the Chinese locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
        String strDate = df.format(new Date());
        listView.setRefreshTime(strDate);
    }
	
	

    /**
     * Bottom sheet offering camera, gallery or cancel; each choice dismisses the sheet first.
     */
    private void showPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.head_img_popupwindow, null);
        final PopupWindow mPopupWindow = new PopupWindow(layout, -1, -1);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0b00000000);
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.update();
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
        mPopupWindow.showAtLocation(getWindow().getDecorView(), android.view.Gravity.BOTTOM, 0, -30);
        assert(null != layout);
		layout.findViewById(R.id.take_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				startCameraCapture(false);
			}
		});    	
        layout.findViewById(R.id.choose_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				startGalleryIntent(false);
			}
		});        
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
    }
	
	/**
	 * Creates two cache files named from the prefix fields plus the current time; the camera
	 * writes the full image into hdImageFile through EXTRA_OUTPUT, and imageFile later gets the
	 * scaled copy.
	 */
	private void startCameraCapture(boolean bFromOtherActivity) {
		File imageFile,hdImageFile;
        try {
        	long time=Calendar.getInstance().getTimeInMillis();
            imageFile = File.createTempFile(imageName+time, ".jpg", getExternalCacheDir());
            hdImageFile = File.createTempFile(hdImageName+time, ".jpg", getExternalCacheDir());
        } catch (IOException e) {
			android.view.View alertDialogRoot = this.getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
			assert(null != alertDialogRoot);
			((TextView)alertDialogRoot.findViewById(R.id.dialog_text)).setText("存储卡不可用，请检查您是否插好外部存储卡");	
			new AlertDialog.Builder(this).setView(alertDialogRoot).setPositiveButton("确定", null).show();
        	return;
        }
        
        // pic is set before launching so onActivityResult, or a recreated activity via
        // onSaveInstanceState, can find the files.
        pic=new Pic();
        pic.imageFile=imageFile;
        pic.hdImageFile=hdImageFile;
        
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(hdImageFile));
    	if (bFromOtherActivity) {
			startActivityForResult(takePictureIntent, HeadImageManager.Intent_Flag_From_Camera);
		} else {
			startActivityForResult(takePictureIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera);
		}
    }

	private void startGalleryIntent(boolean bFromOtherActivity) {
		// The album picker is started only when external storage is mounted.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "存储卡不可用，请检查您是否插好外部存储卡", Toast.LENGTH_LONG).show();
    		return;
    	}
		Intent galleryIntent = new Intent(this, SystemAlbumsListActivity.class);
		// The count passed includes the two leading entries, so with no picture attached it is 2.
		galleryIntent.putExtra("has_choose_num", picList.size());
		if (bFromOtherActivity) {
			startActivityForResult(galleryIntent, HeadImageManager.Intent_Flag_From_Gallery);
		} else {
			startActivityForResult(galleryIntent, UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery);
		}
	}

    /**
     * Writes a scaled, upright JPEG of imageFilePath to destImageFilePath without touching
     * picList; the gallery path in onActivityResult adds the Pic itself.
     */
    private void setPic(String imageFilePath,String destImageFilePath){
        int targetW=768;
        int targetH=1024;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode only reads the dimensions, so the sample size can be chosen before any
        // pixels are loaded.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, bmOptions);
		// Here 1024 is passed as reqWidth and 768 as reqHeight; a 3000x4000 image gives
		// round(4000/768)=5 and round(3000/1024)=3, and the smaller value 3 is used.
		int inSampleSize=calculateInSampleSize(bmOptions,targetH,targetW);
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
        bmOptions.inPurgeable = true;
        bmOptions.inInputShareable = true;
		FileOutputStream out;
		Bitmap photoBitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		
		Matrix mix = new Matrix();
		int w=photoBitmap.getWidth();
		int h=photoBitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		// Scales to fit within 768x1024: a decoded 1500x2000 bitmap gets min(768/1500,
		// 1024/2000)=0.512; for 90 or 270 degrees the bounds are swapped because the output is
		// rotated.
		float scale = Math.min((float)targetW/w, (float)targetH/h);
		if (orientation==90||orientation==270) {
			scale=Math.min((float)targetH/w, (float)targetW/h);
		}
		mix.preScale(scale, scale);
		Bitmap correctBmp = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), mix, true);
		// createBitmap can return the source itself, so the source is recycled only when a new
		// bitmap was made.
		if(!correctBmp.equals(photoBitmap)) {
			photoBitmap.recycle();
		}

		try {
			out = new FileOutputStream(destImageFilePath);
			// Quality 70 from getImageQuality; write errors are only printed and the destination
			// may be left empty.
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(), out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Same scaling as the two-path version but writes into pic.imageFile, then appends pic to
	 * picList and clears pic; pic must be non-null, and on a write error pic is neither added nor
	 * cleared.
	 */
	private void setPic(String imageFilePath) {
		int targetW = 768;
		int targetH = 1024;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, bmOptions);
		int inSampleSize = calculateInSampleSize(bmOptions, targetH, targetW);
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;
		FileOutputStream out;
		Bitmap photoBitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);

		Matrix mix = new Matrix();
		int w = photoBitmap.getWidth();
		int h = photoBitmap.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		float scale = Math.min((float) targetW / w, (float) targetH / h);
		if (orientation == 90 || orientation == 270) {
			scale = Math.min((float) targetH / w, (float) targetW / h);
		}
		mix.preScale(scale, scale);
		Bitmap correctBmp = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), mix, true);
		if (!correctBmp.equals(photoBitmap)) {
			photoBitmap.recycle();
		}

		try {
			out = new FileOutputStream(pic.imageFile.getAbsolutePath());
			correctBmp.compress(Bitmap.CompressFormat.JPEG, getImageQuality(),
					out);
			out.close();
			picList.add(pic);
			pic=null;
			picAdapter.notifyDataSetChanged();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 when the image fits both limits; otherwise the smaller of the two rounded ratios,
	 * so the decoded image is not reduced far below the requested size in either direction.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio: widthRatio;
		}
		return inSampleSize;
	}

	private int getImageQuality() {
		return 70;
	}
    
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other value, including flipped
	 * orientations, and a read failure all give 0.
	 */
	private int getImageOrientation(String imageFilePath) {
		int result = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(imageFilePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				result = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				result = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				result = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    
    /**
     * Views of one list row, created once per inflated row and kept in its tag.
     */
    private class HolderView{
        
        private ImageView contentImage;
        private TextView contentView;
        private ImageView faceView;
        private TextView nicknameView;
        private TextView timeView;
        private TextView indexView;
        private LinearLayout huifuList;
        private Button jubao;
        private Button dashangButton;
        private Button pingButton;
        private ImageButton dianzanButton;
        private FrameLayout imageContent;
    }
    
    /**
     * Row 0 is drawn as the post, every other row as a comment; rows are recycled, so each branch
     * resets visibility, texts and click listeners instead of relying on earlier state.
     */
    private class HuDongAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder;
            if (convertView == null) {
                holder = new HolderView();
                convertView = inflater.inflate(R.layout.bang_hudong_detail_item_layout, null);
                holder.contentImage = (ImageView) convertView.findViewById(R.id.image);
                holder.dianzanButton = (ImageButton) convertView.findViewById(R.id.dianzan);
                holder.huifuList=(LinearLayout) convertView.findViewById(R.id.hifulist);
                holder.imageContent=(FrameLayout) convertView.findViewById(R.id.image_content);
                holder.indexView = (TextView) convertView.findViewById(R.id.index);
                holder.faceView = (ImageView) convertView.findViewById(R.id.face);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
                holder.timeView = (TextView) convertView.findViewById(R.id.date);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.dashangButton = (Button) convertView.findViewById(R.id.dashang);
                holder.pingButton = (Button) convertView.findViewById(R.id.pinglun);
                holder.jubao = (Button) convertView.findViewById(R.id.jubao);
                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }
            // The face is reset to the default avatar before the asynchronous load so a recycled
            // row does not show the previous user's picture.
            Bitmap defalutFace = BitmapFactory.decodeResource(resources, R.drawable.zcdl_queshengtouxiang);
        	holder.faceView.setImageBitmap(defalutFace);
        	
            Object data = datas.get(position);
            String index;
            String face;
            String nickName;
            String createTime;
            String content;
            String contentImage;
            // Assumes datas index 0 is the post entity, which initData guarantees by adding it
            // first on page 0.
            if (position == 0) {
                holder.imageContent.setVisibility(View.VISIBLE);
                holder.dianzanButton.setVisibility(View.VISIBLE);
                holder.huifuList.setVisibility(View.GONE);
                holder.pingButton.setText("评论");
                holder.indexView.setBackgroundResource(R.drawable.bb_hdxq_loucensz);
                final BangHuDongDetailEntity b = (BangHuDongDetailEntity) data;
                holder.jubao.setVisibility(View.GONE);
                index = "1";
                face = b.getFace();
                nickName = b.getNickname();
                createTime = b.getCreateTime();
                content = b.getContentInfo();
                contentImage=b.getIconUrl();
                final String pushId = b.getPublishId();
                // Binding the post row is what sets publishId for saveHuiFu.
                publishId=b.getPublishId();
                final String uid=b.getUserId();
                // The default icon is set first and replaced only when isLike is true, so a
                // recycled row cannot keep the wrong state.
                Bitmap defalutLikeBitmap = BitmapFactory.decodeResource(resources, R.drawable.bb_hdxq_dianzan);
                holder.dianzanButton.setImageBitmap(defalutLikeBitmap);
                if (isLike) {
                	Bitmap likeBitmap = BitmapFactory.decodeResource(resources, R.drawable.bb_hdxq_dianzan02);
                	holder.dianzanButton.setImageBitmap(likeBitmap);
                }
                holder.dianzanButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ImageButton b=(ImageButton)v;
						dianZan(b);
					}
				});
                holder.dashangButton.setText("打赏("+b.getTip()+"帮币)");
                holder.dashangButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Button but=(Button) v;
						// Type 1 tips the post; the button and entity are passed so savePayMoney
						// can update the label and stored tip.
						payMoney(uid, pushId, 1,but,b);
					}
				});
                holder.pingButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Mode 0 makes uploadData call saveData, a comment on the post.
						replyHuifu(pushId,0);
					}
				});
                holder.contentImage.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					displayPhoto(Constants.getOriginalImage(b.getIconUrl()));
    				}
    			});
            }else{
                // Comment rows hide the image area by default and show it only when an image name
                // is present.
                holder.imageContent.setVisibility(View.GONE);
                holder.dianzanButton.setVisibility(View.GONE);
                holder.indexView.setBackgroundResource(R.drawable.bb_hdxq_loucensz02);
                holder.huifuList.setVisibility(View.GONE);
                holder.jubao.setVisibility(View.VISIBLE);
                holder.pingButton.setText("回复");
                final CommmentInfo comm = (CommmentInfo) data;
                index = comm.commentfloorNum;
                face=comm.commentFace;
                nickName=comm.commentNickName;
                createTime=comm.commentCreateTime;
                content=comm.commentContentInfo;
                contentImage=comm.commentImageName;
                
                // The literal "null" is excluded because org.json's getString returns that text
                // for a JSON null value.
                if (!TextUtils.isEmpty(contentImage)&&!"null".equals(contentImage)) {
                	holder.imageContent.setVisibility(View.VISIBLE);
                	holder.contentImage.setOnClickListener(new OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					displayPhoto(Constants.getOriginalImage(comm.commentImageName));
        				}
        			});
				}
                // Status "0" replaces the text with the masked notice and hides the image.
                if("0".equals(comm.commentStauts)){
                	content="该评论已屏蔽";
                	holder.imageContent.setVisibility(View.GONE);
                }
                final String uid=comm.commentUserId;
                final String pushId = comm.discussId;
                String mon=comm.commentTip;
                // A reply is drawn when replyUserId is non-empty; removeAllViews first clears any
                // reply left from a recycled row.
                if (!TextUtils.isEmpty(comm.replyUserId)&&holder.huifuList!=null) {
                	holder.huifuList.setVisibility(View.VISIBLE);
                	holder.huifuList.removeAllViews();
                	View replyView = inflater.inflate(R.layout.bang_hudong_reply_huifu_item_layout, null);
                	TextView nick=(TextView) replyView.findViewById(R.id.nickname);
                	TextView replyContent=(TextView) replyView.findViewById(R.id.content);
                	TextView replyTime=(TextView) replyView.findViewById(R.id.huifu_date);
                	TextView replyIndex=(TextView) replyView.findViewById(R.id.index);
                	String replyCreateTime="";
                	try {
                    	// Reply time is parsed with the "yyyy-MM-dd HH:mm:ss" pattern; a parse
                    	// failure leaves the time empty.
                    	replyCreateTime = Utils.getStandardDate(format.parse(comm.replyCreateTime).getTime());
					} catch (Exception e) {
						e.printStackTrace();
					}
                	String replyInfo=comm.replyContentInfo;
                	if("0".equals(comm.replyStauts)){
                		replyInfo="该回复已屏蔽";
                	}
                	nick.setText(comm.replyNickName+":");
                	replyContent.setText(replyInfo);
                	replyTime.setText(replyCreateTime);
                	replyIndex.setText(comm.replyFloorNum);
                	holder.huifuList.addView(replyView);
                	mon=comm.commentTip;
                }
                
                holder.jubao.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						juBao(comm.discussId);
					}
				});
                
                holder.dashangButton.setText("打赏("+mon+"帮币)");
                holder.dashangButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Button but=(Button) v;
						// Type 2 tips a comment, identified by its discussId.
						payMoney(uid, pushId, 2,but,comm);
					}
				});
                holder.pingButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Mode 1 makes uploadData call saveHuiFu with this comment's discussId as
						// parentId.
						replyHuifu(pushId,1);
					}
				});
            }
            holder.indexView.setText(index);
            if (!TextUtils.isEmpty(face)) {
				// The face is loaded asynchronously and cut into a round bitmap once loaded.
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xxx(face),holder.faceView,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri,android.view.View view,Bitmap loadedImage) {
						if(null != loadedImage) {
							loadedImage = CuttingBitmap.toRoundBitmap(loadedImage);
							((ImageView)view).setImageBitmap(loadedImage);
						}
					}	
				});
			}
            holder.nicknameView.setText(nickName);
            
        
            String timeStr = "";
            try {
            	// createTime is JSON text with a "time" field in milliseconds; if it cannot be
            	// parsed the time label stays empty.
            	JSONObject timejson =new JSONObject(createTime);
            	 timeStr = Utils.getStandardDate(timejson.getLong("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
           
            
            holder.timeView.setText(timeStr);
            holder.contentView.setText(content);
            // The default background image is set before the asynchronous load, and only replaced
            // when an image name is present.
            Bitmap defalutImage = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);
    		holder.contentImage.setImageBitmap(defalutImage);
            if (!TextUtils.isEmpty(contentImage)&&!"null".equals(contentImage)) {
    		ImageLoader.getInstance().displayImage(Constants.getOriginalImage(contentImage),holder.contentImage,new SimpleImageLoadingListener(){

			@Override
			public void onLoadingComplete(String imageUri,android.view.View view,Bitmap loadedImage) {
				if(null != loadedImage) {
					((ImageView)view).setImageBitmap(loadedImage);
				}
			}
    		});
            }
            return convertView;
        }
        
    }
    
    /**
     * Reuses the compose layout with the picture grid hidden; a non-empty reason is required
     * before saveJuBao is called.
     */
    private void juBao(final String id){
    	View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view, -1, -1);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ColorDrawable dw = new ColorDrawable(0b00000000);
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.update();
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
        mPopupWindow.showAtLocation(getWindow().getDecorView(), android.view.Gravity.BOTTOM, 0, -30);
        final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		NoScrollGridView gridView = (NoScrollGridView) view.findViewById(R.id.pic_layout);
		gridView.setVisibility(View.GONE);
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String contentStr = editText.getText().toString();
				if (!TextUtils.isEmpty(contentStr)) {
					saveJuBao(id, mPopupWindow, contentStr);
				}else{
					MessageDialog.show(BangHuDongDetailActivity.this, "请输入举报内容");
				}
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
    }
    
    
    /**
     * Posts "addInformAgainst" with objectType "1" for the comment id and the tribe id under the
     * key "triberId"; 202 counts as success.
     */
    private void saveJuBao(String id,final PopupWindow mPopupWindow,String content){
    	showProgress();
    	HttpClientManager.postRequest(this, "addInformAgainst", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
					case 202: {
						mPopupWindow.dismiss();
						MessageDialog.show(BangHuDongDetailActivity.this, "举报成功");
						break;
					}
					default:
						MessageDialog.show(BangHuDongDetailActivity.this, message.getResultMsg());
				}
			}
		}, new String[] {
				"userId", userId,
				"objectType","1",
				"objectId", id,
				"content", content,
				"triberId",tribeId
		});
    }

    /**
     * One comment plus at most one reply, flattened from the JSON array in initData; all values
     * are kept as the server's strings, and status "0" marks masked content.
     */
    private class CommmentInfo{
        private String replyUserId;
        private String replyNickName;
        private String commentfloorNum;
        private String replyFace;
        private String commentCreateTime;
        private String commentFace;
        private String commentNickName;
        private String discussId;
        private String replyCreateTime;
        private String commentUserId;
        private String replyFloorNum;
        private String replyContentInfo;
        private String commentContentInfo;
    	private String commentStauts;
    	private String replyStauts;
    	private String commentTip;
    	private String replyTip;
    	private String commentImageName;
    }
    
    /**
     * Picture cells for the compose window, drawn from picList; with only the two leading entries
     * it shows one add tile, with one picture it shows that picture and a hidden add tile.
     */
    public class GridViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			//picList 开头有两个占位项
			return picList.size()-1;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			PicViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.albums_detail_gridview_item, null);
				holder = new PicViewHolder();
				assert(null != convertView);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.headImg = (ImageView)convertView.findViewById(R.id.headImg);
				holder.deleteBtn = (ImageView)convertView.findViewById(R.id.deleteBtn);
				holder.root_layout = (RelativeLayout) convertView.findViewById(R.id.root_layout);
				convertView.setTag(holder);
			}else{
				holder=(PicViewHolder) convertView.getTag();
			}
			holder.name.setVisibility(View.GONE);
			holder.root_layout.setVisibility(View.VISIBLE);
			
			// With size 2, three is 0 and the single cell is the add tile; with size 3, three is
			// 1, so position 0 shows the picture and position 1 is the add tile, which is then
			// hidden.
			int three = picList.size()-2;
			if((position - three == 0) || three == 0) {//显示添加photo图标
				holder.deleteBtn.setVisibility(View.GONE);
				Bitmap addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bb_fb_tjpic);
				holder.headImg.setImageBitmap(addBitmap);
				holder.root_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The add tile opens the camera/gallery sheet and hides the keyboard if a
						// view has focus.
						showPopupWindow();
						View current = getCurrentFocus();
						if(null != current) {
							InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						    inputManager.hideSoftInputFromWindow(current.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);	
						}
					}
				});
				if(position == 1) {
					holder.root_layout.setVisibility(View.GONE);
				}
			}else {//显示图片
				// The picture cell always shows the entry at index 2, the only one uploadPic
				// sends.
				final Pic pic = picList.get(2);
				holder.deleteBtn.setVisibility(View.VISIBLE);
				Bitmap bitmap=BitmapFactory.decodeFile(pic.imageFile.getAbsolutePath());
				holder.headImg.setImageBitmap(bitmap);
				holder.root_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing the picture deletes the compressed copy; the full-size file is
						// deleted only for camera pictures, since a gallery original belongs to
						// the gallery.
						if(null != pic.hdImageFile ) {
							if(!pic.bGallery) {
								pic.hdImageFile.delete();
								pic.hdImageFile = null;
							} else {
								pic.hdImageFile = null;
							}
        				}
						if(null != pic.imageFile) {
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

		private class PicViewHolder {
			ImageView headImg;
			TextView name;
			ImageView deleteBtn;
			RelativeLayout root_layout;
		}
	}
    
    /**
     * Builds a new focusable filter window each time, highlights the current filter and wires the
     * three options; each sets searchType, reloads from page 0, then dismisses and clears
     * popupwindow so the next tap builds it again.
     */
    private void searchHuDong(){
    	View customView = inflater.inflate(R.layout.bang_hudong_detail_window, null);
    	popupwindow = new PopupWindow(customView,-1,-1,true);
    	TextView allView = (TextView) customView.findViewById(R.id.all);
    	TextView newView = (TextView) customView.findViewById(R.id.is_new);
    	TextView hostView = (TextView) customView.findViewById(R.id.defalut);
    	if ("0".equals(searchType)) {
    		allView.setTextColor(getResources().getColor(R.color.shoptype));
    	} else if ("1".equals(searchType)) {
    		newView.setTextColor(getResources().getColor(R.color.shoptype));
    	} else if ("2".equals(searchType)) {
    		hostView.setTextColor(getResources().getColor(R.color.shoptype));
    	}
    	allView.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			searchType="0";
    			onRefresh();				
				popupwindow.dismiss();
				popupwindow = null;
    		}
		});
    	 newView.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			searchType="1";
    			onRefresh();				
				popupwindow.dismiss();
				popupwindow = null;
    		}
		});
    	 hostView.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			searchType="2";
    			onRefresh();				
				popupwindow.dismiss();
				popupwindow = null;
    		}
		});
    	// A touch on the window's root closes it; returning false lets the event continue its
    	// normal handling.
    	customView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});
    }
    
 
}
