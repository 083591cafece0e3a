/*
 * Shows a paged, pull-to-refresh list of topics fetched from the server and filtered by the text
 * in a search box. Every fetch goes through initData, which posts the user id, the trimmed search
 * text and the current cursor. Its response handler appends rows to the shared list, moves the
 * cursor and redraws through MyAdapter. onRefresh empties the list and resets the cursor before
 * fetching, while onLoadMore fetches from the current cursor. Typing, the Enter key and onResume
 * all lead into onRefresh, and a request sequence number lets only the newest response update the
 * screen.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.NewTopicEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题主界面
 * 
 */

public class NewTopicFragment extends BaseFragment implements XListView.IXListViewListener {

	private MyAdapter adapter;
	private XListView mListView;
	/**
	 * Holds the rows in server order; MyAdapter casts each element back to NewTopicEntity, so only
	 * those objects may be added.
	 */
	private List<Object> list = new ArrayList<Object>();
	private View noDataView, netFailView;
	private String userId;

	/**
	 * Static, so the last network check carries over into the next instance, where initView uses
	 * it for the first visibility of the failure view before judgeNet checks again.
	 */
	public static boolean isConnected = true;

	/**
	 * Sent with each request; it advances only when a 200 response carries at least one row, and
	 * onRefresh puts it back to 0.
	 */
	private int nextCursor = 0; // 游标
	/**
	 * Incremented for every request, and a response whose captured number differs is dropped. For
	 * example, if a load-more goes out as 3 and a refresh as 4, the reply to 3 is ignored, so it
	 * cannot append old rows to the freshly cleared list.
	 */
	private int requestSeq = 0;
	private TextView editText;
	private String searchStr = "";
	private ImageView imgSearch;
	private View clearButton;
	private TextView topicCount;
	private View mBaseView;

