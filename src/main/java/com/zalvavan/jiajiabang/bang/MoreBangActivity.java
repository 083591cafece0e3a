/*
 * Lists tribes matching a search title, page by page, and lets the user follow or unfollow each
 * one. Every text change, pull-down and return to the screen goes through onRefresh, which bumps
 * requestSeq, empties list, resets the cursor and calls initData. Load-more calls initData alone,
 * so its reply is appended. initData tags each request with the requestSeq current when it was
 * sent, and a successful reply whose tag no longer matches is dropped. Follow and unfollow replies
 * update the row's views, its MoreBangEntity and the button's click handler together, so a later
 * redraw of the row agrees with the server's answer.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.MoreBangEntity;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MoreBangActivity extends ActionBarFragmentActivity implements
		XListView.IXListViewListener {

	private XListView mListView;
	private View noDataView;
	private MyAdapter adapter;
	private EditText editText;
	private View clearButton;
	private ImageView imgSearch;
	private View netFailView;
	private String userId;
	/**
	 * Static, so the value survives between instances; initView uses it for the first visibility
	 * of the no-network view before judgeNet checks again.
	 */
	public static boolean isConnected = true;
	private int nextCursor = 0;
	/**
	 * Incremented by each onRefresh; a successful reply is only used when the number it captured
	 * still equals this.
	 */
	private int requestSeq = 0;
	private List<Object> list = new ArrayList<Object>();
	/**
	 * Trimmed search text sent as the "title" parameter; an empty string when nothing is typed.
	 */
	private String searchStr = "";
	public static int isSearch = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morebang,4);
		title.setText("更多帮");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets a static flag on BangBangFragment before closing this screen.
				BangBangFragment.isRefresh =true;
				finish();
			}
		});
		userId = getIntent().getStringExtra("userId");
		initView();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	    // Every resume reloads from the first page, so the list, including follow state, is
	    // rebuilt each time the screen comes back.
	    showProgress();
		onRefresh();
	}

	private void judgeNet() {

		ConnectivityManager connectMgr = (ConnectivityManager) MoreBangActivity.this
				.getSystemService(MoreBangActivity.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Offline only when neither mobile nor Wi-Fi reports a connection; a missing NetworkInfo
		// counts as not connected.
		if ((mobNetInfo == null || !mobNetInfo.isConnected())
				&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
			isConnected = false;
			if (netFailView != null) {
				netFailView.setVisibility(View.VISIBLE);

			}
            editText.setVisibility(View.GONE);
		} else {
			// 有网络连接
			isConnected = true;
			if (netFailView != null) {
				netFailView.setVisibility(View.GONE);
			}
			editText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化试图内容
	 */
	private void initView() {

		mListView = (XListView) findViewById(R.id.morebang_list);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(true);
		noDataView = findViewById(R.id.noDataView);
		editText = (EditText) findViewById(R.id.searchButton);
		netFailView = findViewById(R.id.net_fail);
		netFailView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		clearButton = findViewById(R.id.clearButton);
		imgSearch = (ImageView) findViewById(R.id.img_search);
		// Called after editText is found, since judgeNet changes its visibility.
		judgeNet();
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Setting empty text fires mTextWatcher, which shows the search icon again and
				// reloads the unfiltered list.
				editText.setText("");
				 View focusView = getCurrentFocus();
					if (focusView != null) {
				         InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
				         imm.hideSoftInputFromWindow(focusView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
			}
		});

		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns true only for the release of Enter, consuming that event; the key press
				// and all other keys go on to the field's default handling.
				return KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP;
			}
		});

		editText.addTextChangedListener(mTextWatcher);

	}

	/**
	 * 加载数据
	 */
	private void initData() {
		
		// Focus is taken off the search field while the request is pending and given back in the
		// reply handler, whatever its result code.
		editText.setFocusable(false);
		// Example: if requestSeq is 2 when a search for "a" is sent and typing "ab" raises it to
		// 3, the reply tagged 2 is skipped, so results of an old search never mix into the new
		// list.
		final int seq = requestSeq;
		HttpClientManager.postRequest(this, "getMoreTribe", new HttpClientHandler(
				new MoreBangEntity()) {

			@Override
			protected void handleMessage(
					HttpHandlerMessageBaseEntity message) {
				// closeProgress and stopLoading also run for a skipped stale reply.
				closeProgress();
				stopLoading();
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				switch (message.getResultCode()) {
				case 200:
					if (seq != requestSeq) {
						break;
					}
					List<Object> data = (List<Object>) message.getData();
					// A null or empty page leaves the cursor where it was, so the next load-more
					// asks for the same position again.
					if (data != null&&data.size()>0) {
						list.addAll(data); // 把数据添加进来
						nextCursor = message.getNextCursor();
					}
					// Placeholder shown only when nothing at all has been loaded, checked after
					// appending.
					noDataView.setVisibility(list.size() == 0 ? View.VISIBLE
							: View.GONE);
					adapter.notifyDataSetChanged();
					break;
				default:
					MessageDialog.show(MoreBangActivity.this,
							message.getResultMsg());
					break;
				}
			}
		}, new String[] { "userId", userId,"title",searchStr, "nextCursor",
				"" + nextCursor });
	}

	/**
	 * 设置默认的图片
	 */
	private void setDefalutLOGO(ImageView bangLogo) {

		// A fresh bitmap is decoded and rounded on each call; getView calls this for every row it
		// binds, before any remote logo.
		Bitmap defalutImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.normalbj1);
		Bitmap roundBitmap = CuttingBitmap.fillet(MoreBangActivity.this,
				347120, defalutImage, 6);
		bangLogo.setImageBitmap(roundBitmap);
	}

	class MyAdapter extends BaseAdapter {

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

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MoreBangActivity.this)
						.inflate(R.layout.bang_recommend_item, null);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.bang_logo);
				holder.name = (TextView) convertView
						.findViewById(R.id.bang_name);
				holder.intro = (TextView) convertView
						.findViewById(R.id.bang_content);
				holder.isAttention = (TextView) convertView
						.findViewById(R.id.bang_attention_btn);
				holder.count = (TextView) convertView
						.findViewById(R.id.bang_attentionNum);
				holder.tag = (TextView) convertView
						.findViewById(R.id.bang_topicNum);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// Bound after the holder is chosen, so a recycled view gets every field of its new
			// entity rewritten.
			final MoreBangEntity object = (MoreBangEntity) list.get(position);
			String shopLogo = object.getShopLogo();
			final String shopName = object.getShopName();
			String shopIntro = object.getShopNotice();
			final String isAttention = object.getIsAttention();
			String attentionNum = object.getAttentionNum();
			String interActionNum = object.getInterActionNum();
			final String shopId = object.getShopId();

			// Placeholder goes on first so a recycled row never shows the previous tribe's logo
			// while the new one loads; a loaded image is rounded the same way.
			setDefalutLOGO(holder.logo);
			if (!TextUtils.isEmpty(shopLogo)) {
				ImageLoader.getInstance().displayImage("http://images.example/" + shopLogo,holder.logo, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						if (loadedImage != null) {
							Bitmap roundBitmap = CuttingBitmap.fillet(MoreBangActivity.this, 347120, loadedImage,6);

							((ImageView) view).setImageBitmap(roundBitmap);
						}
					}
				});
			}

			// Both empty text and the literal text "null" show as blank; the same rule applies to
			// the intro and the two counts below.
			if ("null".equals(shopName) || TextUtils.isEmpty(shopName)) {

				holder.name.setText("");
			} else {
				holder.name.setText(shopName);
			}

			if ("null".equals(shopIntro) || TextUtils.isEmpty(shopIntro)) {
				holder.intro.setText("");
			} else {
				holder.intro.setText(shopIntro);
			}

			// 判断分组的关注状态
			final ViewHolder viewHolder = holder;
			// isAttention must be a numeric string: "1" or any positive value means followed and
			// the button offers unfollow, "0" means not followed and the button offers follow.
			if (Integer.valueOf(isAttention) > 0) {

				holder.isAttention
						.setBackgroundResource(R.drawable.bb_bzyjh);
				// A new listener replaces the one a recycled view carried, so the click always
				// acts on this row's entity.
				holder.isAttention.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						removeAttention(v, object, viewHolder);
					}
				});

			} else {

				holder.isAttention.setBackgroundResource(R.drawable.bb_bjh);
				holder.isAttention.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						addAttention(v, object, viewHolder);
					}
				});
			}

			// A count left blank here is also skipped by addAttention and removeAttention, which
			// only adjust non-empty text.
			if ("null".equals(attentionNum) || TextUtils.isEmpty(attentionNum)) {

				holder.count.setText("");
			} else {
				holder.count.setText(attentionNum);
			}

			if ("null".equals(interActionNum)
					|| TextUtils.isEmpty(interActionNum)) {
				holder.tag.setText("");
			} else {
				holder.tag.setText(interActionNum);
			}

			// Tapping anywhere else on the row opens BangInfoActivity for this tribe, passing its
			// id, its name and the user id.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MoreBangActivity.this,
							BangInfoActivity.class);
					intent.putExtra("tribeId", shopId);
					intent.putExtra("isWeiGuan",true);
					intent.putExtra("userId",userId);
					intent.putExtra("shopName",shopName);
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	/**
	 * Filled once per inflated row and stored as the view's tag.
	 */
	class ViewHolder {

		ImageView logo;
		TextView name;
		TextView intro;
		TextView address;
		TextView isAttention;
		TextView count;
		TextView tag;
		LinearLayout tagsLLayout;
	}

	/**
	 * 关注帮的点击事件
	 */
	protected void addAttention(final View tv, final MoreBangEntity object,
			final ViewHolder holder) {
		
		// Posts the user and tribe ids; only result code 202 counts as success, any other code
		// shows the server message and changes nothing.
		showProgress();
		HttpClientManager.postRequest(this, "addUserAttentionTribe", new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {

			@Override
			protected void handleMessage(
					HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 202:
					// 关注成功
					MessageDialog.show(MoreBangActivity.this, "围观成功！");
					tv.setBackgroundResource(R.drawable.bb_bzyjh);
					String countText = holder.count.getText().toString();
					// The displayed count must be numeric: "12" becomes "13". A blank count, as
					// set for "null", stays blank.
					if (!TextUtils.isEmpty(countText)) {
						int num = Integer.valueOf(countText);
						holder.count.setText((num + 1) + "");
						object.setAttentionNum((num + 1) + "");
					}
					// The row's entity keeps the new state, so a rebound row shows it too.
					object.setIsAttention("1");
					// Swaps the handler so the next click on this button unfollows.
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeAttention(tv, object, holder);
						}
					});
					break;
				default:
					MessageDialog.show(MoreBangActivity.this,
							message.getResultMsg());
					break;
				}

			}
		}, new String[] { "userId", userId, "tribeId", object.getShopId() });
	}

	/**
	 * 取消关注
	 */
	protected void removeAttention(final View tv,
			final MoreBangEntity object, final ViewHolder holder) {
		
		// Mirror of addAttention: success is code 203, which turns the button back, lowers the
		// shown count by one (e.g. "5" to "4") and stores "0" as the follow state.
		showProgress();
		HttpClientManager.postRequest(this, "removeUserAttentionTribe", new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {

			@Override
			protected void handleMessage(
					HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 203:
					// 取消关注成功
					MessageDialog.show(MoreBangActivity.this, "取消围观成功！");
					tv.setBackgroundResource(R.drawable.bb_bjh);
					String countText = holder.count.getText().toString();
					if (!TextUtils.isEmpty(countText)) {
						int num = Integer.valueOf(countText);
						holder.count.setText((num - 1) + "");
						object.setAttentionNum((num - 1) + "");
					}
					object.setIsAttention("0");
					// The next click on this button follows again.
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addAttention(tv, object, holder);
						}
					});
					break;
				default:
					MessageDialog.show(MoreBangActivity.this,
							message.getResultMsg());
					break;
				}

			}
		}, new String[] { "userId", userId, "tribeId", object.getShopId() });
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		
		// Raised before anything else so any reply still in flight is treated as stale.
		requestSeq++;
		list.clear();
		// The adapter is told at once so the cleared list is drawn before the new reply arrives.
		adapter.notifyDataSetChanged();
		nextCursor = 0;
		initData();
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		
		// Does not change requestSeq, so the reply is accepted and appended after the existing
		// rows, using the current cursor.
		initData();
	}

	/**
	 * 停止刷新或加载更多
	 */
	private void stopLoading() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		// Full date with medium time in the Chinese locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.MEDIUM, Locale.CHINA);
		String strDate = df.format(new Date());
		mListView.setRefreshTime(strDate);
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

			// Trimmed, so whitespace-only input counts as empty.
			searchStr = s.toString().trim();
			// Empty text shows the search icon; any text shows the clear button instead.
			if (TextUtils.isEmpty(searchStr) || searchStr.length() <= 0) {

				imgSearch.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.GONE);
			} else {
				imgSearch.setVisibility(View.GONE);
				clearButton.setVisibility(View.VISIBLE);
			}
			// Every edit, including each typed character, starts a fresh first-page request;
			// earlier searches still in flight are dropped by the requestSeq check.
			onRefresh();
		}
	};

}
