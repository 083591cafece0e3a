/*
 * Shows a pull-to-refresh list of activities fetched page by page through the getActivityListV6
 * request; each row shows price, time span, address, a status badge and a rounded image, and opens
 * a detail web page when tapped. Every load path (first display, a tab being checked, pull
 * refresh, load more) ends in loadDataV6, which posts userId and the cursor mid and appends the
 * results to list, the one store the adapter reads. A full reload clears list and sets mid to 0
 * before posting, while load more keeps both. requestSeq ties each response to the newest request,
 * so responses that arrive late are dropped.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.ActivityEntity;
import com.zalvavan.jiajiabang.messages.SQLHelper;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 嘚你玩页面
 */
public class DainiWActivity extends BaseFragment implements XListView.IXListViewListener {

	
	private XListView listView;
	private GoodaAdapter goodsAdapter;
	private LayoutInflater inflater;
	private View rootView;
	private LinearLayout tab;
	private LinearLayout tabBar;

	private RadioButton fullButton;
	private RadioButton isNewButton;// 最新
	private RadioButton discountButton;
	private RadioButton groupBuyButton;// 团购
	private RadioButton secondKillButton;// 秒杀

	private RadioButton fullButtonActivity;
	private RadioButton isNewButtonActivity;// 最新
	private RadioButton discountButtonActivity;
	private RadioButton groupBuyButtonActivity;// 团购
	private RadioButton secondKillButtonActivity;// 秒杀
	private SQLHelper sqlHelper;
	private String userId;
	/**
	 * Paging cursor sent as the "mid" parameter: 0 asks for the first page, and after each
	 * successful response it holds the server's next cursor for load more.
	 */
	private int mid = 0;
	/**
	 * Counts requests; each loadDataV6 call increments it, and a response is applied only if its
	 * captured number still equals this value.
	 */
	private int requestSeq = 0;
	/**
	 * Shared by every row's image load; it caches images in memory and on disc so recycled rows do
	 * not download them again.
	 */
	DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		goodsAdapter = new GoodaAdapter();
		sqlHelper = XHelperService.xHelper.getSqlHelper();
		CustomApplication customApplication = (CustomApplication) getActivity()
				.getApplication();
		if (customApplication.user != null) {
			userId = customApplication.user.uid;
		}
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// The inflater is kept in a field because the adapter inflates its row layout with it
		// later.
		rootView = inflater.inflate(R.layout.activity_bng_page, null);
		initView();
		initListener();
		return rootView;
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		listView = (XListView) rootView.findViewById(R.id.bng_list);

		fullButton = (RadioButton) rootView.findViewById(R.id.bng_full);
		isNewButton = (RadioButton) rootView.findViewById(R.id.bng_is_new);
		discountButton = (RadioButton) rootView.findViewById(R.id.bng_discount);
		groupBuyButton = (RadioButton) rootView.findViewById(R.id.bng_group_buy);// 团购
		secondKillButton = (RadioButton) rootView
				.findViewById(R.id.bng_second_kill);

		fullButtonActivity = (RadioButton) rootView
				.findViewById(R.id.bng_full_activity);
		isNewButtonActivity = (RadioButton) rootView
				.findViewById(R.id.bng_new_activity);
		discountButtonActivity = (RadioButton) rootView
				.findViewById(R.id.bng_discoun_activity);
		groupBuyButtonActivity = (RadioButton) rootView
				.findViewById(R.id.bng_group_buy_activity);
		secondKillButtonActivity = (RadioButton) rootView
				.findViewById(R.id.bng_second_kill_activity);

		tab = (LinearLayout) rootView.findViewById(R.id.bng_page_tab);
		tabBar = (LinearLayout) rootView.findViewById(R.id.bng_page_tab_bar);
		// Both tab rows start hidden, so the radio buttons are only reachable once these layouts
		// are shown.
		tab.setVisibility(View.GONE);
		tabBar.setVisibility(View.GONE);
		listView.setAdapter(goodsAdapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// The first page is requested as soon as the views exist; "-1" is the same argument the
		// full-list tab passes.
		loadTypeData("-1");
	}

