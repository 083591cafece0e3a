/*
 * Shows a searchable, paged list of activities loaded with the "getMoreBangActivityList" request.
 * Each row can be collected through "addMyCollect", and tapping a row opens
 * BangHuoDongDetailActivity. A change in the search text or a pull-to-refresh calls onRefresh,
 * which increments requestSeq, resets the cursor, clears the rows and requests again. Load-more
 * requests from the current nextCursor instead. initData's handler drops any 200 reply whose
 * captured sequence no longer equals requestSeq, so rows from an older search never mix into newer
 * results. juBao and saveJuBao build a report popup and post its text with "addInformAgainst".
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
import android.view.WindowManager;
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
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MoreBangHuoDongActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener{

	private LayoutInflater inflater;
	private Resources resources;
	private String userId;
	private XListView listView;
	
	/**
	 * Rows in display order, appended page by page; getView casts every element to
	 * BangHuoDongEntity.
	 */
	private ArrayList<Object> datas;
	private BangHuDongAdapter adapter;
	/**
	 * Paging position sent with each request. It is 0 for the first page and is replaced by the
	 * server's value only after a 200 reply that carries data.
	 */
	private int nextCursor = 0;
	/**
	 * Generation counter that only onRefresh increments; each request captures it to recognise
	 * replies that have gone stale.
	 */
	private int requestSeq = 0;
	
	private ImageView imgSearch;
	private View clearButton;
	private EditText editText;
	/**
	 * Trimmed search box text, sent as the "title" parameter.
	 */
	private String searchStr="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.more_bang_huodong_layout, 4);
		datas = new ArrayList<Object>();
		inflater = LayoutInflater.from(this);
		resources = getResources();
		adapter = new BangHuDongAdapter();

		CustomApplication app = (CustomApplication)getApplication();
		UserEntity user = app.user;
		// Needs a user on the application object; a null user throws here before any view is set
		// up.
		userId = user.uid;
		
		initView();
		initData();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		
		title.setText("更多活动");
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
				// Clearing the text also fires afterTextChanged, so this refreshes the list with
				// an empty search.
				editText.setText("");
				View v1 = getCurrentFocus();
				if(v1 != null){
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v1.getWindowToken(),
		                    InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		// Consume the release of the Enter key
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the release is consumed; the key-down event still reaches the default
				// handling.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				return false;
			}
		});
		editText.addTextChangedListener(mTextWatcher);
		
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit starts a full refresh. Typing "ab" sends two requests with sequences 1
			// and 2, and only the reply for 2 is applied.
			searchStr = s.toString().trim();
			// Empty text shows the search icon; any other text swaps it for the clear button.
			if(TextUtils.isEmpty(searchStr) || searchStr.length() <= 0){
				imgSearch.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.GONE);
			}else{
				imgSearch.setVisibility(View.GONE);
				clearButton.setVisibility(View.VISIBLE);
			}
			onRefresh();
		}
	};
	
	/**
	 * Sends the cursor and search text as they are now. On 200 with data for the latest refresh,
	 * rows are appended and nextCursor moves to the server's value; replies to an earlier refresh
	 * are ignored. Null data leaves the cursor as it was. Any other
	 * code shows the server message and leaves the list alone. Progress and the pull indicators
	 * are stopped on every response.
	 */
	private void initData() {
		showProgress();
		// Captured before posting so the reply can be compared with requestSeq when it arrives.
		final int seq = requestSeq;
		
		HttpClientManager.postRequest(this, "getMoreBangActivityList", new HttpClientHandler(new BangHuoDongEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity data) {
				// Done before the sequence check, so the spinner and pull indicators stop even for
				// replies that get discarded.
				closeProgress();
				stopLoading();
				HttpHandlerMessageBaseEntity message = ((HttpHandlerMessageBaseEntity)data);
				switch (message.getResultCode()) {
				case 200:
					// A refresh made while this request was in flight has already cleared the
					// rows, so this page belongs to the old search. Load-more does not change
					// requestSeq, so its replies still pass.
					if(seq != requestSeq){
						break;
					}
					List<Object> datas1 = message.getData();
					if(datas1 != null){
						nextCursor = message.getNextCursor();
						datas.addAll(datas1);
					}
					// Runs even when the data is null, which keeps the adapter in step with the
					// list.
					adapter.notifyDataSetChanged();
					break;

				default:
					MessageDialog.show(MoreBangHuoDongActivity.this, message.getResultMsg());
					break;
				}
			}
		}, new String[]{"nextCursor",nextCursor+"",
		"title",searchStr});
	}
	
	private class Holder{
		ImageView image;
		TextView title;
		TextView dianzan;
		TextView pinlun;
		ImageView status;
		ImageView top;
		Button shoucang;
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
			final BangHuoDongEntity data = (BangHuoDongEntity) datas.get(position);
			Holder holder = null;
			// Inflates and caches child views only for a new row; recycled rows reuse the Holder
			// stored in the tag.
			if(null == convertView){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.bang_hudong_item_layout, null);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				holder.pinlun = (TextView)convertView.findViewById(R.id.pinglun);
				holder.dianzan = (TextView)convertView.findViewById(R.id.dianzan);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.status = (ImageView)convertView.findViewById(R.id.status);
				holder.shoucang = (Button)convertView.findViewById(R.id.shoucang);
				holder.top = (ImageView)convertView.findViewById(R.id.huodong_top);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.dianzan.setText(data.getHitNum());
			
			String image = data.getImage();
			// The placeholder is decoded and set on every bind, so a recycled row never shows the
			// previous row's picture while the new one loads.
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.normalbj1);
			holder.image.setImageBitmap(bitmap);
			
			if(!TextUtils.isEmpty(image)){
				ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image), holder.image, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// A failed or empty load leaves the placeholder in place.
						if(loadedImage != null){
							((ImageView) view).setImageBitmap(loadedImage);
						}
					}
				});
			}
			
			holder.title.setText(data.getTitle());
			holder.pinlun.setText(data.getReplyNum());
			
			statusImage(holder.status,data.getActivityStatus());
			
			// Reset first because recycled rows may still show the marker; it is visible only when
			// getIsTop is "1".
			holder.top.setVisibility(View.GONE);
			if("1".equals(data.getIsTop())){
				holder.top.setVisibility(View.VISIBLE);
			}
			
			// Captured per bind so the listeners set below always act on this row's activity, even
			// after the view is reused.
			final String activityId = data.getActivityId();
			final String tribeId = data.getShopId();
			holder.shoucang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shouCang(activityId);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MoreBangHuoDongActivity.this,BangHuoDongDetailActivity.class);
					intent.putExtra("activityId", activityId);
					intent.putExtra("tribeId", tribeId);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	}
	
	//活动状态
	private void statusImage(ImageView status,String type){
		// The t3 picture is the fallback for any other status, including null; "1" selects t and
		// "2" selects t2.
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t3);
		if("1".equals(type)){
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t);
		}else if("2".equals(type)){
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t2);
		}
		status.setImageBitmap(bitmap);
	}

	@Override
	public void onRefresh() {
		// Incremented before anything else so any reply still in flight fails its sequence check
		// in initData.
		requestSeq++;
		nextCursor = 0;
		// Rows are cleared and the adapter is notified before the new request, so the list is
		// empty until the first page arrives.
		datas.clear();
		adapter.notifyDataSetChanged();
		initData();
	}

	@Override
	public void onLoadMore() {
		// Keeps the current sequence and cursor, so the reply is appended after the existing rows.
		initData();
	}
	
	private void stopLoading(){
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the list header with the current time as a full date and time in the CHINA
		// locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}
	
	private void shouCang(String id){
		// Posts the user id, type "2" and the activity id; only result code 202 is reported as
		// success.
		showProgress();
		HttpClientManager.postRequest(this, "addMyCollect", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity data) {
				closeProgress();
				HttpHandlerMessageBaseEntity	messageEntity = (HttpHandlerMessageBaseEntity)data;
				switch (messageEntity.getResultCode()) {
				case 202:
					MessageDialog.show(MoreBangHuoDongActivity.this, "收藏成功");
					break;
				default:
					MessageDialog.show(MoreBangHuoDongActivity.this, messageEntity.getResultMsg());
					break;
				}
			}
		},new String[]{"userId",userId,
		"type","2",
		"objectId",id});
	}
	
	private void juBao(final String id,final String tribeId){
		// Builds a full-screen, focusable popup with a transparent background and shows it at the
		// bottom of the window, offset upward by 30.
		View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view,android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ColorDrawable dw = new ColorDrawable(0);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, -30);
		
		final EditText editText = (EditText)view.findViewById(R.id.huifu_content);
		Button save = (Button)view.findViewById(R.id.save);
		Button cancel = (Button)view.findViewById(R.id.cancel);
		
		NoScrollGridView picLayout = (NoScrollGridView)view.findViewById(R.id.pic_layout);
		// The picture grid in this layout is hidden, so the report form is text only.
		picLayout.setVisibility(View.GONE);
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				// Only empty text is rejected; the text is not trimmed, so spaces alone are
				// accepted.
				if(!TextUtils.isEmpty(content)){
					saveJuBao(id,mPopupWindow,content,tribeId);
				}else{
					MessageDialog.show(MoreBangHuoDongActivity.this, "请输入举报内容");
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	}
	
	private void saveJuBao(String id,final PopupWindow mPopupWindow,String content,String tribeId){
		showProgress();
		// Sends the report with object type "2", the activity id, the text and the tribe id.
		HttpClientManager.postRequest(this, "addInformAgainst", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity data) {
				closeProgress();
				HttpHandlerMessageBaseEntity	messageEntity = (HttpHandlerMessageBaseEntity)data;
				switch (messageEntity.getResultCode()) {
				case 202:
					// The popup is dismissed only on 202, so after a failure it stays open with
					// the text for another try.
					mPopupWindow.dismiss();
					MessageDialog.show(MoreBangHuoDongActivity.this, "举报成功");
					break;
				default:
					MessageDialog.show(MoreBangHuoDongActivity.this, messageEntity.getResultMsg());
					break;
				}
			}
		},new String[]{"userId",userId,
		"objectType","2",
		"objectId",id,
		"content",content,
		"triberId",tribeId});
	}
}
