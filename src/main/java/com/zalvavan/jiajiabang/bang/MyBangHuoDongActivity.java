/*
 * Shows the signed-in user's activities in a pull-to-refresh list that is searchable by title, and
 * lets each row be bookmarked or opened in a detail screen. Typing in the search box,
 * pull-to-refresh and the clear button all end in onRefresh, which resets the cursor, bumps a
 * generation counter, empties the list and calls initData for page one. onLoadMore calls initData
 * with the cursor stored from the last reply, so results are appended. Each request handler
 * captures the generation it was sent under and drops its reply if a refresh has happened since.
 * Bookmark and report requests post separately and answer with a dialog.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangHuoDongEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 我的帮活动
 */
public class MyBangHuoDongActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener{
	
	private BangHuDongAdapter  adapter;
	/**
	 * Holds the rows from every page loaded since the last refresh; the adapter reads it directly,
	 * so it must only change on the UI thread before notifyDataSetChanged.
	 */
	private ArrayList<Object>  datas;
	private LayoutInflater     inflater;
	private Resources          resources;
	private String             userId;
	private XListView          listView;
	private EditText           editText;
	private View               clearButton;
	private ImageView          imgSearch;
	/**
	 * Paging cursor sent with each list request; 0 asks for the first page, and after that it
	 * holds whatever the server returned in its last successful reply.
	 */
	private int                nextCursor = 0;
	/**
	 * Trimmed search text, sent to the server as the "title" filter.
	 */
	private String             searchStr = "";
	/**
	 * Incremented on every refresh so replies to requests sent before it can be recognised and
	 * ignored.
	 */
	private int                requestGeneration = 0;
	private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,  int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        // Runs after every edit, so each keystroke starts a new first-page search; trimming means
        // a box holding only spaces counts as empty and shows the search icon rather than the
        // clear button.
        public void afterTextChanged(Editable s) {
        	searchStr = s.toString().trim();
        	if(TextUtils.isEmpty(searchStr) || searchStr.length() <= 0){
        		imgSearch.setVisibility(View.VISIBLE);
        		clearButton.setVisibility(View.GONE);
        	} else{
        		imgSearch.setVisibility(View.GONE);
        		clearButton.setVisibility(View.VISIBLE);
        	}
        	onRefresh();
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must be set before initView looks up its widgets, and the adapter and
		// userId must exist before initData builds its first request.
		setContentView(R.layout.more_bang_huodong_layout, 4);
		datas = new ArrayList<Object>();
		inflater = LayoutInflater.from(this);
		resources = getResources();
		adapter  = new BangHuDongAdapter();
		CustomApplication customApplication = (CustomApplication) getApplication();
		userId = customApplication.user.uid;
		initView();
		initData();
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化视图
	 */
	private void initView(){
		title.setText("我的帮活动");
		listView = (XListView)findViewById(R.id.list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		editText = (EditText)findViewById(R.id.searchButton);
		clearButton = findViewById(R.id.clearButton);
		imgSearch = (ImageView)findViewById(R.id.img_search);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the box fires the text watcher, which refreshes the list with an empty
				// search; the keyboard is then hidden if a view has focus.
				editText.setText("");
				View view = getCurrentFocus();  
                if (view != null) {  
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
                }
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		      // Consumes the Enter key's release so no further action runs on it; searching
		      // already happens on each text change.
		      if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
		        return true;
		      }
		      return false;
		    }
		  });
		editText.addTextChangedListener(mTextWatcher);
	}
	
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		// Example: typing "a" makes the generation 1 and sends request A; typing "ab" makes it 2,
		// clears the list and sends B; when A's reply arrives its captured 1 no longer matches 2,
		// so it is dropped.
		final int generation = requestGeneration;
		showProgress();
		HttpClientManager.postRequest(MyBangHuoDongActivity.this, "getMoreBangActivityList", new HttpClientHandler(new BangHuoDongEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// A reply from before the latest refresh belongs to a list that was cleared.
				if(generation != requestGeneration){
					return;
				}
				closeProgress();
				// Both footer and header spinners are stopped because the handler cannot tell
				// whether a refresh or a load-more sent the request.
				stopLoading();
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					// A successful reply with no data leaves the cursor and list unchanged; any
					// non-200 code shows the server's message and keeps the rows already shown.
					if(data != null){
						nextCursor = message.getNextCursor();
						datas.addAll(data);
					}
					adapter.notifyDataSetChanged();
					break;
				default:
					MessageDialog.show(MyBangHuoDongActivity.this, message.getResultMsg());
					break;
				}
			}
		}, new String[]{"nextCursor",nextCursor+"","title",searchStr,"userId",userId});
	}

	/**
	 * 帮活动状态图片
	 * @param image
	 * @param status
	 */
	private void statusImage(ImageView image, String status){
		// Starts from the fallback picture so any status other than "1" or "2", including null,
		// shows hdz_pic_t3.
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t3);
		if("1".equals(status)){
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t);
		} else if("2".equals(status)){
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t2);
		}
		image.setImageBitmap(bitmap);
	}
	
	

	private class BangHuDongAdapter extends BaseAdapter{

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
			// The cast expects every element added from the list reply to be a BangHuoDongEntity.
			final BangHuoDongEntity data = (BangHuoDongEntity)datas.get(position);
			Holder holder;
			// Rows are recycled: a new row caches its child views in a Holder stored as the tag,
			// and a reused row takes them back from the tag.
			if(convertView == null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.bang_hudong_item_layout, null);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				holder.pinlun = (TextView)convertView.findViewById(R.id.pinglun);
				holder.dianzan = (TextView)convertView.findViewById(R.id.dianzan);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.status = (ImageView)convertView.findViewById(R.id.status);
				holder.shoucang = (Button)convertView.findViewById(R.id.shoucang);
				convertView.setTag(holder);
			} else{
				holder = (Holder)convertView.getTag();
			}
			
			holder.dianzan.setText(data.getHitNum());
			String image = data.getImage();
			// The placeholder is set before loading so a recycled row never keeps the previous
			// item's picture; when the item has no image URL the placeholder stays.
			Bitmap  defaultImage = BitmapFactory.decodeResource(resources, R.drawable.normalbj1);
			holder.image.setImageBitmap(defaultImage);
			if(!TextUtils.isEmpty(image)){
				ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image), holder.image, new SimpleImageLoadingListener(){
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Only a decoded bitmap replaces the placeholder; a null result leaves it
						// in place.
						if(loadedImage != null){
							((ImageView) view).setImageBitmap(loadedImage);
						}
					}
				});
			}
			holder.title.setText(data.getTitle());
			holder.pinlun.setText(data.getReplyNum());
			statusImage(holder.status,data.getActivityStatus());
			// Click listeners are set on every bind so they capture this position's ids rather
			// than those of the item the recycled row last showed.
			final String  activityId = data.getActivityId();
			final String  tribeId = data.getShopId();
			holder.shoucang.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					shouCang(activityId);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The detail screen receives the activity id and the shop id under the key
					// "tribeId".
					Intent intent = new Intent(MyBangHuoDongActivity.this, BangHuoDongDetailActivity.class);
					intent.putExtra("activityId", activityId);
					intent.putExtra("tribeId", tribeId);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
	}
	
	
	private class Holder{
		ImageView        image;
		TextView         pinlun;
		TextView         dianzan;
		TextView         title;
		ImageView        status;
		Button           shoucang;
	}


	@Override
	public void onRefresh() {
		// The cursor reset and list clear come before initData so the request asks for page one
		// and its rows are not appended after stale ones.
		nextCursor = 0;
		requestGeneration++;
		datas.clear();
		adapter.notifyDataSetChanged();
		initData();
	}


	@Override
	public void onLoadMore() {
		// The generation is not bumped here, so a load-more reply is accepted unless a refresh
		// happens before it arrives.
		initData();
	}
	private void stopLoading(){
		listView.stopRefresh();
        listView.stopLoadMore();
        // Stamps the pull header with the current date and time in full Chinese locale format.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
        String strDate = df.format(new Date());
        listView.setRefreshTime(strDate);
	}
	
	/**
     * 收藏
     */
    private void shouCang(String id){
		showProgress();
		// Type "2" is sent with the activity id; this endpoint signals success with 202, and any
		// other code shows the server's message.
		HttpClientManager.postRequest(MyBangHuoDongActivity.this, "addMyCollect", 
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 202:
					MessageDialog.show(MyBangHuoDongActivity.this, "收藏成功");
					break;
				default:
					MessageDialog.show(MyBangHuoDongActivity.this, message.getResultMsg());
					break;
				}
			}
		}, new String[]{"userId",userId,"type","2","objectId",id});
	}
    
    /**
     * 举报
     */
    private void juBao(final String id ,String tribeId){
		View custom = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		// A full-screen popup with a transparent background, which PopupWindow needs before
		// outside touches can dismiss it, is shown from the bottom of the window with a 30-pixel
		// upward offset.
		final PopupWindow mPopupWindow = new PopupWindow(custom,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, -30);
		final EditText editText = (EditText)custom.findViewById(R.id.huifu_content);
		Button save = (Button)custom.findViewById(R.id.save);
		Button cancel = (Button)custom.findViewById(R.id.cancel);
		NoScrollGridView grid = (NoScrollGridView)custom.findViewById(R.id.pic_layout);
		// The picture grid in the shared reply layout is hidden because a report carries text
		// only.
		grid.setVisibility(View.GONE);
		final String triberId = tribeId;
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				// Content is not trimmed, so text made only of spaces passes this check and is
				// sent.
				if(!TextUtils.isEmpty(content)){
					saveJuBao(id, mPopupWindow,content,triberId);
				} else{
					MessageDialog.show(MyBangHuoDongActivity.this, "请输入举报内容");
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel only closes the popup; nothing is sent.
				mPopupWindow.dismiss();
			}
		});
	}
    
    /**
     * 保存举报
     * @param id
     * @param popupWindow
     * @param content
     * @param tribeId
     */
	private void saveJuBao(String id ,final PopupWindow popupWindow, String content,String tribeId){
		showProgress();
		// Object type "2" marks the reported item as an activity; the shop id goes under the key
		// "triberId".
		HttpClientManager.postRequest(MyBangHuoDongActivity.this, "addInformAgainst",new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				// The popup is dismissed only on 202; on any other code it stays open with the
				// typed text, so the user can send it again.
				case 202:
					popupWindow.dismiss();
					MessageDialog.show(MyBangHuoDongActivity.this, "举报成功");
					break;
				default:
					MessageDialog.show(MyBangHuoDongActivity.this, message.getResultMsg());
					break;
				}
			}
		},new String[]{"userId",userId,"objectType","2","objectId",id,"content",content,"triberId",tribeId});
	}
}