	private void initListener() {
		// When a tab is checked, its listener clears every button in both rows, reloads the list
		// from the first page, and then checks both that tab and its twin in the second row.
		// Unchecking only fires the listener with false, which it ignores.
		fullButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							rsetButton();
							DainiWActivity.this.loadTypeData("-1");
							fullButton.setChecked(isChecked);
							fullButtonActivity.setChecked(isChecked);
						}
					}
				});
		isNewButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							rsetButton();
							DainiWActivity.this.loadTypeData("0");
							isNewButton.setChecked(isChecked);
							isNewButtonActivity.setChecked(isChecked);
						}
					}
				});
		discountButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							rsetButton();
							DainiWActivity.this.loadTypeData("1");
							discountButton.setChecked(isChecked);
							discountButtonActivity.setChecked(isChecked);
						}
					}
				});
		groupBuyButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							rsetButton();
							DainiWActivity.this.loadTypeData("2");
							groupBuyButton.setChecked(isChecked);
							groupBuyButtonActivity.setChecked(isChecked);
						}
					}
				});
		secondKillButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							rsetButton();
							loadTypeData("3");
							secondKillButton.setChecked(isChecked);
							secondKillButtonActivity.setChecked(isChecked);
						}
					}
				});

	}

	/**
	 * Unchecks all ten buttons so that at most the pair checked next stays selected.
	 */
	private void rsetButton() {
		fullButton.setChecked(false);
		isNewButton.setChecked(false);
		discountButton.setChecked(false);
		groupBuyButton.setChecked(false);
		secondKillButton.setChecked(false);

		fullButtonActivity.setChecked(false);
		isNewButtonActivity.setChecked(false);
		discountButtonActivity.setChecked(false);
		groupBuyButtonActivity.setChecked(false);
		secondKillButtonActivity.setChecked(false);
	}

	/**
	 * Holds ActivityEntity objects in display order; the adapter casts each item on read, so only
	 * entities from the request may be added.
	 */
	private List<Object> list = new ArrayList<Object>();

	/**
	 * 清空列表并重新加载数据（分类参数未使用）
	 * 
	 * @param typeId
	 */
	private void loadTypeData(String typeId) {
		list.clear();
		goodsAdapter.notifyDataSetChanged();
		mid = 0;
		loadDataV6();
	}

	/**
	 * 加载数据方法
	 * 
	 */
	private void loadDataV6() {
		// Captured per request. Example: a refresh starts request 3 and a load more starts request
		// 4 before 3 replies; when 3 arrives, 3 != 4, so its rows are not added.
		final int seq = ++requestSeq;
		showProgress();
		HttpClientManager.postRequest(getActivity(), "getActivityListV6",
				new HttpClientHandler(new ActivityEntity()) {

					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						// The refresh and load-more indicators and the progress dialog are closed
						// before the staleness check, so they close on every reply, including
						// dropped ones.
						stopLoading();
						closeProgress();
						if (seq != requestSeq) {
							return;
						}
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = (List<Object>) message.getData();
							if (data != null) {
								list.addAll(data);
								goodsAdapter.notifyDataSetChanged();
								// The cursor advances only on a 200 reply with non-null data; on
								// an error or null data it keeps its old value, so the next load
								// more asks for the same page again.
								mid = message.getNextCursor();
							}
							break;
						default:
							MessageDialog.show(DainiWActivity.this
									.getActivity(), message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId, "mid", mid + "" });
	}

	@Override
	public void onRefresh() {
		// Same reset as loadTypeData: an empty list and mid 0, so the reply replaces the rows
		// instead of appending to them.
		list.clear();
		goodsAdapter.notifyDataSetChanged();
		mid = 0;
		loadDataV6();
	}

	@Override
	public void onLoadMore() {
		// Keeps both list and mid, so the request carries the cursor from the last successful page
		// and the reply is appended.
		loadDataV6();
	}

	/**
	 * 停止刷新和加载
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The time shown under the list header is the moment the last reply arrived, formatted as
		// a full date-time in the China locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}

	/**
	 * Renders list through the view-holder pattern: a new row view is inflated only when there is
	 * no recycled one, and every visible field is rebound on each call.
	 */
	private class GoodaAdapter extends BaseAdapter {

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position rather than the entity; getView reads the entity directly from
		 * list.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Each row is bound from list at its position, so list and getCount must agree
			// whenever the view redraws.
			ActivityEntity dataMap = (ActivityEntity) list
					.get(position);
			if (convertView == null) {
				holder = new Holder();
				convertView = DainiWActivity.this.inflater.inflate(
						R.layout.activity_dainiw_item, null);
				holder.imageName = (ImageView) convertView
						.findViewById(R.id.dnw_image);
				holder.tip = (ImageView) convertView.findViewById(R.id.dnw_tip);
				holder.prices = (TextView) convertView
						.findViewById(R.id.dnw_prices);
				holder.title = (TextView) convertView.findViewById(R.id.dnw_name);
				holder.time = (TextView) convertView.findViewById(R.id.dnw_time);
				holder.address = (TextView) convertView
						.findViewById(R.id.dnw_address);
				holder.pricesText = (TextView) convertView
						.findViewById(R.id.dnw_prices_text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.prices.setText("￥" + dataMap.getMoney());
			holder.title.setText(dataMap.getTitle());
			holder.time.setText("活动时间：" + dataMap.getBeginTimeStr() + " - "
					+ dataMap.getEndTimeStr());
			holder.address.setText("活动地址：" + dataMap.getAddress());
			holder.pricesText.setText("签到可赚：" + dataMap.getMoney() + "帮币");
			final String actId = dataMap.getActId();
			// 活动状态 1：进行中， 2：未开始， 3：已结束
			Long bt = Long.valueOf(dataMap.getBeginTime());
			Long et = Long.valueOf(dataMap.getEndTime());
			Long nowTime = System.currentTimeMillis();
			// Status is derived from begin and end time against the current clock: later than the
			// end gives "3", earlier than the begin gives "2", otherwise "1". Example: begin 1000,
			// end 2000, now 1500 gives "1"; now 2500 gives "3".
			String status = "1";
			if (nowTime > et) {
				status = "3";
			} else if (nowTime < bt) {
				status = "2";
			}
			// The default badge is set first so a recycled row never keeps the previous row's
			// badge; status "2" keeps this default.
			holder.tip.setBackgroundResource(R.drawable.hdz_pic_t3);
			if ("1".equals(status)) {
				holder.tip.setBackgroundResource(R.drawable.hdz_pic_t);
			} else if ("3".equals(status)) {
				holder.tip.setBackgroundResource(R.drawable.hdz_pic_t2);
			}

			ImageLoader.getInstance().displayImage(dataMap.getImageName(),
					holder.imageName, options,
					new SimpleImageLoadingListener() {
						// This list belongs to the listener created for this getView call and
						// records which URIs it has already rounded.
						final List<String> displayedImages = Collections
								.synchronizedList(new LinkedList<String>());

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								boolean firstDisplay = !displayedImages
										.contains(imageUri);
								if (firstDisplay) {
									// The loaded bitmap is replaced with a rounded-corner copy
									// made by CuttingBitmap.fillet before it is shown.
									Bitmap bitmap = CuttingBitmap.fillet(
											DainiWActivity.this.getActivity(),
											547120, loadedImage, 9.0f);
									((ImageView) view).setImageBitmap(bitmap);
									displayedImages.add(imageUri);
								}
							}
						}
					});
			// actId is captured as final so the click opens this row's activity, even after the
			// view is recycled for another row.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(
							DainiWActivity.this.getActivity(),WebViewActivity.class);
					intent.putExtra("url",
							"http://203.0.113.10/ibsApp/page/activity/hdinfo.html?act_id="
									+ actId);
					intent.putExtra("title", "活动详情");
					DainiWActivity.this.getActivity().startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches one row's child views in the row's tag so findViewById runs only once per inflated
	 * row.
	 */
	private class Holder {
		ImageView imageName;
		ImageView tip;
		TextView prices;
		TextView title;
		TextView time;
		TextView address;
		TextView pricesText;
	}

}
