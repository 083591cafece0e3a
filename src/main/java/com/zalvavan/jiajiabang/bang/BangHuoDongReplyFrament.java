/*
 * Shows a paged, pull-to-refresh list of replies to one activity and lets the user like, comment
 * on or report each reply. onCreate reads the activity and tribe ids from the arguments and the
 * current user id; onCreateView inflates the list and calls onRefresh, which clears the list and
 * the cursor before initData posts the request. onLoadMore calls initData again with the cursor
 * from the last page, so each page is appended. ReplayAdapter renders each entity, parsing JSON
 * strings for the time, up to three images and the nested comments, and wires its buttons to
 * addHit, addHuifu and juBao. A successful comment reloads the whole list, while a like only
 * updates that row's counter.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangHuoDongReplyEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.XListView;
import com.zalvavan.jiajiabang.views.XListView.IXListViewListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangHuoDongReplyFrament extends BaseFragment implements IXListViewListener{

	/**
	 * Inflated in onCreateView; initView looks up the list inside it.
	 */
	private View root;
	private XListView listView;
	
	/**
	 * Placeholders decoded once in onCreate and shared by every row: the avatar before its
	 * download finishes, and each image slot before its picture loads.
	 */
	private Bitmap defalutFace;
	private Bitmap defaultImage;

	/**
	 * Rows shown by ReplayAdapter, filled page by page in initData and emptied by onRefresh; typed
	 * as Object because message.getData returns List<Object>, and getView casts each item to
	 * BangHuoDongReplyEntity.
	 */
	private ArrayList<Object> datas;
	private ReplayAdapter adapter;
	/**
	 * Paging cursor sent with every list request: 0 asks for the first page, onRefresh resets it,
	 * and each successful page replaces it with the server's next cursor.
	 */
	private int nextCursor = 0;
	
	private String activityId;	
	/**
	 * Assigned only in onCreate, so it stays null when no user is set at that point, and a later
	 * login is not seen by this fragment instance.
	 */
	private String userId;
	/**
	 * Kept from onCreateView so the popups and adapter rows can inflate layouts later; it is unset
	 * before that call.
	 */
	private LayoutInflater inflater;
	private String tribeId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read before super.onCreate, so every field is ready before onCreateView
		// builds the view.
		activityId = getArguments().getString("activityId");
		tribeId = getArguments().getString("tribeId");
		defalutFace = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
		defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);

		datas = new ArrayList<Object>();
		adapter = new ReplayAdapter();
		
		CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
		if(customApplication.user!=null){
			userId = customApplication.user.uid;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		root = inflater.inflate(R.layout.bang_huodong_reply_list_layout,
				container, false);
		initView();

		// The first page loads as soon as the view exists; going through onRefresh also drops rows
		// kept in datas from an earlier view of this fragment.
		onRefresh();
		
		return root;
	}

	private void initView() {
		listView = (XListView) root.findViewById(R.id.list);
		// Enables the footer pull that triggers onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Posts the current nextCursor with the activity id, so the caller sets the cursor first:
	 * onRefresh zeroes it, onLoadMore keeps the one from the last page.
	 */
	private void initData(){
		showProgress();
		HttpClientManager.postRequest(getActivity(), "getActivityReplyList",
				new HttpClientHandler(new BangHuoDongReplyEntity()) {

					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						// Both the progress dialog and the list's refresh and load-more indicators
						// end whatever the result code is.
						closeProgress();
						stopLoading();
						switch (message.getResultCode()) {
						// Code 200 means a page arrived; a null data list changes nothing, so the
						// cursor stays put and the next load-more asks for the same page again.
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								nextCursor = message.getNextCursor();//下一个游标
								datas.addAll(data);
								adapter.notifyDataSetChanged();
							}
							break;

						default:
							// Any other code shows the server's message and leaves the list as it
							// was.
							MessageDialog.show(getActivity(), message.getResultMsg());
							break;
						}
					}

				}, new String[] { 
				"activityId",activityId,
				"nextCursor",nextCursor+""});
	}
	
	/**
	 * 增加赞
	 * @param view 是赞按钮，用于点击后数量加一
	 * @param data 当前列表的数据
	 */
	private void addHit(final Button view, final BangHuoDongReplyEntity data){
		// Sends a like for this reply's id together with userId; success here is code 202, unlike
		// the list request's 200.
		final String id = data.getReplyId();
		
		showProgress();
		HttpClientManager.postRequest(getActivity(), "priseActivityReply",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:
							
							// The count is kept as a string in the entity: e.g. "5" is parsed,
							// incremented to 6, written back as "6" so a later re-render of the
							// row keeps it, and set on the clicked button directly without a list
							// refresh.
							Integer hitNum = Integer.parseInt(data.getHitNum());
							hitNum++;
							data.setHitNum(hitNum+"");
							view.setText(hitNum+"");
							
							MessageDialog.show(getActivity(), "点赞成功");
							break;

						default:
							MessageDialog.show(getActivity(), message.getResultMsg());
							break;
						}
					}
				}, new String[] {
					"userId",userId,
					"objectId",id});
	}
	
	/**
	 * 添加回复的内容
	 * @param id 回复Id
	 */
	private void addHuifu(final String id){
		// Builds a full-screen popup from the reply layout with the image picker hidden; Save
		// sends non-empty text to saveHuifu and Cancel only dismisses it.
		View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 使其聚集 要想监听菜单里控件的事件就必须要调用此方法
		mPopupWindow.setFocusable(true);
		// 设置允许在外点击消失
		mPopupWindow.setOutsideTouchable(true);
		// 解决被键盘挡住问题
		mPopupWindow
				.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// 这个是为了点击“返回Back”也能使其消失 并且并不会影响你的背景
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();

		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		// Anchored to the bottom of the activity's window, shifted 30 pixels by the negative y
		// offset.
		mPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
				Gravity.BOTTOM, (int) 0, -30);
		
		final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		//隐藏图片选择区域
		NoScrollGridView picLayout = (NoScrollGridView) view.findViewById(R.id.pic_layout);
		picLayout.setVisibility(View.GONE);
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				String content = editText.getText().toString();
				// Empty text never reaches the network; a prompt appears and the popup stays open.
				if(!TextUtils.isEmpty(content)){
					saveHuifu(id, mPopupWindow, content);
				}else{
					MessageDialog.show(getActivity(), "请输入回复内容");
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
	 * 提交 回复的内容 到服务器
	 * @param id 回复ID
	 * @param mPopupWindow 回复的弹出框
	 * @param content 回复内容
	 */
	private void saveHuifu(String id, final PopupWindow mPopupWindow, String content){
		// On code 202 the popup closes and onRefresh reloads the list from the first page so the
		// new comment appears under its reply; on any other code the popup stays open with the
		// typed text for another try.
		showProgress();
		HttpClientManager.postRequest(getActivity(), "commentActivityReply",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()){
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:	
							mPopupWindow.dismiss();	
							onRefresh();
							break;
						default:
							MessageDialog.show(getActivity(), message.getResultMsg());
							break;
						}
					}					
				}, new String[] {
					"userId",userId,
					"replyId",id,
					"content",content});
	}
	
	/**
	 * 展示大图
	 * @param list 图片列表
	 * @param path 当前选中的图片
	 */
	private void showImage(ArrayList<String> list, String path) {
		// The extra keys, spelled as here, must match the ones SearchImagesActivity reads; path
		// marks which image of the list to show first.
		Intent intent = new Intent(getActivity(), SearchImagesActivity.class);
		intent.putStringArrayListExtra("iamgeList", list);
		intent.putExtra("imagePath", path);
		startActivity(intent);
	}
	
	/**
	 * 添加举报的内容
	 * @param id 回复Id
	 */
	private void juBao(final String id){
		// Same popup as addHuifu, differing only in the empty-text prompt and in sending through
		// saveJuBao.
		View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 使其聚集 要想监听菜单里控件的事件就必须要调用此方法
		mPopupWindow.setFocusable(true);
		// 设置允许在外点击消失
		mPopupWindow.setOutsideTouchable(true);
		// 解决被键盘挡住问题
		mPopupWindow
				.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// 这个是为了点击“返回Back”也能使其消失 并且并不会影响你的背景
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();

		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
				Gravity.BOTTOM, (int) 0, -30);
		
		final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		//隐藏图片选择区域
		NoScrollGridView picLayout = (NoScrollGridView) view.findViewById(R.id.pic_layout);
		picLayout.setVisibility(View.GONE);
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				String content = editText.getText().toString();
				if(!TextUtils.isEmpty(content)){
					saveJuBao(id, mPopupWindow, content);
				}else{
					MessageDialog.show(getActivity(), "请输入举报内容");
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
	 * 提交举报内容到服务器
	 * @param id
	 * @param mPopupWindow
	 * @param content
	 */
	private void saveJuBao(String id, final PopupWindow mPopupWindow, String content){
		// Reports the reply as object type "2" with the tribe id; on code 202 the popup closes and
		// a confirmation is shown, without reloading the list.
		showProgress();
		HttpClientManager.postRequest(getActivity(), "addInformAgainst",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()){
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:	
							mPopupWindow.dismiss();		
							MessageDialog.show(getActivity(), "举报成功");
							break;
						default:
							MessageDialog.show(getActivity(), message.getResultMsg());
							break;
						}
					}					
				}, new String[] {
					"userId",userId,
					"objectType","2",
					"objectId",id,
					"content",content,
					"triberId",tribeId});
	}
	
	/**
	 * Positions index datas directly and the item id is the position, so the adapter reflects
	 * datas after every notifyDataSetChanged.
	 */
	private class ReplayAdapter extends BaseAdapter{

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
			// A fresh images list per call collects this row's non-blank image names in order; the
			// click listeners of all three slots share it, so the viewer receives every image of
			// the row.
			final BangHuoDongReplyEntity data = (BangHuoDongReplyEntity) datas.get(position);
			final ArrayList<String> images = new ArrayList<String>();
			ViewHolder holder;
			// Row views are inflated and looked up once, then reused through the ViewHolder stored
			// as the view's tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.bang_huodong_reply_list_item_layout, null);
				holder = new ViewHolder();
				holder.face = (ImageView) convertView.findViewById(R.id.face);
				holder.nickName = (TextView) convertView.findViewById(R.id.nickname);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content =  (TextView) convertView.findViewById(R.id.content);
				holder.image1 = (ImageView)convertView.findViewById(R.id.image1);
				holder.image2 = (ImageView)convertView.findViewById(R.id.image2);
				holder.image3 = (ImageView)convertView.findViewById(R.id.image3);
								
				holder.huifuList = (LinearLayout) convertView.findViewById(R.id.huifulist);
				//增加回复，赞，举报按钮
				holder.replay =  (Button) convertView.findViewById(R.id.huifu);
				holder.hit =  (Button) convertView.findViewById(R.id.zan);
				holder.jubao =  (Button) convertView.findViewById(R.id.jubao);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}			
			
			String face = data.getFace();
			// The placeholder is set before the async load so a recycled row does not keep the
			// previous user's face; a loaded avatar is cut round by CuttingBitmap before display.
			holder.face.setImageBitmap(defalutFace);
			if(!TextUtils.isEmpty(face)){
				ImageLoader.getInstance().displayImage(Constants.getOriginalImage(face),
						holder.face,new SimpleImageLoadingListener(){
							@Override
				            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if(loadedImage!=null){
									Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
									((ImageView)view).setImageBitmap(roundBitmap);
								}
							}
				});
			}
			
			holder.nickName.setText(data.getNickname());
			
			// createTime holds a JSON object string whose "time" field is formatted by
			// Utils.getStandardDate; if parsing fails the time text is left empty.
			String timeStr = "";
			try {
				JSONObject timejson = new JSONObject(data.getCreateTime());
				timeStr = Utils.getStandardDate(timejson.getLong("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.time.setText(timeStr);
			
			holder.content.setText(data.getReplyContent());		
			
			// All three slots are hidden first because recycled rows may still show images from an
			// earlier reply; INVISIBLE keeps their space in the layout.
			holder.image1.setVisibility(View.INVISIBLE);
			holder.image2.setVisibility(View.INVISIBLE);
			holder.image3.setVisibility(View.INVISIBLE);
			
			// Captured once and used by the report and reply listeners of this row.
			final String id = data.getReplyId();
			holder.jubao.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					juBao(id);
				}
			});
			
			String imagesList = data.getImageList();
			if(!TextUtils.isEmpty(imagesList)){
				try {
					JSONArray array = new JSONArray(imagesList);
					
					// Only indices 0 to 2 fill slots and later entries are ignored; a blank or
					// "null" name leaves its slot hidden without shifting later images, e.g. names
					// ["", "a", "b"] show slots 2 and 3 and images becomes ["a", "b"].
					for(int i = 0; i<array.length();i++){
						JSONObject json = array.getJSONObject(i);
						String image = json.getString("imageName");
						
						if(i == 0){
							if(TextUtils.isEmpty(image) || "null".equals(image)){
								continue;
							}
							holder.image1.setVisibility(View.VISIBLE);
							holder.image1.setImageBitmap(defaultImage);
							ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image),
									holder.image1,new SimpleImageLoadingListener(){
										@Override
							            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											if(loadedImage!=null){
												((ImageView)view).setImageBitmap(loadedImage);
											}
										}
							});
							images.add(image);
							holder.image1.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									showImage(images, image);
								}
							});
							
						}else if(i == 1){
							if(TextUtils.isEmpty(image) || "null".equals(image)){
								continue;
							}
							holder.image2.setVisibility(View.VISIBLE);
							holder.image2.setImageBitmap(defaultImage);
							ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image),
									holder.image2,new SimpleImageLoadingListener(){
										@Override
							            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											if(loadedImage!=null){
												((ImageView)view).setImageBitmap(loadedImage);
											}
										}
							});
							
							images.add(image);
							holder.image2.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									showImage(images, image);
								}
							});
						}else if(i == 2){
							if(TextUtils.isEmpty(image) || "null".equals(image)){
								continue;
							}
							holder.image3.setVisibility(View.VISIBLE);
							holder.image3.setImageBitmap(defaultImage);
							ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image),
									holder.image3,new SimpleImageLoadingListener(){
										@Override
							            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											if(loadedImage!=null){
												((ImageView)view).setImageBitmap(loadedImage);
											}
										}
							});
							images.add(image);
							holder.image3.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									showImage(images, image);
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			
			// Counts are set straight from the entity's strings.
			holder.replay.setText(data.getCommentNum());
			holder.hit.setText(data.getHitNum());
			
			holder.replay.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addHuifu(id);
				}
			});
			
			holder.hit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the clicked button and this row's entity so addHit can update both on
					// success.
					addHit((Button) v,data);
				}
			});
			
			String huifuList = data.getCommentList();
			// Nested comments are removed first since a recycled row keeps the children added for
			// an earlier reply.
			holder.huifuList.removeAllViews();
			if(!TextUtils.isEmpty(huifuList)){
				try {
					JSONArray array = new JSONArray(huifuList);
					for(int i = 0; i<array.length();i++){
						// Each comment gets its own inflated row showing the nickname with a
						// full-width colon, then the text.
						View v = inflater.inflate(R.layout.bang_huodong_reply_huifu_item_layout, null);
				
						TextView nick = (TextView) v.findViewById(R.id.nickname);
						TextView content = (TextView) v.findViewById(R.id.content);
						
						JSONObject json = array.getJSONObject(i);
						// getString throws JSONException when a key is absent, which stops the
						// loop; comments added before that point stay shown.
						nick.setText(json.getString("commentNickName") + "：");
						content.setText(json.getString("commentContent"));
						
						holder.huifuList.addView(v);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
			return convertView;
		}
		
	}
	
	/**
	 * Caches one row's child views so getView looks them up only when inflating.
	 */
	private class ViewHolder{		
		private ImageView face;
		private TextView nickName;
		private TextView time;
		private TextView content;
		private ImageView image1;
		private ImageView image2;
		private ImageView image3;
		private LinearLayout huifuList;
		private Button replay;
		private Button hit;
		private Button jubao;

	}

	@Override
	public void onRefresh() {
		// Cursor and rows are cleared and the adapter notified before the request, so stale rows
		// disappear while the first page loads.
		nextCursor = 0;
		datas.clear();
		adapter.notifyDataSetChanged();
		
		initData();
	}

	@Override
	public void onLoadMore() {
		// Reuses the cursor stored by the last successful page, so the new page is appended after
		// the existing rows.
		initData();
	}
	
	/**
	 * Both indicators are stopped because the response handler does not track whether a refresh or
	 * a load-more started the request; the shown refresh time is now, formatted in full with the
	 * Chinese locale.
	 */
	private void stopLoading(){
		listView.stopRefresh();
		listView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}
	
}
