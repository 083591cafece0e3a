/*
 * Shows the saved items of the application's current user in a pull-to-refresh list, one of three
 * kinds at a time, chosen from a popup, with a search box and a multi-select delete mode. All
 * three adapters read the same mycollectlist. loaddata fills it page by page from the
 * getMyCollectList request, using the type, the search text and nextCursor: onRefresh clears it
 * first and onLoadMore appends to it. The isRefreshed and refreshPending flags let only one
 * refresh run at a time and replay one more when it ends. A long press on any row turns on isAll,
 * which shows checkboxes whose state lives in selectid; the delete button removes those rows
 * locally and sends their collectIds to deleteMyCollect.
 */
package com.zalvavan.jiajiabang.myhome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.bang.BangHuDongDetailActivity;
import com.zalvavan.jiajiabang.bang.BangHuoDongDetailActivity;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.shops.ShopsDetailsActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class MyCollectActivity extends ActionBarFragmentActivity implements
		XListView.IXListViewListener, View.OnClickListener {
	private XListView listView;
	/**
	 * collectId values of the rows whose checkbox is ticked. Being a set, ticking the same row
	 * twice keeps one entry. It is cleared on every kind switch, cancel, long press and successful
	 * delete.
	 */
	private Set<String> selectid = new HashSet<String>();
	private TextView txtcount;
	/**
	 * Bar holding the count text and the cancel and delete buttons; it is shown only in selection
	 * mode.
	 */
	private RelativeLayout layout;
	private LayoutInflater inflater;
	private PopupWindow popupwindow;
	/**
	 * True while in selection mode; getView shows each row's checkbox only when it is set.
	 */
	private boolean isAll = false;
	/**
	 * Rows shared by all three adapters, where list positions are indexes into it. Each row is a
	 * map of the twelve string fields copied in loaddata.
	 */
	private ArrayList<HashMap<String, String>> mycollectlist = new ArrayList<HashMap<String, String>>();
	private MycollecthuodongAdapter mycollecthuodongadapter;
	private MycollecthudongAdapter mycollecthudongadapter;
	private MycollectgoodsAdapter mycollectgoodsadapter;
	/**
	 * Kind of saved item listed and sent as the type parameter: 1, 2 or 3, per the codes noted in
	 * initmPopupWindowView. It starts at 1, which is why initListener builds the 互动 adapter first.
	 */
	private int type = 1;
	private Button cancle;
	private Button delete;
	private String userId;
	/**
	 * Paging cursor sent with each request. onRefresh resets it to 0, and each successful load
	 * replaces it with the response's nextCursor, so onLoadMore asks for the page after the last
	 * one received.
	 */
	private int nextCursor = 0;
	private EditText searchButton;
	private ImageView clearButton;
	/**
	 * Trimmed search text sent as the title parameter; it is null until onSearch first runs.
	 */
	private String searchtitle;
	private ImageView imgSearch;
	/**
	 * True from the start of a refresh until its request finishes. While it is set, onRefresh only
	 * records refreshPending and onLoadMore does nothing.
	 */
	private boolean isRefreshed = false;
	/**
	 * Set when a refresh is asked for while another is running; loaddata then discards the running
	 * response's rows and onFinish starts the deferred refresh.
	 */
	private boolean refreshPending = false;
	/**
	 * True while the search box holds text; it stops onRefresh from showing the progress dialog
	 * while the user types.
	 */
	private boolean isSearch = false;
	private TextView noDataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollect, 4);
		inflater = getLayoutInflater();
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		// The application must already hold a user; its uid is sent with every list request and
		// passed on to the 互动 detail screen.
		userId = user.uid;
		// Order matters: views must be found before listeners are attached, and initListener must
		// create the type-1 adapter before onRefresh calls setadapter on it.
		initview();
		initListener();
		onRefresh();
	}

	/**
	 * 初始化
	 */
	public void initview() {
		clearButton = (ImageView) findViewById(R.id.clearButton);
		searchButton = (EditText) findViewById(R.id.searchButton);
		imgSearch = (ImageView) findViewById(R.id.img_search);
		noDataView = (TextView) findViewById(R.id.noDataView);
		title.setText("我的收藏");
		action.setVisibility(View.VISIBLE);
		action.setText("分类");
		listView = (XListView) findViewById(R.id.mycollect_list);
		layout = (RelativeLayout) findViewById(R.id.relative);
		txtcount = (TextView) findViewById(R.id.txtcount);
		cancle = (Button) findViewById(R.id.cancle);
		delete = (Button) findViewById(R.id.delete);
	}

	/**
	 * 绑定事件
	 */
	public void initListener() {
		mycollecthudongadapter = new MycollecthudongAdapter(
				MyCollectActivity.this, txtcount);
		listView.setAdapter(mycollecthudongadapter);
		listView.setXListViewListener(this);
		// Pull-up paging is on, so scrolling to the end of the list calls onLoadMore.
		listView.setPullLoadEnable(true);
		action.setOnClickListener(this);
		cancle.setOnClickListener(this);
		delete.setOnClickListener(this);

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Emptying the text fires afterTextChanged, which runs onSearch's empty branch:
				// the icons are reset, the full list is reloaded and the keyboard is hidden.
				searchButton.setText("");
			}
		});

		searchButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter starts a search, so one press searches once, and the
				// event is then consumed.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// If the refresh started by the last edit is still running, this call only
					// sets refreshPending.
					onSearch();
					View view = getCurrentFocus();
					if (view != null) {
						InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(
								view.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					return true;
				}
				return false;
			}
		});

		searchButton.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				// Every edit starts a search. Because of the isRefreshed gate, edits made while a
				// request is pending are searched once it finishes.
				onSearch();
			}
		});
	}

	/**
	 * 弹出框视图与事件
	 */
	public void initmPopupWindowView() {
		View customView = inflater.inflate(R.layout.activity_mycollectpopwindow, null);
		// A new popup is built each time it opens, at full width and height and focusable, so the
		// highlight below always reflects the current type.
		popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);
		TextView myhudong = (TextView) customView.findViewById(R.id.myhudong);
		TextView mygoods = (TextView) customView.findViewById(R.id.mygoods);
		TextView myhuodong = (TextView) customView.findViewById(R.id.myhuodong);
		/**
		 * 1：互动 2：活动 3：商品
		 */
		if (type == 1) {
			myhudong.setTextColor(getResources().getColor(R.color.shoptype));
		} else if (type == 2) {
			myhuodong.setTextColor(getResources().getColor(R.color.shoptype));
		} else if (type == 3) {
			mygoods.setTextColor(getResources().getColor(R.color.shoptype));
		}
		// The three option handlers differ only in type code and adapter. Each leaves selection
		// mode, installs a fresh adapter over the shared list and refreshes before dismissing.
		myhudong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = 1;
				selectid.clear();
				isAll = false;
				layout.setVisibility(View.GONE);
				mycollecthudongadapter = new MycollecthudongAdapter(
						MyCollectActivity.this, txtcount);
				listView.setAdapter(mycollecthudongadapter);
				onRefresh();
				popupwindow.dismiss();
			}
		});

		myhuodong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = 2;
				selectid.clear();
				isAll = false;
				layout.setVisibility(View.GONE);
				mycollecthuodongadapter = new MycollecthuodongAdapter(
						MyCollectActivity.this, txtcount);
				listView.setAdapter(mycollecthuodongadapter);
				onRefresh();
				popupwindow.dismiss();
			}
		});

		mygoods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = 3;
				selectid.clear();
				isAll = false;
				layout.setVisibility(View.GONE);
				mycollectgoodsadapter = new MycollectgoodsAdapter(
						MyCollectActivity.this, txtcount);
				listView.setAdapter(mycollectgoodsadapter);
				onRefresh();
				popupwindow.dismiss();
			}
		});

		// A touch handled by the root view dismisses the popup and drops it, so the next 分类 tap
		// builds a new one. Returning false lets the event continue.
		customView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if ((popupwindow != null) && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});
	}

	/**
	 * 下载
	 */
	public void loaddata() {
		// The parameters after the handler are name/value pairs: title, type, nextCursor and
		// userId. With nextCursor 0 the first page is asked for.
		HttpClientManager.postRequest(this, "getMyCollectList",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						closeProgress();
						stopLoading();
						try {
							JSONObject jsonObject = new JSONObject(response);
							String code = jsonObject.getString("code");
							// Results are dropped when a refresh is pending, because onFinish will
							// clear and reload the list anyway; appending them would mix rows from
							// two queries.
							if (code.equals("200") && !refreshPending) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								// optInt gives 0 when the field is missing, which sends the next
								// load back to the first page.
								nextCursor = jsonObject.optInt("nextCursor");
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject data = jsonArray
											.getJSONObject(i);
									// optString returns an empty string for a missing field, so
									// every map holds all twelve keys.
									String objectType = data
											.optString("objectType");
									String collectId = data
											.optString("collectId");
									String context = data.optString("context");
									String imageUrl = data
											.optString("imageUrl");
									String shopImageUrl = data
											.optString("shopImageUrl");
									String objectId = data
											.optString("objectId");
									String createTime = data
											.optString("createTime");
									String price = data.optString("price");
									String shopname = data.optString("shopname");
									String triberId = data.optString("triberId");
									String goodsName = data
											.optString("goodsName");
									String oriPrice = data
											.optString("oriPrice");

									map.put("objectType", objectType);
									map.put("collectId", collectId);
									map.put("context", context);
									map.put("imageUrl", imageUrl);
									map.put("shopImageUrl", shopImageUrl);
									map.put("objectId", objectId);
									map.put("createTime", createTime);
									map.put("price", price);
									map.put("shopname", shopname);
									map.put("triberId", triberId);
									map.put("goodsName", goodsName);
									map.put("oriPrice", oriPrice);
									// Appended, not replaced: onRefresh empties the list before
									// the first page, and onLoadMore relies on later pages being
									// added after it.
									mycollectlist.add(map);
								}

								// The empty view depends on the whole list, so an empty later page
								// after rows already loaded keeps it hidden.
								if (mycollectlist.size() == 0) {
									noDataView.setVisibility(View.VISIBLE);
								} else {
									noDataView.setVisibility(View.GONE);
								}
								/**
								 * 通知adapter更新
								 */
								if (type == 1) {
									mycollecthudongadapter
											.notifyDataSetChanged();
								} else if (type == 2) {
									mycollecthuodongadapter
											.notifyDataSetChanged();
								} else if (type == 3) {
									mycollectgoodsadapter
											.notifyDataSetChanged();
								}

								isRefreshed = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(Throwable error) {
						// A failed request only closes the dialog here; onFinish still stops the
						// list's loading indicators and runs any pending refresh.
						closeProgress();
						
					}
					
					@Override
					public void onFinish() {
						closeProgress();
						stopLoading();
						isRefreshed = false;
						// A refresh asked for while this request ran is replayed now with the
						// current type and search text. isRefreshed is cleared first so that
						// onRefresh starts it instead of deferring it again.
						if (refreshPending) {
							refreshPending = false;
							onRefresh();
						}
					}
				}, "title",searchtitle, "type",
				String.valueOf(type), "nextCursor", nextCursor + "", "userId",
				userId);
	}

	/**
	 * 下拉停止刷新
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The last refresh time shown under the list is the current date and time in the full
		// Chinese format.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String date = df.format(new Date());
		listView.setRefreshTime(date);
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Only one refresh can be pending at a time. The flag is set here and cleared when the
		// request in loaddata finishes, so calls in between (for example from each keystroke in
		// the search box) are remembered and run once then.
		if (!isRefreshed) {
			// Clearing and notifying first empties the visible list at once, before the new page
			// arrives.
			mycollectlist.clear();
			setadapter();
			nextCursor = 0;
			if(!isSearch){
				showProgress();
			}
			loaddata();
			isRefreshed = true;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * 上拉加载数据
	 */
	@Override
	public void onLoadMore() {
		// Unlike onRefresh, the list is not cleared, so the current nextCursor is sent and the
		// results are appended. Nothing is loaded while a refresh is pending.
		if (isRefreshed) {
			listView.stopLoadMore();
			return;
		}
		loaddata();
	}

	/**
	 * 分类、取消与删除按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 弹窗
		case R.id.action:
			// The 分类 button toggles: a second tap while the popup shows closes it instead of
			// building another.
			if ((popupwindow != null) && popupwindow.isShowing()) {
				popupwindow.dismiss();
			} else {
				initmPopupWindowView();
				popupwindow.showAsDropDown(v, 0, 30);
			}
			break;

		case R.id.cancle:
			isAll = false;
			selectid.clear();
			layout.setVisibility(View.INVISIBLE);
			action.setText("分类");
			setadapter();
			break;
		case R.id.delete:
			if (selectid.isEmpty()) {
				MessageDialog.show(this, "请选择要删除的收藏");
			} else {
				// Each id is followed by a comma, newest first: if the set yields A then B, the
				// string becomes "B,A,", trailing comma included.
				String collectIdlist = "";
				Iterator<String> iterator = selectid.iterator();
				while (iterator.hasNext()) {
					String seleId = iterator.next();
					// Rows are dropped from the local list before the server replies. The list is
					// redrawn at once and reloaded from the server when the reply is not "203".
					for (int j = 0; j < mycollectlist.size(); j++) {
						if (seleId.equals(mycollectlist.get(j).get("collectId"))) {
							mycollectlist.remove(j);
						}
					}
					collectIdlist = seleId + "," + collectIdlist;
				}
				// Redraws the current adapter without the removed rows before the request goes
				// out.
				setadapter();
				delete(collectIdlist);
			}
			break;
		}
	}

	/**
	 * 删除收藏
	 */
	public void delete(String collectIdlist) {
		HttpClientManager.postRequest(MyCollectActivity.this,
				"deleteMyCollect", new AsyncHttpResponseHandler() {
					// Only a "203" code redraws the adapter and leaves selection mode. Any other
					// reply reloads the list from the server.
					@Override
					public void onSuccess(String response) {
						closeProgress();
						stopLoading();
						try {
							JSONObject jsonObject = new JSONObject(response);
							// This request counts "203" as a successful delete and leaves
							// selection mode. Any other code shows the server's error text, keeps
							// the selection and reloads the list.
							if (jsonObject.getString("code").equals("203")) {
								// A duration of 1 is Toast.LENGTH_LONG.
								Toast.makeText(MyCollectActivity.this,
										jsonObject.getString("error"), 1)
										.show();
								isAll = false;
								selectid.clear();
								layout.setVisibility(View.INVISIBLE);
								action.setText("分类");
								// Redraws the rows with their checkboxes hidden, now that isAll is
								// false.
								setadapter();
							} else {
								Toast.makeText(MyCollectActivity.this,
										jsonObject.getString("error"), 1)
										.show();
								onRefresh();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(Throwable error) {
						// A failed request reloads the list, so locally removed rows return if the
						// server still lists them.
						closeProgress();
						onRefresh();
					}
					
					@Override
					public void onFinish() {
						closeProgress();
					}
				}, "collectId", collectIdlist);
	}

	/**
	 * 通知当前类型的adapter刷新
	 */
	public void setadapter() {
		// Only the adapter for the current type is notified. The others may not exist yet, since
		// each is created only when its type is chosen.
		if (type == 1) {
			mycollecthudongadapter.notifyDataSetChanged();
		} else if (type == 2) {
			mycollecthuodongadapter.notifyDataSetChanged();
		} else if (type == 3) {
			mycollectgoodsadapter.notifyDataSetChanged();
		}
	}

	/**
	 * 我的互动收藏数据适配
	 */
	private class MycollecthudongAdapter extends BaseAdapter {

		/**
		 * Kept only so the long-press handler can build a replacement adapter with the same
		 * arguments.
		 */
		private Context context;
		private TextView txtcount;

		public MycollecthudongAdapter(Context context, TextView txtcount) {
			this.context = context;
			this.txtcount = txtcount;
		}

		@Override
		public int getCount() {
			// Reads the activity's shared list directly, so any change to mycollectlist shows
			// after a notify.
			return mycollectlist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map; callers look rows up in
			// mycollectlist.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled; the holder avoids repeating findViewById on a reused view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mycollect_hudongitem,
						null);
				holder = new ViewHolder();
				holder.imageUrl = (ImageView) convertView
						.findViewById(R.id.hudongimg);

				holder.itemcontext = (TextView) convertView
						.findViewById(R.id.hudongtv);
				holder.ceb = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String faceUrl = mycollectlist.get(position).get("imageUrl");
			String itemcontext = mycollectlist.get(position).get("context");

			if (!TextUtils.isEmpty(faceUrl))
				ImageLoader.getInstance().displayImage(
						Constants.getOriginalImage(faceUrl), holder.imageUrl);
			if (!TextUtils.isEmpty(itemcontext))
				holder.itemcontext.setText(itemcontext);
			// Hidden first so that a recycled row does not keep its checkbox once isAll is off.
			holder.ceb.setVisibility(View.GONE);

			final String collectId = mycollectlist.get(position).get(
					"collectId");
			// The new listener is attached before setChecked, so the change below runs against
			// this row's collectId, not the id of the row the view showed before. Because the
			// checked value matches set membership, the set stays the same and only the count text
			// is rewritten.
			holder.ceb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								selectid.add(collectId);
							} else {
								selectid.remove(collectId);
							}
							txtcount.setText("共选择了" + selectid.size() + "项");
						}
					});
			if (selectid.contains(collectId)) {
				holder.ceb.setChecked(true);
			} else {
				holder.ceb.setChecked(false);
			}
			if (isAll)
				holder.ceb.setVisibility(View.VISIBLE);
			final String hudongId = mycollectlist.get(position).get("objectId");
			final String tribeId = mycollectlist.get(position).get("triberId");
			final String title = mycollectlist.get(position).get("context");
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the 互动 detail screen with the row's objectId as hudongId, its triberId
					// as tribeId, its text as the title and typeId "1".
					Intent intent = new Intent(MyCollectActivity.this,
							BangHuDongDetailActivity.class);
					intent.putExtra("hudongId", hudongId);
					intent.putExtra("userId", userId);
					intent.putExtra("tribeId", tribeId);
					intent.putExtra("titleContent", title);
					intent.putExtra("typeId", "1");
					startActivity(intent);
				}
			});

			convertView.setOnLongClickListener(new Onlongclick());
			return convertView;
		}

		class Onlongclick implements View.OnLongClickListener {
			@Override
			public boolean onLongClick(View v) {
				// Enters selection mode with nothing selected. Setting a new adapter, not just
				// notifying, makes the list rebuild its rows, so every visible row shows its
				// checkbox.
				selectid.clear();
				layout.setVisibility(View.VISIBLE);
				isAll = true;
				txtcount.setText("共选择了" + selectid.size() + "项");
				mycollecthudongadapter = new MycollecthudongAdapter(context,
						txtcount);
				listView.setAdapter(mycollecthudongadapter);
				mycollecthudongadapter.notifyDataSetChanged();
				return true;
			}
		}

		class ViewHolder {
			ImageView imageUrl;
			TextView itemcontext;
			CheckBox ceb;
		}
	}

	/**
	 * 我的活动收藏数据适配
	 */
	private class MycollecthuodongAdapter extends BaseAdapter {

		private Context context;
		private TextView txtcount;

		public MycollecthuodongAdapter(Context context, TextView txtcount) {
			this.context = context;
			this.txtcount = txtcount;
		}

		@Override
		public int getCount() {
			return mycollectlist.size();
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
				convertView = inflater.inflate(R.layout.mycollect_huodongitem,
						null);
				holder = new ViewHolder();
				holder.imageUrl = (ImageView) convertView
						.findViewById(R.id.huodongimg);

				holder.itemcontext = (TextView) convertView
						.findViewById(R.id.huodongtv);
				holder.ceb = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String faceUrl = mycollectlist.get(position).get("imageUrl");
			String itemcontext = mycollectlist.get(position).get("context");

			// Activity images go through getGroupLogo, not the getOriginalImage path used for 互动
			// rows.
			if (!TextUtils.isEmpty(faceUrl))
				ImageLoader.getInstance().displayImage(
						Constants.getGroupLogo(faceUrl), holder.imageUrl);
			if (!TextUtils.isEmpty(itemcontext))
				holder.itemcontext.setText(itemcontext);
			final String activityId = mycollectlist.get(position).get(
					"objectId");
			holder.ceb.setVisibility(View.GONE);

			final String collectId = mycollectlist.get(position).get(
					"collectId");
			holder.ceb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								selectid.add(collectId);
							} else {
								selectid.remove(collectId);

							}
							txtcount.setText("共选择了" + selectid.size() + "项");
						}
					});
			if (selectid.contains(collectId)) {
				holder.ceb.setChecked(true);
			} else {
				holder.ceb.setChecked(false);
			}
			if (isAll)
				holder.ceb.setVisibility(View.VISIBLE);
			final String triberId = mycollectlist.get(position).get("triberId");
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the activity detail screen with the row's objectId as activityId and
					// its triberId as tribeId.
					Intent intent = new Intent(MyCollectActivity.this,
							BangHuoDongDetailActivity.class);
					intent.putExtra("activityId", activityId);
					intent.putExtra("tribeId", triberId);
					startActivity(intent);
				}
			});

			convertView.setOnLongClickListener(new Onlongclick());
			return convertView;
		}

		class Onlongclick implements View.OnLongClickListener {
			@Override
			public boolean onLongClick(View v) {
				// Same selection-mode switch as the 互动 adapter's long press, rebuilding this
				// adapter instead.
				selectid.clear();
				layout.setVisibility(View.VISIBLE);
				isAll = true;
				txtcount.setText("共选择了" + selectid.size() + "项");
				mycollecthuodongadapter = new MycollecthuodongAdapter(context,
						txtcount);
				listView.setAdapter(mycollecthuodongadapter);
				mycollecthuodongadapter.notifyDataSetChanged();
				return true;
			}
		}

		class ViewHolder {
			ImageView imageUrl;
			TextView itemcontext;
			CheckBox ceb;
		}
	}

	/**
	 * 我的商品收藏数据适配
	 */
	private class MycollectgoodsAdapter extends BaseAdapter {

		private Context context;
		private TextView txtcount;

		public MycollectgoodsAdapter(Context context, TextView txtcount) {
			this.context = context;
			this.txtcount = txtcount;
		}

		@Override
		public int getCount() {
			return mycollectlist.size();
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
				convertView = inflater.inflate(R.layout.mycollect_goodsitem,
						null);
				holder = new ViewHolder();
				holder.imageUrl = (ImageView) convertView
						.findViewById(R.id.goodsimg);
				holder.shopImageUrl = (ImageView) convertView
						.findViewById(R.id.shopimg);
				holder.shopname = (TextView) convertView
						.findViewById(R.id.shopname);
				holder.itemcontext = (TextView) convertView
						.findViewById(R.id.goodstitle);
				holder.price = (TextView) convertView
						.findViewById(R.id.goodsprice);

				holder.ceb = (CheckBox) convertView.findViewById(R.id.check);
				holder.goodsName = (TextView) convertView
						.findViewById(R.id.goodsname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Final because the click listener below captures it.
			final String shopname = mycollectlist.get(position).get("shopname");
			String goodsName = mycollectlist.get(position).get("goodsName");
			String price = mycollectlist.get(position).get("price");
			String shopImageUrl = mycollectlist.get(position).get(
					"shopImageUrl");
			String faceUrl = mycollectlist.get(position).get("imageUrl");
			String itemcontext = mycollectlist.get(position).get("context");
			String oriPrice = mycollectlist.get(position).get("oriPrice");
			if (!TextUtils.isEmpty(faceUrl))
				ImageLoader.getInstance().displayImage(
						Constants.getGroupLogo(faceUrl), holder.imageUrl);
			if (!TextUtils.isEmpty(shopImageUrl))
				ImageLoader.getInstance().displayImage(
						Constants.getGroupLogo(shopImageUrl),
						holder.shopImageUrl);
			if (!TextUtils.isEmpty(itemcontext))
				holder.itemcontext.setText(itemcontext);
			if (!TextUtils.isEmpty(shopname))
				holder.shopname.setText(shopname);
			// The price is shown with a ￥ prefix, and only when present.
			if (!TextUtils.isEmpty(price))
				holder.price.setText("￥" + price);
			holder.ceb.setVisibility(View.GONE);

			final String collectId = mycollectlist.get(position).get(
					"collectId");
			holder.ceb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								selectid.add(collectId);
							} else {
								selectid.remove(collectId);
							}
							txtcount.setText("共选择了" + selectid.size() + "项");
						}
					});

			if (selectid.contains(collectId)) {
				holder.ceb.setChecked(true);
			} else {
				holder.ceb.setChecked(false);
			}
			if (isAll)
				holder.ceb.setVisibility(View.VISIBLE);
			// Set without an empty check, so an empty name also clears text left from a recycled
			// row.
			holder.goodsName.setText(goodsName);

			// 商品详情
			final GoodsEntity goodsentity = new GoodsEntity();
			goodsentity.setGoodsId(mycollectlist.get(position).get("objectId"));
			goodsentity.setGoodsPrice(price);
			goodsentity.setGoodsTitle(itemcontext);
			goodsentity.setImageUrl(faceUrl);
			goodsentity.setGoodsName(goodsName);
			goodsentity.setOriginalPrice(oriPrice);
			final String triberId = mycollectlist.get(position).get("triberId");
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyCollectActivity.this,
							ShopsDetailsActivity.class);
					intent.putExtra("shopname", shopname);
					intent.putExtra("GoodsEntity", goodsentity);
					// The row's triberId is sent to the detail screen as the shop id.
					intent.putExtra("shopId", triberId);
					startActivity(intent);
				}
			});

			convertView.setOnLongClickListener(new Onlongclick());
			return convertView;
		}

		class Onlongclick implements View.OnLongClickListener {
			@Override
			public boolean onLongClick(View v) {
				// Same selection-mode switch as the other adapters' long press, rebuilding the
				// goods adapter.
				isAll = true;
				selectid.clear();
				layout.setVisibility(View.VISIBLE);
				txtcount.setText("共选择了" + selectid.size() + "项");
				for (int i = 0; i < mycollectlist.size(); i++) {
				}

				mycollectgoodsadapter = new MycollectgoodsAdapter(context,
						txtcount);
				listView.setAdapter(mycollectgoodsadapter);
				mycollectgoodsadapter.notifyDataSetChanged();
				return true;
			}
		}

		class ViewHolder {
			ImageView imageUrl;
			ImageView shopImageUrl;
			TextView shopname;
			TextView itemcontext;
			TextView goodsName;
			TextView price;
			CheckBox ceb;
		}
	}
	/**
	 * Runs on every edit and on Enter. A non-empty trimmed query turns on search mode and reloads
	 * from the first page, using the query as the title. An empty one resets the icons, sends an
	 * empty title, reloads and hides the keyboard. For example, typing "ab" runs two searches; if
	 * the first is still loading, the second only sets refreshPending and runs with "ab" when the
	 * first ends.
	 */
	private void onSearch() {
		Editable text = searchButton.getText();
		assert text != null;
		searchtitle = text.toString().trim();
		if(!TextUtils.isEmpty(searchtitle)){
			clearButton.setVisibility(View.VISIBLE);
			imgSearch.setVisibility(View.GONE);
			isSearch = true;
			onRefresh();
		}else{
			imgSearch.setVisibility(View.VISIBLE);
			clearButton.setVisibility(View.GONE);
			searchtitle = "";
			isSearch = false;
			onRefresh();
			View view = getCurrentFocus();
			if(view!=null){
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
