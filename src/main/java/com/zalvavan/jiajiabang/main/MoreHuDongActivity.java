/*
 * Shows a paged, pull-to-refresh list of interaction posts from the server, filtered by a search
 * text and by tags the user picks in another screen. Every change of search text or tags goes
 * through onRefresh, which bumps requestSeq, empties list and resets nextCursor before initData
 * posts the request. A 200 response fills list only if its captured sequence still matches, so
 * replies to older searches are dropped. Load-more calls initData without a reset, so it appends
 * the next page from nextCursor. Each row has collect and report actions, each a separate post
 * request with its own progress and result dialog, and tapping a row opens the detail screen.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.zalvavan.jiajiabang.bang.BangHuDongDetailActivity;
import com.zalvavan.jiajiabang.bang.SelectHuDongTagsActivity;
import com.zalvavan.jiajiabang.entity.BangHuDongEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
           * 更多互动
 * 
 */
public class MoreHuDongActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener {

	private String userId;
	private XListView mListView;
	private MyAdapter adapter;
	/**
	 * Paging cursor sent with each list request; 0 asks for the first page, and it is replaced by
	 * the server's value only when a response brings at least one item.
	 */
	private int nextCursor = 0;
	/**
	 * Counts refreshes; initData captures it so that a 200 response is ignored if onRefresh has
	 * run since. E.g. typing two letters sends requests with seq 1 and 2; if seq 1 answers last,
	 * it is skipped.
	 */
	private int requestSeq = 0;
	/**
	 * Rows shown by the adapter, held as Object and cast to BangHuDongEntity in getView; only
	 * onRefresh clears it.
	 */
	private List<Object> list = new ArrayList<Object>();
	/**
	 * Sent as the "type" parameter of every list request; nothing here changes it.
	 */
	private String type = "1";
	private EditText editText;
	private String searchStr = "";
	private View noDataView;// 没有数据
	private View clearButton; // 清理按钮
	private View netFailView;
	/**
	 * Static, so its value carries over between instances; judgeNet rewrites it, while initView
	 * reads the value left from the previous check before judgeNet runs.
	 */
	public static boolean isConnected = true;
	private ImageView imgSearch;
	private LayoutInflater inflater;
	/**
	 * Request code that onActivityResult matches to recognise the tag picker's result.
	 */
	private final int TAGS_RESULT = 50000;
	private ArrayList<String> tagList;
	public static final String TAGS = "tags";
	/**
	 * Tag text sent with list requests; first loaded from preferences, then rebuilt from tagList
	 * after each picker result.
	 */
	private String tags = "";
	private SharedPreferences shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morebang, 4);
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		userId = user.uid;
		// Restores the last stored tag string, while tagList starts empty, so the picker opens
		// with no tags selected.
		shared = getSharedPreferences("aaa", Context.MODE_PRIVATE);
		tags = shared.getString(TAGS, "");
		tagList = new ArrayList<String>();
	
		inflater = LayoutInflater.from(this);
		title.setText("更多互动");
		// initView must run before initData, which uses editText, adapter and mListView.
		initView();
		initData();
	}

	private void initView() {
		mListView = (XListView) findViewById(R.id.morebang_list);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		// Enables the footer that triggers onLoadMore.
		mListView.setPullLoadEnable(true);
		noDataView = findViewById(R.id.noDataView);

		
		editText = (EditText) findViewById(R.id.searchButton);
		netFailView = findViewById(R.id.net_fail);
		// Uses the static isConnected from the last check; judgeNet below sets it again.
		netFailView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		clearButton = findViewById(R.id.clearButton);
		imgSearch = (ImageView) findViewById(R.id.img_search);

		// judgeNet hides or shows editText, so it has to run after editText is found.
		judgeNet();
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires mTextWatcher, which restores the search icon and
				// triggers a refresh.
				editText.setText("");
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes the Enter release; searching already happens on each
				// text change through mTextWatcher.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				return false;
			}
		});
		editText.addTextChangedListener(mTextWatcher);
		
		action.setVisibility(View.VISIBLE);
		action.setText("筛选");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTags();
			}
		});
	}
	
	private void selectTags() {
		Intent intent = new Intent(this,SelectHuDongTagsActivity.class);
		intent.putStringArrayListExtra("tags", tagList);
		intent.putExtra("userId", userId);
		startActivityForResult(intent, TAGS_RESULT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK && requestCode==TAGS_RESULT) {
			tagList = data.getStringArrayListExtra("tags");
			if(!tagList.isEmpty()){
				// ArrayList.toString gives "[a, b]"; cutting the first and last character leaves
				// "a, b", the form sent as the tags parameter.
				String tagLists = tagList.toString();
				tags = tagLists.substring(1,tagLists.length()-1);
			}else {
				tags = "";
			}
			// Restarts paging from the first page with the new tags.
			onRefresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, 
				int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, 
				int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed, so text of only spaces counts as empty and brings back the search icon.
			searchStr = s.toString().trim();
			
			if(TextUtils.isEmpty(searchStr) || searchStr.length() <= 0){
				imgSearch.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.GONE);
			} else {
				imgSearch.setVisibility(View.GONE);
				clearButton.setVisibility(View.VISIBLE);
			}
			// Every edit, including clearing, reloads from the first page.
			onRefresh();
		}
	};

	/**
	 * Treats the device as offline only when neither mobile nor Wi-Fi info reports connected, a
	 * null info counting as not connected. Offline shows the failure view and hides the search
	 * field.
	 */
	private void judgeNet() {
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobNetInfo == null || !mobNetInfo.isConnected())
				&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
			isConnected = false;
			if (netFailView != null) {
				netFailView.setVisibility(View.VISIBLE);
			}
			editText.setVisibility(View.GONE);
		} else {
			isConnected = true;
			if (netFailView != null) {
				netFailView.setVisibility(View.GONE);
			}
			editText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts one page request with the current type, search text, cursor and tags. The search field
	 * is made unfocusable until the handler runs, which refocuses it whatever the result code.
	 */
	private void initData() {
		showProgress();
		editText.setFocusable(false);
		// Captured so the callback can tell whether a refresh happened while this request was in
		// flight.
		final int seq = requestSeq;
		HttpClientManager.postRequest(MoreHuDongActivity.this,
				"getMorePublishContentFrontPageV2",
				new HttpClientHandler(new BangHuDongEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						stopLoading();
						editText.setFocusable(true);
						editText.setFocusableInTouchMode(true);
						editText.requestFocus();
						switch (message.getResultCode()) {
						case 200:
							// A newer refresh has already emptied list for other criteria; adding
							// this page would mix results.
							if (seq != requestSeq) {
								break;
							}
							List<Object> data = message.getData();
							// An empty page leaves nextCursor unchanged, so a later load-more asks
							// for the same cursor again.
							if (data != null && data.size() > 0) {
								list.addAll(data);
								nextCursor = message.getNextCursor();
							}
							noDataView.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
							adapter.notifyDataSetChanged();
							break;
						default:
							// Any code other than 200 shows the server message and leaves the list
							// as it was.
							MessageDialog.show(MoreHuDongActivity.this,
									message.getResultMsg());
							break;
						}

					}
				}, new String[] { "type", type, "title", searchStr,
						"nextCursor", nextCursor + "", "tags", tags });
	}

	/**
	 * Order matters: requestSeq is bumped first so earlier callbacks are ignored, then the list is
	 * emptied and redrawn, the cursor reset, and page one requested.
	 */
	@Override
	public void onRefresh() {
		requestSeq++;
		list.clear();
		adapter.notifyDataSetChanged();
		nextCursor = 0;
		initData();
	}

	@Override
	public void onLoadMore() {
		// Keeps list and nextCursor, so the response is appended as the next page.
		initData();
	}

	private void stopLoading() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Stamps the list header with the current time in a full Chinese-locale date format.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.MEDIUM, Locale.CHINA);
		String strDate = df.format(new Date());
		mListView.setRefreshTime(strDate);
	}

	/**
	 * Binds each entry of list to a row, reusing row views through a Holder stored in the view
	 * tag.
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the entity; getView reads list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final BangHuDongEntity data = (BangHuDongEntity) list.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(MoreHuDongActivity.this)
						.inflate(R.layout.bang_hudong_item_view, null);
				holder.face = (ImageView) convertView
						.findViewById(R.id.hudong_face);
				holder.ding = (ImageView) convertView
						.findViewById(R.id.hudong_ding);
				holder.time = (TextView) convertView
						.findViewById(R.id.hudong_time);
				holder.zan = (TextView) convertView
						.findViewById(R.id.hudong_zan);
				holder.title = (TextView) convertView
						.findViewById(R.id.hudong_title);
				holder.pinglun = (TextView) convertView
						.findViewById(R.id.hudong_pinglun);
				holder.shoucang = (Button) convertView
						.findViewById(R.id.shoucang);
				holder.jubao = (Button) convertView.findViewById(R.id.jubao);
				holder.jing = (Button) convertView.findViewById(R.id.hudong_jing);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			String face = data.getFace();// 头像
			// The default avatar is set first so a recycled row does not keep the previous row's
			// face while loading or when the entity has none.
			Bitmap defalutFace = BitmapFactory.decodeResource(getResources(),
					R.drawable.bb_mrtx);
			holder.face.setImageBitmap(defalutFace);
			if (!TextUtils.isEmpty(face)) {
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xxx(face), holder.face,
						new SimpleImageLoadingListener(){
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								// Only a non-null bitmap replaces the default avatar.
								if (loadedImage != null) {
									((ImageView) view).setImageBitmap(loadedImage);
								}
							};
						});
			}
			String timeStr = "";
			try {
				// createTime holds a JSON object whose "time" field is a long; on a parse error
				// the time text stays empty.
				JSONObject timejson = new JSONObject(data.getCreateTime());
				timeStr = Utils.getStandardDate(timejson.getLong("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.pinglun.setText(data.getReplyNum());
			holder.time.setText(timeStr);
			final String title = data.getTopic();
			holder.zan.setText(data.getHitNum());
			holder.title.setText(title);
			String isTop = data.getIsTop();
			String isEssence = data.getIsEssence();
			final String hudongId = data.getPublishId();
			final String tarGetUId = data.getUserId();
			final String tribeId = data.getTribeId();
			// "1" marks pinned and essence posts; any other value, null included, hides the badge.
			if ("1".equals(isTop)) {
				holder.ding.setVisibility(View.VISIBLE);
			} else {
				holder.ding.setVisibility(View.GONE);
			}
			if ("1".equals(isEssence)) {
				holder.jing.setVisibility(View.VISIBLE);
			} else {
				holder.jing.setVisibility(View.GONE);
			}
			// Listeners are set again on every bind, so a recycled row acts on its current
			// entity's ids.
			holder.shoucang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					shouCang(hudongId);
				}
			});
			holder.jubao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					juBao(hudongId, tribeId);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MoreHuDongActivity.this,
							BangHuDongDetailActivity.class);
					intent.putExtra("hudongId", hudongId);
					intent.putExtra("userId", userId);
					intent.putExtra("tarGetUid", tarGetUId);
					intent.putExtra("tribeId", tribeId);
					intent.putExtra("titleContent", title);
					intent.putExtra("typeId", "1");
					intent.putExtra("isHome", true);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private class Holder {
		ImageView face;
		ImageView ding;
		TextView time;
		TextView zan;
		TextView title;
		TextView pinglun;
		Button shoucang;
		Button jubao;
		Button jing;
	}

	/**
	 * Posts a collect request for the given post id with type "1"; code 202 shows success, and any
	 * other code shows the server message.
	 */
	private void shouCang(String id) {
		showProgress();
		HttpClientManager.postRequest(MoreHuDongActivity.this, "addMyCollect",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:
							MessageDialog.show(MoreHuDongActivity.this, "收藏成功");
							break;
						default:
							MessageDialog.show(MoreHuDongActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId, "type", "1", "objectId",
						id });
	}

	/**
	 * Builds a full-screen popup from the reply layout, with its image grid hidden, to collect
	 * report text. Save submits only non-empty text; the popup stays open until saveJuBao succeeds
	 * or cancel is pressed.
	 */
	private void juBao(final String id, final String tribeId) {

		View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout,
				null);
		final PopupWindow mPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// Resizes the popup when the soft keyboard opens.
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// PopupWindow needs a background drawable for outside touches to dismiss it; a fully
		// transparent one leaves the look unchanged.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置弹出窗体的背景
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);

		mPopupWindow.showAtLocation(getWindow().getDecorView(),
				Gravity.BOTTOM, 0, -30);

		// This local shadows the activity's search editText and refers to the popup's input.
		final EditText editText = (EditText) view
				.findViewById(R.id.huifu_content);

		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		final NoScrollGridView imagesList = (NoScrollGridView) view
				.findViewById(R.id.pic_layout);
		imagesList.setVisibility(View.GONE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String content = editText.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					saveJuBao(id, mPopupWindow, content, tribeId);
				} else {
					MessageDialog.show(MoreHuDongActivity.this, "请输入举报内容");
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Sends the report with object type "1"; only on 202 is the popup dismissed, so after a
	 * failure the typed text stays for another try.
	 */
	private void saveJuBao(String id, final PopupWindow mPopupWindow,
			String content, String tribeId) {
		showProgress();
		HttpClientManager.postRequest(MoreHuDongActivity.this,
				"addInformAgainst",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:
							mPopupWindow.dismiss();
							MessageDialog.show(MoreHuDongActivity.this,
									"举报成功");
							break;
						default:
							MessageDialog.show(MoreHuDongActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId, "objectType", "1",
						"objectId", id, "content", content, "triberId",
						tribeId

				});

	}

}
