/*
 * Shows a paged list of shops, each with its goods, loaded from the server, with keyword search, a
 * filter popup and XListView pull-to-refresh and load-more. onCreateView builds the views, wires
 * listeners and calls onRefresh. onRefresh resets the list and cursor, then calls loaddata.
 * loaddata picks an endpoint from condition, sends shopname, shopType, nextCursor and the
 * coordinates, then appends parsed ShopsEntity rows to shopslist for ShopsAdapter. These fields
 * are read when loaddata runs, so filters must be set before calling it. loadSerial, isRefreshed
 * and refreshPending keep overlapping first-page loads from mixing their results.
 */
package com.zalvavan.jiajiabang.shops;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.BangInfoActivity;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.entity.ShopsCategoryEntity;
import com.zalvavan.jiajiabang.entity.ShopsEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.TitleBarView;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that is also the XListView listener, so pull-down calls onRefresh and reaching the
 * end of the list calls onLoadMore.
 */
public class ShopHomeActivity extends BaseFragment implements
		XListView.IXListViewListener {

	private TitleBarView mTitleBarView;
	private View rootView;
	private TextView noDataView;
	private PopupWindow popupwindow;
	private NoScrollGridView shopcategory;
	private LayoutInflater inflater;
	/**
	 * Filled by loadshoptypedata with ShopsCategoryEntity objects that the category adapter casts
	 * back; the extra "all" cell at grid position 0 has no entry here.
	 */
	private List<Object> list = new ArrayList<Object>();//存放店家主题
	private ShopsCategoryAdapater shopscategoryadapter;// 店家类别适配器
	/**
	 * Backs ShopsAdapter; cleared for each first-page load and appended to by every successful
	 * response, so load-more pages pile up in order.
	 */
	List<ShopsEntity> shopslist = new ArrayList<ShopsEntity>();
	ShopsEntity shopsEntity;
	private String userId;//用户ID
	private String shopname;//查询的店家名
	private String shopType;//查询的店家类型
	private EditText searchButton;
	private XListView listView;
	private ImageView clearButton;
	/**
	 * Sort mode, 1 for near, 2 for recommended, any other value for the default list; the popup
	 * writes 0, 1 or 2.
	 */
	private int condition;//查询条件
	private ShopsAdapter shopsadapter;// 店家适配器
	/**
	 * Paging cursor sent with each request; 0 asks for the first page and each success replaces it
	 * with the server's value.
	 */
	private int nextCursor = 0;
	private ImageView imgSearch;
	/**
	 * Fallback coordinates, sent as mapY (latitude) and mapX (longitude) until onCreate copies the
	 * application's location.
	 */
	public String Latitude = "31.00";
	public String Longitude = "117.00";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter must exist before onCreateView attaches it to the list and before onRefresh
		// notifies it.
		shopsadapter = new ShopsAdapter();
		super.onCreate(savedInstanceState);
		CustomApplication customApplication = (CustomApplication) getActivity()
				.getApplication();
		UserEntity user = customApplication.user;
		// customApplication.user must be non-null here; an empty uid makes the left title button
		// route to the guest login instead of the personal page.
		userId = user.uid;
		// The application's coordinates replace the defaults only when its Longitude is set;
		// Latitude is copied alongside it.
		if (customApplication.Longitude != null) {
			Latitude = customApplication.Latitude;
			Longitude = customApplication.Longitude;
			SLog.i("经纬度===", Latitude + "," + Longitude);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.activity_shopshome, null);
		initView();
		initListener();
		// Starts the first-page load as soon as the view exists; isSearch is still false, so the
		// progress indicator is shown.
		onRefresh();
		return rootView;
	}

	private void initView() {
		clearButton = (ImageView) rootView.findViewById(R.id.clearButton);
		searchButton = (EditText) rootView.findViewById(R.id.searchButton);
		imgSearch = (ImageView) rootView.findViewById(R.id.img_search);
		noDataView = (TextView) rootView.findViewById(R.id.noDataView);
		mTitleBarView = (TitleBarView) rootView.findViewById(R.id.title_bar);
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
				View.VISIBLE);
		mTitleBarView.setTitleText("商家");
		mTitleBarView.setTitleTextColor(Color.parseColor("#FFFFFF"));
		mTitleBarView.setTitleBarBackground(R.color.topbar);
		mTitleBarView.setBtnLeft(R.drawable.selector_personcenter, 0);
		mTitleBarView.setBtnRight(R.drawable.actionbar_icon_screening_normal,
				0);
		listView = (XListView) rootView.findViewById(R.id.shops_list);
	}

	private void initListener() {
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty userId marks a guest, who is sent to ExitAppUtil.touristLogin instead
				// of the personal manager screen.
				if (!TextUtils.isEmpty(userId)) {
					//获取个人信息
					Intent intent = new Intent(getActivity(),
							PersonManagerActivity.class);
					startActivity(intent);
				} else {
					ExitAppUtil.touristLogin(getActivity());
				}
			}
		});
		//查询
		mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Categories are fetched again on every press, even one that closes the popup; the
				// response notifies shopscategoryadapter, which initmPopupWindowView assigns in
				// this same click on the first open.
				loadshoptypedata();
				// Acts as a toggle: a showing popup is dismissed, otherwise a new one is built and
				// shown 23 pixels below the button.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				} else {
					initmPopupWindowView();
					popupwindow.showAsDropDown(v, 0, 23);

				}

			}
		});
		listView.setAdapter(shopsadapter);
		listView.setXListViewListener(this);
		// Enables the footer, so scrolling to the end calls onLoadMore.
		listView.setPullLoadEnable(true);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the text fires afterTextChanged, which runs onSearch with an empty
				// keyword and reloads the unfiltered list.
				searchButton.setText("");
			}
		});

		// Enter counts only on key-up, so one press runs one search instead of one each for down
		// and up.
		searchButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// 触发查询
					onSearch();
					// 自动隐藏输入法键盘
					View view = getActivity().getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					handled = true;
				}
				return handled;
			}
		});
		// 关键字文字改变事件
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
				// Every edit searches; while an earlier first-page load is still pending,
				// onRefresh folds these edits into one follow-up refresh.
				onSearch();
			}
		});
	}

	/**
	 * True from the moment onRefresh starts a first-page load until the newest request finishes.
	 */
	private boolean isRefreshed = false;
	/**
	 * Records that onRefresh was called while a load was pending, so onFinish runs it once more.
	 */
	private boolean refreshPending = false;
	/**
	 * Numbers each loaddata call so callbacks can tell whether a newer request has started since
	 * theirs.
	 */
	private int loadSerial = 0;

	@Override
	public void onRefresh() {
		// The flag is cleared when the latest request finishes, so a pull-to-refresh or search
		// arriving while a first-page load is still pending is held and run once that load
		// finishes rather than stacking a second request onto the same list.
		if (!isRefreshed) {
			shopslist.clear();
			shopsadapter.notifyDataSetChanged();
			nextCursor = 0;
			// Keyword searches reload without the progress indicator; other refreshes show it.
			if (!isSearch) {
				showProgress();
			}
			loaddata();
			isRefreshed = true;
		} else {
			refreshPending = true;
		}
	}

	@Override
	public void onLoadMore() {
		// Keeps the current list and nextCursor, so the next page is appended; it still increments
		// loadSerial, so any earlier request in flight has its response ignored.
		loaddata();
	}

	public void loaddata() {
		String url;
		// Example: condition 1 posts to getNearTribeGoodsList, 2 to getRecommendTribeGoodsList, 0
		// or any other value to getTribeGoodsList.
		if (condition == 1) {
			url = "getNearTribeGoodsList";
		} else if (condition == 2) {
			url = "getRecommendTribeGoodsList";
		} else {
			url = "getTribeGoodsList";
		}
		// Example: a refresh takes serial 1, then a load-more takes serial 2; when serial 1's
		// success arrives loadSerial is 2, so it returns without touching shopslist.
		final int serial = ++loadSerial;
		// shopName and shoptype may be null or empty; shopType is null after a sort choice and
		// empty after "all", and the cursor is sent as text.
		HttpClientManager.postRequest(getActivity(), url,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						// Indicators are stopped before the staleness check, so even a discarded
						// response ends the spinner and the pull states.
						closeProgress();
						stopLoading();
						if (serial != loadSerial) {
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(arg0);
							JSONArray jsonArray = jsonObject.getJSONArray(
									"data");
							// optInt yields 0 when the key is absent, so the next load-more would
							// again request cursor 0.
							nextCursor = jsonObject.optInt("nextCursor");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject data = jsonArray.getJSONObject(i);
								String shopname = data.optString("shopName");
								String shopImages = data.optString(
										"shopImages");
								String shopId = data.optString("shopId");
								String distance = data.optString("distance");
								String star = data.optString("star");
								// A missing or non-array goodslist leaves the shop with an empty,
								// non-null goods list, which ShopsAdapter iterates without a null
								// check.
								JSONArray jsonArray2 = null;
								if (data.optJSONArray("goodslist") != null) {
									jsonArray2 = data
											.optJSONArray("goodslist");
								}
								List<GoodsEntity> goodslist = new ArrayList<GoodsEntity>();
								if (jsonArray2 != null) {
									for (int j = 0; j < jsonArray2
											.length(); j++) {
										JSONObject data2 = jsonArray2
												.getJSONObject(j);
										String goodsId = data2
												.optString("goodsId");
										String originalPrice = data2.optString(
												"originalPrice");
										String goodsPrice = data2
												.optString("goodsPrice");
										String goodsTitle = data2
												.optString("goodsTitle");
										String goodsName = data2
												.optString("goodsName");
										String imageUrl = data2.optString(
												"imageUrl");
										GoodsEntity goodsEntity = new GoodsEntity();
										goodsEntity.setGoodsId(goodsId);
										goodsEntity.setGoodsName(goodsName);
										goodsEntity.setGoodsPrice(goodsPrice);
										goodsEntity.setGoodsTitle(goodsTitle);
										goodsEntity.setImageUrl(imageUrl);
										goodsEntity.setOriginalPrice(
												originalPrice);
										goodslist.add(goodsEntity);
									}
								}
								ShopsEntity shopsEntity = new ShopsEntity();
								shopsEntity.goodslist = goodslist;
								shopsEntity.shopId = shopId;
								shopsEntity.shopName = shopname;
								shopsEntity.shopImages = shopImages;
								shopsEntity.distance = distance;
								shopsEntity.star = star;
								shopslist.add(shopsEntity);
							}
							// The empty view depends on the whole accumulated list, so a load-more
							// that adds nothing keeps it hidden.
							noDataView.setVisibility(shopslist.size() == 0 ? View.VISIBLE : View.GONE);
							shopsadapter.notifyDataSetChanged();
							isRefreshed = false;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						closeProgress();
						stopLoading();
					}

					@Override
					public void onFinish() {
						closeProgress();
						if (serial == loadSerial) {
							isRefreshed = false;
							if (refreshPending) {
								refreshPending = false;
								onRefresh();
							}
						}
					}
				}, "shopName", shopname, "shoptype", shopType, "nextCursor",
				nextCursor + "", "mapX", Longitude, "mapY", Latitude);

	}

	/**
	 * Ends both the refresh and load-more indicators whichever one started, then stamps the header
	 * with the current time in the full CHINA-locale date-time format.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}

	/**
	 * Builds a new full-screen, focusable popup on each call; each sort option sets condition,
	 * clears shopType and the list, resets the cursor, loads the first page and closes the popup,
	 * without passing through onRefresh.
	 */
	public void initmPopupWindowView() {
		View customView = inflater
				.inflate(R.layout.activity_shopspopwindow, null);
		popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		shopcategory = (NoScrollGridView) customView
				.findViewById(R.id.shopgategorylist);
		shopscategoryadapter = new ShopsCategoryAdapater();
		TextView zuijin = (TextView) customView.findViewById(R.id.zuijin);
		TextView normal = (TextView) customView.findViewById(R.id.normal);
		TextView tuijian = (TextView) customView.findViewById(R.id.tuijian);
		// Only the active sort option is recolored; the other two keep their layout color.
		if (condition == 1) {
			zuijin.setTextColor(getResources().getColor(R.color.shoptype));
		} else if (condition == 0) {
			normal.setTextColor(getResources().getColor(R.color.shoptype));
		} else if (condition == 2) {
			tuijian.setTextColor(getResources().getColor(R.color.shoptype));
		}
		zuijin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				condition = 1;
				nextCursor = 0;
				shopslist.clear();
				shopsadapter.notifyDataSetChanged();
				// Choosing a sort order also drops any category filter.
				shopType = null;
				showProgress();
				loaddata();
				popupwindow.dismiss();
			}
		});
		normal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				condition = 0;
				nextCursor = 0;
				shopType = null;
				shopslist.clear();
				shopsadapter.notifyDataSetChanged();
				showProgress();
				loaddata();
				popupwindow.dismiss();

			}
		});
		tuijian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				condition = 2;
				shopslist.clear();
				shopsadapter.notifyDataSetChanged();
				shopType = null;
				showProgress();
				nextCursor = 0;
				loaddata();
				popupwindow.dismiss();

			}
		});
		shopcategory.setAdapter(shopscategoryadapter);
		// Touches that reach the popup's root view dismiss it and drop the reference, so the next
		// right-button press builds a new popup; returning false leaves the event unconsumed.
		customView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}

				return false;
			}
		});
	}

	/**
	 * Every response clears list first; code 200 refills it from the parsed data, and any other
	 * code shows the server's message in a dialog.
	 */
	public void loadshoptypedata() {
		HttpClientManager.postRequest(getActivity(), "getTribeCategory",
				new HttpClientHandler(new ShopsCategoryEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						list.clear();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								list.addAll(data);
								shopscategoryadapter.notifyDataSetChanged();
							}
							break;

						default:
							MessageDialog
									.show(getActivity(),
											message.getResultMsg());
							break;
						}
					}
				}, new String[] {});
	}

	// " 触发查询动作"
	private void onSearch() {
		// "隐藏软键盘"
		// 根据输入的关键字查询数据
		Editable searchEditable = searchButton.getText();
		assert searchEditable != null;
		// Trimmed, so a keyword of only spaces counts as empty.
		shopname = searchEditable.toString().trim();
		if (!TextUtils.isEmpty(shopname)) {
			// The clear button replaces the search icon while a keyword is present.
			clearButton.setVisibility(View.VISIBLE);
			imgSearch.setVisibility(View.GONE);
			// Set before onRefresh so the keyword reload skips the progress indicator.
			isSearch = true;
			onRefresh();
		} else {
			imgSearch.setVisibility(View.VISIBLE);
			clearButton.setVisibility(View.GONE);
			// Reset to an empty string, not null, so the request carries an empty shopName.
			shopname = "";
			isSearch = false;
			onRefresh();
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * True while a non-empty keyword is active; onRefresh reads it to skip the progress indicator.
	 */
	private boolean isSearch = false;

	/**
	 * Fills the category grid: cell 0 is "all", and cell n shows list entry n-1.
	 */
	public class ShopsCategoryAdapater extends BaseAdapter {

		@Override
		public int getCount() {
			// Example: 3 categories give 4 cells, and cell 2 reads list.get(1).
			return list.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_shops_gategory_item, null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.tribeName = (TextView) convertView
						.findViewById(R.id.tribename);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == 0) {
				holder.tribeName.setText("全部");
				// A null or empty shopType both mean no category filter, so "all" is highlighted.
				if (TextUtils.isEmpty(shopType)) {
					holder.tribeName.setTextColor(getResources()
							.getColor(R.color.shoptype));
				}
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears the category while keeping the current sort condition, then loads
						// the first page.
						shopType = "";
						nextCursor = 0;
						shopslist.clear();
						shopsadapter.notifyDataSetChanged();
						showProgress();
						loaddata();
						popupwindow.dismiss();
					}
				});

			} else {
				final ShopsCategoryEntity dataMap = (ShopsCategoryEntity) list
						.get(position - 1);
				final String tribeid = dataMap.getTribeId();
				// Both branches set a color because rows are reused and may still carry the
				// previous highlight.
				if (TextUtils.equals(shopType, tribeid)) {
					holder.tribeName.setTextColor(getResources().getColor(
							R.color.shoptype));
				} else {
					holder.tribeName.setTextColor(getResources().getColor(
							R.color.b9b9b9));
				}
				String tribeName = dataMap.getTribeName();
				if (!TextUtils.isEmpty(tribeName)) {
					holder.tribeName.setText(tribeName);
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Filters by this category while keeping the current sort condition,
						// starting again from the first page.
						shopType = tribeid;
						nextCursor = 0;
						shopslist.clear();
						shopsadapter.notifyDataSetChanged();
						showProgress();
						loaddata();
						popupwindow.dismiss();
					}
				});

			}
			return convertView;

		}

		class ViewHolder {
			TextView tribeNum;
			TextView tribeName;
		}
	}

	/**
	 * One row per shop: a header with image, name, distance and rating, followed by goods views
	 * that are rebuilt on every bind.
	 */
	private class ShopsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shopslist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			final ShopsEntity shops = shopslist.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_shops_listhearitem, null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.shopimg = (ImageView) convertView
						.findViewById(R.id.shopimg);
				holder.shopname = (TextView) convertView
						.findViewById(R.id.shopname);
				holder.shopsll = (LinearLayout) convertView
						.findViewById(R.id.shopsll);
				holder.goodsll = (LinearLayout) convertView
						.findViewById(R.id.goodsll);
				holder.distance = (TextView) convertView
						.findViewById(R.id.distance);
				holder.ratingrar = (RatingBar) convertView
						.findViewById(R.id.shopratingBar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.normalbj1);
			// The placeholder is set first so a reused row does not show the previous shop's image
			// while ImageLoader loads the new one.
			holder.shopimg.setImageBitmap(defaultHeadBitmap);
			String faceUrl = shops.shopImages;
			if (!TextUtils.isEmpty(faceUrl)) {
				ImageLoader.getInstance()
						.displayImage(Constants.getGroupLogo(faceUrl),
								holder.shopimg);
			}
			String shopname = shops.shopName;
			if (!TextUtils.isEmpty(shopname)) {
				holder.shopname.setText(shopname);
			} else {
				holder.shopname.setText("");
			}
			if (!TextUtils.isEmpty(shops.distance)) {
				// The value is taken as metres and must parse as a number. Example: "850" gives
				// 0.85, Math.round(8.5) is 9, shown as "900.0m"; "2345" gives 2.345,
				// Math.round(23.45) is 23, shown as "2.3km".
				Double distance = (Double.valueOf(shops.distance)) / 1000;
				if (distance < 1) {
					holder.distance
							.setText(String
									.valueOf(Math.round(distance * 10)
											/ 10.0 * 1000)
									+ "m");
				} else {
					holder.distance
							.setText(String
									.valueOf(Math.round(distance * 10) / 10.0)
									+ "km");
				}
			} else {
				holder.distance.setText("");
			}
			String star = shops.star;
			if (!TextUtils.isEmpty(star)) {
				// A non-empty star must parse as a float; an empty one shows zero.
				holder.ratingrar.setRating(Float.parseFloat(star));
			} else {
				holder.ratingrar.setRating(0);
			}
			// The listener is set on each bind so it captures this row's shop, not the one the
			// reused view last showed.
			holder.shopsll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							BangInfoActivity.class);
					// BangInfoActivity reads the shop id under the key "tribeId", and "flagfrom"
					// marks that it was opened from the shop list.
					intent.putExtra("tribeId", shops.shopId);
					intent.putExtra("userId", userId);// 本人uid
					intent.putExtra("shopName", shops.shopName);
					intent.putExtra("flagfrom", "shop");
					startActivity(intent);
				}
			});
			if (holder.goodsll != null) {
				// Without clearing, a reused row would keep the previous shop's goods views and
				// add these after them.
				holder.goodsll.removeAllViews();
			}
			for (int i = 0; i < shops.goodslist.size(); i++) {
				View view = LinearLayout.inflate(getActivity(),
						R.layout.activity_shops_listchilditem, null);
				ImageView goodsimg = (ImageView) view
						.findViewById(R.id.goodsimg);
				TextView goodsname = (TextView) view
						.findViewById(R.id.goodsname);
				TextView goodstitle = (TextView) view
						.findViewById(R.id.goodstitle);
				TextView originalPrice = (TextView) view
						.findViewById(R.id.originalPrice);
				TextView goodsPrice = (TextView) view
						.findViewById(R.id.goodsPrice);
				Bitmap defaultHeadBitmap1 = BitmapFactory.decodeResource(
						getResources(), R.drawable.normalbj1);
				goodsimg.setImageBitmap(defaultHeadBitmap1);
				if (!TextUtils.isEmpty(shops.goodslist.get(i).getImageUrl())) {
					ImageLoader
							.getInstance()
							.displayImage(
									Constants.getGroupLogo(shops.goodslist
											.get(i).getImageUrl()), goodsimg);
				}
				if (!TextUtils.isEmpty(shops.goodslist.get(i).getGoodsName())) {
					goodsname.setText(shops.goodslist.get(i)
							.getGoodsName());
				}
				if (!TextUtils.isEmpty(shops.goodslist.get(i).getGoodsTitle())) {
					goodstitle.setText(shops.goodslist.get(i).getGoodsTitle());
				}
				if (!TextUtils.isEmpty(shops.goodslist.get(i)
						.getOriginalPrice())) {
					// The original price gets a "￥" prefix and is struck through; the current
					// price below gets only the prefix.
					originalPrice.setText("￥"
							+ shops.goodslist.get(i).getOriginalPrice());
					originalPrice.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG);
				}
				if (!TextUtils.isEmpty(shops.goodslist.get(i).getGoodsPrice())) {
					goodsPrice.setText("￥"
							+ shops.goodslist.get(i).getGoodsPrice());
				}
				// Captured as final for the click listener; passing it through putExtra requires
				// GoodsEntity to be Serializable or Parcelable.
				final GoodsEntity goodsentity = shops.goodslist
						.get(i);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ShopsDetailsActivity.class);
						intent.putExtra("shopname", shops.shopName);
						intent.putExtra("GoodsEntity", goodsentity);
						intent.putExtra("shopId", shops.shopId);
						getActivity().startActivity(intent);
					}
				});
				holder.goodsll.addView(view);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView shopimg;
			TextView shopname;
			TextView distance;
			LinearLayout shopsll;
			LinearLayout goodsll;
			RatingBar ratingrar;
		}
	}

}
