/*
 * Implements a search screen that filters one of two lists, chosen by the integer "flag" extra:
 * flag 1 searches topics, and flag 2 searches "bangs" (tribes). Each edit to the search box calls
 * onRefresh. onRefresh bumps a request counter, empties the shared list and calls query, which
 * posts a request for the current text. Replies carrying an older counter value are dropped, so
 * only the newest search fills the list. Both adapters render rows straight from the shared list:
 * the topic adapter expects NewTopicEntity objects, and the bang adapter expects maps of strings.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.BangHuDongDetailActivity;
import com.zalvavan.jiajiabang.bang.BangInfoActivity;
import com.zalvavan.jiajiabang.entity.BangListEntity;
import com.zalvavan.jiajiabang.entity.NewTopicEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener{

	private EditText editText;
	private View clearButton;
	private TextView sureBtn;
	
	private XListView mListView;
	private BaseAdapter adapter;
	/**
	 * Backing rows for whichever adapter is active; since flag is fixed for the activity's life,
	 * it holds only NewTopicEntity items (flag 1) or only HashMap rows (flag 2).
	 */
	private List<Object> list = new ArrayList<Object>();
	
	/**
	 * Paging cursor sent with topic searches; reset to 0 by onRefresh and advanced from each
	 * non-empty topic reply.
	 */
	private int nextCursor = 0;
	/**
	 * Search generation counter; each request captures it, and a reply is applied only if no
	 * onRefresh has run since. Example: typing "a" sends seq 1, "ab" sends seq 2; a late reply for
	 * "a" sees 1 != 2 and is ignored.
	 */
	private int requestSeq = 0;
	/**
	 * 1.我关注的话题
	 * 2.已围观的帮
	 */
	private int flag;
	
	private UserEntity user;
	private String userId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		CustomApplication customApplication=(CustomApplication) getApplication();
		this.user=customApplication.user;
		userId = user.uid;
		// Defaults to 0 when the extra is absent, which matches neither case in initView or query.
		flag = getIntent().getIntExtra("flag", 0);
		initView();
		// Runs after initView so that adapter is assigned before onRefresh calls
		// notifyDataSetChanged; it issues the first search with the still-empty text.
		onRefresh();
	}
	private void initView()
	{
		editText = (EditText) findViewById(R.id.searchButton);
		clearButton = findViewById(R.id.clearButton);
		sureBtn = (TextView) findViewById(R.id.tv_searchorcancel);
		mListView = (XListView) findViewById(R.id.search_list);
		
		// Picks the hint and the adapter for the mode; the adapter must match the row type the
		// corresponding query stores in list.
		switch (flag) {
		case 1://我关注的话题
			editText.setHint("搜索我关注的话题");
			adapter = new NewTopicAdapter();
			break;
		case 2://已围观的帮
			editText.setHint("搜索已围观的帮");
			adapter = new AttentionBangAdapter();
			break;
		}
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		// Enables the pull-up gesture that triggers onLoadMore.
		mListView.setPullLoadEnable(true);
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting the text fires mtextWatcher, so clearing also hides this button and
				// starts a fresh empty-text search.
				editText.setText("");
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Registered last, after setHint, so setup itself does not trigger a search.
		editText.addTextChangedListener(mtextWatcher);
		
	}
	private void query(){
		// String.valueOf on the Editable gives the box's current text; an empty box sends an empty
		// filter.
		String q = String.valueOf(editText.getText());
		switch (flag) {
		case 1:
			initNewTopic(q);
			break;
		case 2:
			initAttentionBang(q);
			break;
		}
	}
	
	/**
	 * 已围观的帮
	 * @param shopname
	 */
	private void initAttentionBang(String shopname){
		// Captures the generation at send time; the handler compares it to requestSeq when the
		// reply arrives.
		final int seq = requestSeq;
		HttpClientManager.postRequest(SearchActivity.this,
				"getAttentionTribeList",
				new HttpClientHandler(new BangListEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						// Progress and pull indicators are stopped before the generation check, so
						// a stale reply still ends them.
						SearchActivity.this.closeProgress();
						stopLoading();
						switch (message.getResultCode()) {
						case 200:
							if (seq != requestSeq) {
								break;
							}
							// The request has no cursor: each reply is the whole list, so a load-more
							// replaces it rather than appending it again.
							list.clear();
							// Reads only the first data element; its attention tribe list is a
							// JSON array string that is parsed into one map per row.
							BangListEntity object = (BangListEntity) message
									.getData().get(0);
							try {
								String attentionTribelist = object
										.getAttentionTribelist();

								JSONArray attentionArray = new JSONArray(
										attentionTribelist);

								// Each row becomes a HashMap of strings under the same keys the
								// bang adapter reads back. JSONObject.getString throws if a key is
								// missing, which jumps to the catch with only the rows parsed so
								// far in list.
								for (int i = 0; i < attentionArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject attentionObject = attentionArray
											.getJSONObject(i);
									String content = attentionObject
											.getString("content");
									String tribeId = attentionObject
											.getString("tribeId");
									String publishId = attentionObject
											.getString("publishId");
									String shopName = attentionObject
											.getString("shopName");
									String shopImage = attentionObject
											.getString("shopImage");
									String typeId = attentionObject
											.getString("typeId");
									String totalCount = attentionObject.getString("totalCount");
									
									map.put("content", content);
									map.put("tribeId", tribeId);
									map.put("publishId", publishId);
									map.put("shopName", shopName);
									map.put("shopImage", shopImage);
									map.put("typeId", typeId);
									map.put("totalCount", totalCount);
									
									list.add(map);
								}
								// Refreshes the view once, after all rows are added.
								adapter.notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							// Any non-200 result code shows the server's message in a dialog, and
							// the list is left as it was.
							MessageDialog.show(SearchActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId, 
			    "shopname", shopname });
	}
	
	
	/**
	 * 我关注的话题
	 * @param title
	 */
	private void initNewTopic(String title){
		// Same stale-reply guard as the bang search; onLoadMore does not bump requestSeq, so a
		// load-more reply stays valid until the next edit.
		final int seq = requestSeq;
		HttpClientManager.postRequest(SearchActivity.this,
				"getTagsInterAction",
				new HttpClientHandler(new NewTopicEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						stopLoading();
						switch (message.getResultCode()) {
						case 200:
							if (seq != requestSeq) {
								break;
							}
							List<Object> data = message.getData();
							// Rows are appended, never replaced, so load-more pages accumulate. An
							// empty or null page leaves nextCursor unchanged, so the next
							// load-more resends the same cursor.
							if (data != null && data.size() > 0) {
								list.addAll(data);
								// The cursor is taken from the reply and sent with the next
								// load-more request as a decimal string.
								nextCursor = message.getNextCursor();
								adapter.notifyDataSetChanged();
							}
							break;
						default:
							MessageDialog.show(SearchActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId, 
				"title", title, 
				"nextCursor", nextCursor + "" });
	}
	private TextWatcher mtextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			String newstr = s.toString();
			// Shows the clear button only while there is text, and then refreshes on every change,
			// so each keystroke sends its own request.
			if(!TextUtils.isEmpty(newstr) && newstr.length() > 0){
				clearButton.setVisibility(View.VISIBLE);
			}
			else{
				clearButton.setVisibility(View.GONE);
			}
			onRefresh();
		}
	};
	@Override
	public void onRefresh() {
		// Bumping first invalidates every in-flight reply before the new request is sent.
		requestSeq++;
		list.clear();
		adapter.notifyDataSetChanged();
		// The reset must come before query so the first page is requested from cursor 0.
		nextCursor = 0;
		query();
	}
	@Override
	public void onLoadMore() {
		// Keeps list and nextCursor: topic mode appends the next page, while bang mode's reply
		// replaces the list.
		query();
	}
	/**
	 * Ends both the refresh and the load-more indicators whichever one started, and stamps the
	 * header with the current date and time (full date, medium time, China locale).
	 */
	private void stopLoading(){
		mListView.stopRefresh();
		mListView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.MEDIUM, Locale.CHINA);
		String strDate = df.format(new Date());
		mListView.setRefreshTime(strDate);
	}
	/**
	 * 我关注的话题
	 *
	 */
	class NewTopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the index itself rather than the row; getView reads rows from list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Standard view recycling: a new row inflates its layout and caches its child views in
			// a ViewHolder tag, while a reused row reads the holder back.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.fragment_newtopic_item, null);
				holder.face = (ImageView) convertView
						.findViewById(R.id.newtopic_face);
				holder.title = (TextView) convertView
						.findViewById(R.id.newtopic_title);
				holder.bang = (TextView) convertView
						.findViewById(R.id.newtopic_bang);
				holder.tab = (TextView) convertView
						.findViewById(R.id.newtopic_tab);
				holder.name = (TextView) convertView
						.findViewById(R.id.newtopic_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.newtopic_time);
				holder.zanCount = (TextView) convertView
						.findViewById(R.id.newtopic_zan_count);
				holder.replyCount = (TextView) convertView
						.findViewById(R.id.newtopic_huifu_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The cast holds because topic mode stores only NewTopicEntity items in list.
			NewTopicEntity object = (NewTopicEntity) list.get(position);
			final String iconUrl = object.getIconUrl();
			final String topic = object.getTopic();
			final String hitNum = object.getHitNum();
			final String nickname = object.getNickname();
			final String publishId = object.getPublishId();
			String shopName = object.getShopName();
			String tagsName = object.getTagsName();
			final String typeId = object.getTypeId();
			final String operId = object.getOperId();
			final String shopId = object.getShopId();
			final String createTime = object.getCreateTime();

			String tagsColor = object.getTagsColor();
			String replyNum = object.getReplyNum();

			// Text fields equal to the literal string "null", or empty, are treated as absent; the
			// face image is loaded only when an icon path exists, with the path appended to the
			// image host.
			if (!"null".equals(iconUrl) && !TextUtils.isEmpty(iconUrl)) {
				ImageLoader.getInstance().displayImage(
						"http://image.app.example/" + iconUrl, holder.face,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
							}
						});
			}
			if (!"null".equals(topic) && !TextUtils.isEmpty(topic)) {
				holder.title.setText(topic);
			} else {
				holder.title.setText("");
			}
			if (!"null".equals(shopName) && !TextUtils.isEmpty(shopName)) {
				holder.bang.setText(shopName);
			} else {
				holder.bang.setText("");
			}
			if (!"null".equals(tagsName) && !TextUtils.isEmpty(tagsName)) {
				holder.tab.setText("#" + tagsName + "#");
				// Color.parseColor throws IllegalArgumentException on an unrecognized color
				// string; it is reached only when a tag name is present.
				holder.tab.setTextColor(Color.parseColor(tagsColor));
			} else {
				holder.tab.setText("");
			}
			if (!"null".equals(nickname) && !TextUtils.isEmpty(nickname)) {
				holder.name.setText(nickname);
			} else {
				holder.name.setText("");
			}
			if (!"null".equals(hitNum) && !TextUtils.isEmpty(hitNum)) {
				holder.zanCount.setText(hitNum);
			} else {
				holder.zanCount.setText("0");
			}
			if (!"null".equals(replyNum) && !TextUtils.isEmpty(replyNum)) {
				holder.replyCount.setText(replyNum);
			} else {
				holder.replyCount.setText("0");
			}
			if (!"null".equals(createTime) && !TextUtils.isEmpty(createTime)) {
				try {
					// createTime is itself a JSON object whose "time" member holds epoch
					// milliseconds.
					JSONObject obj = new JSONObject(createTime);
					Long t = obj.getLong("time");
					SimpleDateFormat format = new SimpleDateFormat("HH:mm",
							Locale.CHINA);
					// Only hour and minute are shown (for example "09:05"), in the device's
					// default time zone; a parse failure is logged and leaves the recycled row's
					// previous text.
					String time = format.format(new Date(t));
					holder.time.setText(time);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				holder.time.setText("");
			}
			// A new listener is set on every bind, so a recycled row always opens the detail
			// screen for its current topic, with the topic's ids and title as extras.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchActivity.this,
							BangHuDongDetailActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("hudongId", publishId);
					intent.putExtra("tarGetUid", operId);
					intent.putExtra("typeId", typeId);
					intent.putExtra("tribeId", shopId);
					intent.putExtra("titleContent", topic);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView face;
			TextView title;
			TextView bang;
			TextView tab;
			TextView name;
			TextView time;
			TextView zanCount;
			TextView replyCount;
			TextView theme;
			LinearLayout tagsLayout;
		}
	}
	
	/**
	 * Renders bang-mode rows, which are the string maps built in initAttentionBang, and opens the
	 * bang's info screen when a row is tapped.
	 */
	class AttentionBangAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return list.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.bang_attention_item, null);
				holder.ivshopFace = (ImageView) convertView
						.findViewById(R.id.bang_logo);
				holder.tvname = (TextView) convertView
						.findViewById(R.id.bang_name);
				holder.tvcount = (TextView) convertView
						.findViewById(R.id.bang_newmsg_count);
				holder.tvcontent = (TextView) convertView
						.findViewById(R.id.bang_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// This unchecked cast relies on bang mode storing only HashMap<String, String> rows.
			HashMap<String, String> map = (HashMap<String, String>) list.get(position);
			String shopImage = map.get("shopImage");
			final String shopName = map.get("shopName");
			String content = map.get("content");
			final String tribeId = map.get("tribeId");
			String totalCount = map.get("totalCount");
			// Loads the logo from the image host plus the stored relative path, then swaps in the
			// bitmap produced from it.
			if(!"null".equals(shopImage) && !TextUtils.isEmpty(shopImage)){
				ImageLoader.getInstance().displayImage(
						"http://image.app.example/"+shopImage, holder.ivshopFace,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									// Replaces the displayed image with what CuttingBitmap.fillet
									// returns for the loaded bitmap; a null load leaves the view
									// untouched.
									Bitmap bitmap = CuttingBitmap.fillet(SearchActivity.this, 347120, loadedImage, 6);
									ImageView imageView = (ImageView) view;
									imageView.setImageBitmap(bitmap);
								}
							}
						});
			}
			if(!"null".equals(shopName) && !TextUtils.isEmpty(shopName)){
				holder.tvname.setText(shopName);
			}else {
				holder.tvname.setText("");
			}
			if(!"null".equals(content) && !TextUtils.isEmpty(content)){
				holder.tvcontent.setText(content);
			}else {
				holder.tvcontent.setText("");
			}
			// The count is shown with a unit suffix (for example "5条"); an absent count blanks the
			// field.
			if(!"null".equals(totalCount) && !TextUtils.isEmpty(totalCount)){
				holder.tvcount.setText(totalCount+"条");
			}else {
				holder.tvcount.setText("");
			}
			
			// Passes isWeiGuan as true, together with the tribe id, the user id and the name
			// captured for this bind.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchActivity.this, BangInfoActivity.class);
					intent.putExtra("tribeId", tribeId);
					intent.putExtra("isWeiGuan", true);
					intent.putExtra("userId", userId);
					intent.putExtra("shopName", shopName);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			//Logo
			ImageView ivshopFace;
			//帮名
			TextView tvname;
			//新消息数
			TextView tvcount;
			//内容
			TextView tvcontent;
		}
	}
}
