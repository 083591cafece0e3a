/*
 * Shows a paged list of comments on one discussion or activity, each row with its nested replies,
 * and lets the user add a comment or reply to one. The intent extras hudongId, userId, tribeId and
 * typeId are read once in onCreate and then shared by the request methods; a typeId of "2"
 * switches the list type from "1" to "3" and the reply type from "2" to "4". initData posts a page
 * request and appends the result to datas, storing the server's next cursor; onRefresh clears the
 * cursor and list before calling it, while onLoadMore calls it as is. The action button opens the
 * add-comment screen and a row's reply button opens a popup that posts a reply; both success paths
 * reload the list through onRefresh.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.HuDongReplyEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangHuDongReplyActivity extends ActionBarFragmentActivity
		implements XListView.IXListViewListener {
	private XListView listView;
	private ArrayList<Object> datas;
	private BangHuDongReplyAdapter adapter;
	private LayoutInflater inflater;
	private String hudongId;
	private String userId;
	private String tribeId;
	private String typeId;
	private Resources resources;
	/**
	 * Cursor sent with each list request; 0 asks for the first page, and after each successful
	 * load it holds the value the server returned.
	 */
	private int nextCursor = 0;
	/**
	 * List type sent as "typeId" in initData; initView sets it, so initView must run before
	 * initData.
	 */
	String type;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bang_hudong_reply_layout, 0);
		datas = new ArrayList<Object>();
		inflater = LayoutInflater.from(this);
		adapter = new BangHuDongReplyAdapter();
		hudongId = getIntent().getStringExtra("hudongId");
		userId = getIntent().getStringExtra("userId");
		tribeId = getIntent().getStringExtra("tribeId");
		typeId = getIntent().getStringExtra("typeId");
		resources = getResources();
		initView();
		initListener();
		initData();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		listView = (XListView) findViewById(R.id.list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setAdapter(adapter);
		title.setText("互动评论");
		type="1";
		// The intent must supply typeId, since equals is called on it directly.
		if(typeId.equals("2")) {
			title.setText("活动评论");
			type="3";
		}
		action.setVisibility(View.VISIBLE);
		action.setText("添加");
	}

	private void initListener() {
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(BangHuDongReplyActivity.this, BangHuDongAddReplyActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("hudongId", hudongId);
				intent.putExtra("tribeId", tribeId);
				intent.putExtra("typeId", typeId);
				// Request code 1; onActivityResult ignores the code and reloads on any RESULT_OK.
				startActivityForResult(intent,1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK) {
			onRefresh();
		}
	}

	/**
	 * Results are appended, never replacing datas, so a fresh list needs the cursor reset and
	 * datas cleared first, as onRefresh does.
	 */
	private void initData() {
		showProgress();
		HttpClientManager.postRequest(this, "getTribeDiscussReplyList",
				new HttpClientHandler(new HuDongReplyEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						// Runs on every response, including errors, so the pull header and footer
						// always close.
						stopLoading();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								datas.addAll(data);
								// The cursor only advances when a page arrives, so a null page
								// makes the next load repeat the same cursor.
								nextCursor = message.getNextCursor();
								adapter.notifyDataSetChanged();
							}
							break;
						default:
							MessageDialog.show(BangHuDongReplyActivity.this,
									message.getResultMsg());
							break;
						}
					}

				}, "publishId", hudongId, "nextCursor", nextCursor + "","typeId",type);

	}

	/**
	 * Row view holder, stored as the row's tag so a recycled row skips findViewById.
	 */
	private class HolderView {
		private ImageView face;
		private TextView nickName;
		private TextView time;
		private TextView content;
		private Button huifu;
		private LinearLayout huifusLayout;
	}

	private class BangHuDongReplyAdapter extends BaseAdapter {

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
			// Every element of datas is cast to HuDongReplyEntity.
			final HuDongReplyEntity entity = (HuDongReplyEntity) datas
					.get(position);
			String replys = entity.getReplyList();
			JSONArray huifus = null;
			// An empty or unparsable replyList leaves huifus null, so the row shows no nested
			// replies.
			if (!TextUtils.isEmpty(replys))
				try {
					huifus = new JSONArray(replys);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			HolderView holderView;
			if (convertView == null) {
				holderView = new HolderView();
				convertView = inflater.inflate(
						R.layout.bang_hudong_reply_item_layout, null);

				holderView.face = (ImageView) convertView
						.findViewById(R.id.face);
				holderView.nickName = (TextView) convertView
						.findViewById(R.id.nickname);
				holderView.time = (TextView) convertView.findViewById(R.id.time);
				holderView.content = (TextView) convertView
						.findViewById(R.id.content);
				holderView.huifu = (Button) convertView.findViewById(R.id.huifu);
				holderView.huifusLayout = (LinearLayout) convertView
						.findViewById(R.id.huifus);
				convertView.setTag(holderView);
			} else {
				holderView = (HolderView) convertView.getTag();
			}
			// The default avatar goes in first so a recycled row never keeps the previous user's
			// photo while the new one loads or when face is empty.
			Bitmap defaultFace = BitmapFactory.decodeResource(resources,
						R.drawable.zcdl_queshengtouxiang);
			holderView.face.setImageBitmap(defaultFace);
			String face = entity.getFace();
			if (!TextUtils.isEmpty(face)) {
				ImageLoader.getInstance().displayImage(
						Constants.getUserPhoto_xxx(face), holderView.face,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Only a successful load replaces the default, with a
								// round-cropped copy.
								if (loadedImage != null) {
									Bitmap roundBitmap = CuttingBitmap
											.toRoundBitmap(loadedImage);
									((ImageView) view)
											.setImageBitmap(roundBitmap);
								}
							}

						});
			}
			holderView.nickName.setText(entity.getNickname());
			// Clear replies left over from a recycled row
			holderView.huifusLayout.removeAllViews();
			if (huifus != null) {
				for (int i = 0; i < huifus.length(); i++) {
					View huifuView = inflater.inflate(
							R.layout.bang_hudong_reply_huifu_item_layout, null);
					TextView nick = (TextView) huifuView
							.findViewById(R.id.nickname);
					TextView con = (TextView) huifuView
							.findViewById(R.id.content);
					String nickName = "";
					String content = "";
					// A missing key throws before later assignments: a reply lacking
					// replyContentInfo keeps its nickname but shows empty content, and one lacking
					// replyNickName shows both empty.
					try {
						JSONObject json = huifus.getJSONObject(i);
						nickName = json.getString("replyNickName");
						content = json.getString("replyContentInfo");
						json.getString("replyCreateTime");
					} catch (JSONException e) {

						e.printStackTrace();
					}
					nick.setText(nickName);
					con.setText(content);
					holderView.huifusLayout.addView(huifuView);
				}
			}
			String timeStr = "";
			try {
				// createTime holds a JSON object whose "time" field is passed to
				// Utils.getDistanceDate; if parsing fails the time stays blank.
				JSONObject json = new JSONObject(entity.getCreateTime());
				long timl=json.getLong("time");
				 timeStr=Utils.getDistanceDate(timl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holderView.time.setText(timeStr);
			holderView.content.setText(entity.getContentInfo());
			// The discussion id is captured for this bind, so the reply button targets this row's
			// comment even after the view is recycled.
			final String id = entity.getDiscussId();
			holderView.huifu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replyHuifu(id);
				}
			});
			return convertView;
		}

	}

	/**
	 * Opens a full-screen popup to reply to comment id; it is focusable so the EditText takes
	 * input, and it closes on touch outside or on cancel.
	 */
	private void replyHuifu(final String id) {
		View view = inflater
				.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM,
				0, -30);
		
		final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content=editText.getText().toString();
				// Empty input shows a prompt instead of sending, and the popup stays open.
				if(!TextUtils.isEmpty(content))
				saveHuiFu(id,content,mPopupWindow);
				else MessageDialog.show(BangHuDongReplyActivity.this,"请输入回复内容");
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				
			}
		});
	}

	/**
	 * Posts a reply whose parentId is the commented item. Success here is code 202, not 200: it
	 * closes the popup and reloads the list; any other code keeps the popup open and shows the
	 * server message.
	 */
	private void saveHuiFu(final String parentId, String content, final PopupWindow mPopupWindow) {
		
		String type="2";
		if(typeId.equals("2"))  type="4"; 
		showProgress();
		HttpClientManager.postRequest(this, "replyDiscuss",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:
							mPopupWindow.dismiss();
							onRefresh();
							break;
						default:
							MessageDialog.show(BangHuDongReplyActivity.this,
									message.getResultMsg());
							break;
						}
					}

				}, "userId", userId, "parentId", parentId,"content",content,"tribeId",tribeId,"typeId",type);

	}

	@Override
	public void onRefresh() {
		// The cursor is reset and the list cleared before fetching because initData appends.
		nextCursor = 0;
		datas.clear();
		adapter.notifyDataSetChanged();
		initData();
	}

	@Override
	public void onLoadMore() {
		initData();

	}

	/**
	 * Closes both pull indicators and stamps the header with the current time in the full
	 * Chinese-locale format.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}
}