	/**
	 * Static flag read by onResume; onCreateView clears it, and while it is true each resume
	 * zeroes the followed-topic count and reloads from the first page.
	 */
	public static boolean IS_REFRESH = false;// 话题是否跟新

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_newtopic, null);
		// The arguments must carry a userId string; it is sent with every request and passed on to
		// the detail screen.
		userId = getArguments().getString("userId");
		isInit = true;
		IS_REFRESH = false;
		initView();
		showProgress();
		initData();
		return mBaseView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (IS_REFRESH) {
			topicCount.setText("已关注" + "0" + "个话题");
			showProgress();
			onRefresh();
		}
	}

	private void initData() {
		// 获取话题
		final int seq = ++requestSeq;
		// The search box stays unfocusable while the request is out, and only the handler of the
		// newest request gives focus back.
		editText.setFocusable(false);
		HttpClientManager.postRequest(this.getActivity(), "getTagsInterAction",
				new HttpClientHandler(new NewTopicEntity()) {
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						if (seq != requestSeq) {
							return;
						}
						// Progress and the list's pull indicators are closed only here, so they
						// stay up until the newest request answers.
						closeProgress();
						stopLoading();
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
						editText.requestFocus();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							// An empty or missing page leaves both the rows and the cursor
							// untouched, so the next load-more sends the same cursor again.
							if (data != null && data.size() > 0) {
								list.addAll(data);
								nextCursor = message.getNextCursor();
							}
							// Shown only when the list is still empty after this page, such as a
							// search with no matches on a refreshed list.
							noDataView
									.setVisibility(list.size() == 0 ? View.VISIBLE
											: View.GONE);
							adapter.notifyDataSetChanged();
							break;
						// Any code other than 200 shows the server's message and leaves the list
						// as it was.
						default:
							MessageDialog.show(getActivity(),
									message.getResultMsg());
							break;
						}
					};
				}, new String[] { "userId", userId, "title", searchStr,
						"nextCursor", "" + nextCursor });
	}

	/**
	 * 判断网络是否可用
	 */
	private void judgeNet() {
		// Only mobile and Wi-Fi networks are checked; either one being connected counts as online.
		ConnectivityManager connectMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobNetInfo != null && mobNetInfo.isConnected())
				|| (wifiNetInfo != null && wifiNetInfo.isConnected())) {
			// 有网络
			isConnected = true;
			if (netFailView != null) {// 视图加载后执行
				netFailView.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
			}
		} else {
			// 没有网络
			isConnected = false;
			if (netFailView != null) {
				netFailView.setVisibility(View.VISIBLE);
				// Being offline hides the search box as well as showing the failure view.
				editText.setVisibility(View.GONE);
			}
		}

	}

	private void initView() {
		editText = (EditText) mBaseView.findViewById(R.id.searchButton);
		clearButton = mBaseView.findViewById(R.id.clearButton);
		imgSearch = (ImageView) mBaseView.findViewById(R.id.img_search);
		noDataView = mBaseView.findViewById(R.id.noDataView);
		mListView = (XListView) mBaseView.findViewById(R.id.newtopic_list);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		// Pull-up loading stays enabled; it calls onLoadMore, which fetches from the current
		// cursor.
		mListView.setPullLoadEnable(true);

		topicCount = (TextView) mBaseView.findViewById(R.id.topic_attention_count);

		netFailView = mBaseView.findViewById(R.id.net_fail);
		netFailView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		judgeNet();
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the text watcher, which reloads the list without a
				// search term.
				editText.setText("");
				View view = getActivity().getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		editText.addTextChangedListener(mtextWatcher);

		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 如果是回车键去掉系统默认换行处理
				boolean flag = false;
				// Only the release of Enter starts the search and is consumed; other keys, and the
				// press itself, fall through to the default handling.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					onRefresh();
					// 隐藏键盘
					View view = getActivity().getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					flag = true;
				}
				return flag;
			}
		});
	}

	@Override
	public void onRefresh() {
		// Cleared before requesting because the handler appends. The adapter is notified of the
		// clear right away.
		list.clear();
		adapter.notifyDataSetChanged();
		nextCursor = 0;
		initData();
	}

	@Override
	public void onLoadMore() {
		// Nothing is cleared here, so the handler appends the next page after the rows already
		// shown.
		initData();
	}

	/**
	 * Stays true until non-empty search text has been entered; after that, every text change,
	 * including clearing the box, triggers onRefresh.
	 */
	private boolean isInit; // boolean 默认值是false

	private TextWatcher mtextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int j,
				int k) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Leading and trailing spaces are dropped, so typing only spaces searches with an
			// empty title.
			searchStr = editable.toString().trim();
			if (!TextUtils.isEmpty(searchStr) && searchStr.length() > 0) {
				isInit = false;
				imgSearch.setVisibility(View.GONE);
				clearButton.setVisibility(View.VISIBLE);
			} else {
				imgSearch.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.GONE);
			}
			// Each change reloads from the first page without any delay, so every keystroke sends
			// a request and only the last reply is kept.
			if (!isInit) {
				onRefresh();
			}
		}
	};

	/**
	 * Ends both the refresh and the load-more animations, whichever was running, and stamps the
	 * header with the current time as a full date and a medium time in the Chinese locale.
	 */
	private void stopLoading() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.MEDIUM, Locale.CHINA);
		String strDate = df.format(new Date());
		mListView.setRefreshTime(strDate);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the entity; getView reads its data from list
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated once and its child views are cached in a ViewHolder kept as the
			// tag, which recycled views reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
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

			NewTopicEntity object = (NewTopicEntity) list.get(position);
			final String iconUrl = object.getIconUrl();
			final String topic = object.getTopic();
			final String hitNum = object.getHitNum();
			String nickname = object.getNickname();
			final String publishId = object.getPublishId();
			final String shopName = object.getShopName();
			final String tagsName = object.getTagsName();
			final String typeId = object.getTypeId();
			final String operId = object.getOperId();
			final String shopId = object.getShopId();
			String createTime = object.getCreateTime();
			String tagsColor = object.getTagsColor();
			String userAttentionNum = object.getUserAttentionNum();
			String replyNum = object.getReplyNum();
			// The followed-topic count is read from each row, so the header ends up showing the
			// value of the row bound last.
			if (!"null".equals(userAttentionNum) && !TextUtils.isEmpty(userAttentionNum)) {
				topicCount.setText("已关注" + userAttentionNum + "个话题");
			} else {
				topicCount.setText("");
			}
			
			// The literal string "null" is treated like an empty value here and in the checks
			// below; otherwise the icon path is appended to the fixed image host.
			if ("null".equals(iconUrl) || TextUtils.isEmpty(iconUrl)) {
				holder.face.setImageResource(R.drawable.bb_mrtx);
			} else {
				ImageLoader.getInstance().displayImage(
						"http://img.example/" + iconUrl, holder.face,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
							}
						});
			}
			if ("null".equals(topic) || TextUtils.isEmpty(topic)) {
				holder.title.setText("");
			} else {
				holder.title.setText(topic);
			}
			if ("null".equals(shopName) || TextUtils.isEmpty(shopName)) {
				holder.bang.setText("");
			} else {
				holder.bang.setText(shopName);
			}
			if ("null".equals(tagsName) || TextUtils.isEmpty(tagsName)) {
				holder.tab.setText("");
			} else {
				holder.tab.setText("#" + tagsName + "#");
				// The color string goes to Color.parseColor, for example "#FF6600".
				if (!"null".equals(tagsColor) && !TextUtils.isEmpty(tagsColor)) {
					holder.tab.setTextColor(Color.parseColor(tagsColor));
				}
			}
			
			if ("null".equals(nickname) || TextUtils.isEmpty(nickname)) {
				holder.name.setText("");
			} else {
				holder.name.setText(nickname);
			}
			// Missing like and reply counts display as 0 rather than blank.
			if ("null".equals(hitNum) || TextUtils.isEmpty(hitNum)) {
				holder.zanCount.setText("0");
			} else {
				holder.zanCount.setText(hitNum);
			}
			if ("null".equals(replyNum) || TextUtils.isEmpty(replyNum)) {
				holder.replyCount.setText("0");
			} else {
				holder.replyCount.setText(replyNum);
			}
			if ("null".equals(createTime) || TextUtils.isEmpty(createTime)) {
				holder.time.setText("");
			} else {
				try {
					// createTime is a JSON object whose "time" field is epoch milliseconds. Only
					// hour and minute are shown. On a parse failure the exception is printed and
					// the time text is cleared.
					JSONObject js = new JSONObject(createTime);

					Long t = js.getLong("time");
					SimpleDateFormat format = new SimpleDateFormat("HH:mm",
							Locale.CHINA);
					String time = format.format(new Date(t));
					holder.time.setText(time);
				} catch (JSONException e) {
					e.printStackTrace();
					holder.time.setText("");
				}
			}
			// The listener is set on every bind, so a recycled view opens the row it now shows;
			// the detail screen gets publishId as hudongId, operId as tarGetUid and shopId as
			// tribeId.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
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
	}

	/**
	 * Caches one row's child views so getView looks them up only when inflating.
	 */
	class ViewHolder {
		/* 头像 */
		ImageView face;
		/* 帖子名称 */
		TextView title;
		/* bang名称 */
		TextView bang;
		/* 主题标签 */
		TextView theme;
		/* 帖子标签 */
		TextView tab;
		/* 用户名称 */
		TextView name;
		/* 帖子时间 */
		TextView time;
		/* 赞 */
		TextView zanCount;
		/* 回复 */
		TextView replyCount;
		/* 主题标签布局 */
		LinearLayout tagsLayout;
	}

}
