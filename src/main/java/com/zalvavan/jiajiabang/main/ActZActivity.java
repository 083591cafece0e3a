/*
 * Shows a paged list of activities fetched from the server; each row opens its detail screen, and
 * the title bar's right button opens a guide page. Pages are loaded by loadDataV6, which sends the
 * user id and the cursor mid, appends the returned entities to list and stores the next cursor
 * from the reply. A full reload (loadTypeData, onRefresh or a checked filter button) first clears
 * list and resets mid to 0, while onLoadMore reuses the stored cursor. GoodaAdapter reads list
 * directly, so each change to list is followed by notifyDataSetChanged.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.actz.ActzDetailActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.ActivityEntity;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.TitleBarView;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ActZActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener
{

	private TitleBarView mTitleBarView;
	private XListView listView;

	DisplayImageOptions options;

	private LayoutInflater inflater;
	private GoodaAdapter goodsAdapter;
	/**
	 * Two rows of five filter buttons that mirror each other. Listeners are attached only to this
	 * first row, and each one also checks its twin in the second (Activity-suffixed) row.
	 */
	private RadioButton fullButton;
	private RadioButton isNewButton;
	private RadioButton discountButton;
	private RadioButton groupBuyButton;
	private RadioButton secondKillButton;

	private RadioButton fullButtonActivity;
	private RadioButton isNewButtonActivity;
	private RadioButton discountButtonActivity;
	private RadioButton groupBuyButtonActivity;
	private RadioButton secondKillButtonActivity;

	private LinearLayout tab;
	private LinearLayout tabBar;

	/**
	 * Stays null when no user is logged in. It is then sent as is in the list request and replaced
	 * by an empty string in the guide link.
	 */
	private String userId;

	/**
	 * 分页条件
	 */
	private int mid = 0;

	/**
	 * Holds the entries of every loaded page in server order. getView casts each item to
	 * ActivityEntity.
	 */
	private List<Object> list = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bng_page);
		// The adapter must exist before initView, which attaches it to the list view and triggers
		// the first load.
		goodsAdapter = new GoodaAdapter();
		CustomApplication customApplication = (CustomApplication) getApplication();
		if (customApplication.user != null)
		{
			userId = customApplication.user.uid;
		}

		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

		inflater = LayoutInflater.from(this);
		initView();
		initListener();
	}

	private void initView()
	{
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);

		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
		mTitleBarView.setTitleText("活动赚");
		mTitleBarView.setTitleTextColor(Color.parseColor("#FFFFFF"));
		mTitleBarView.setTitleBarBackground(R.color.topbar);
		mTitleBarView.setBtnLeft(R.drawable.selector_back, 0);
		mTitleBarView.setBtnRightColor(R.string.zuice, Color.parseColor("#FFFFFF"));

		listView = (XListView) findViewById(R.id.bng_list);
		fullButton = (RadioButton) findViewById(R.id.bng_full);
		isNewButton = (RadioButton) findViewById(R.id.bng_is_new);
		discountButton = (RadioButton) findViewById(R.id.bng_discount);
		groupBuyButton = (RadioButton) findViewById(R.id.bng_group_buy);
		secondKillButton = (RadioButton) findViewById(R.id.bng_second_kill);

		fullButtonActivity = (RadioButton) findViewById(R.id.bng_full_activity);
		isNewButtonActivity = (RadioButton) findViewById(R.id.bng_new_activity);
		discountButtonActivity = (RadioButton) findViewById(R.id.bng_discoun_activity);
		groupBuyButtonActivity = (RadioButton) findViewById(R.id.bng_group_buy_activity);
		secondKillButtonActivity = (RadioButton) findViewById(R.id.bng_second_kill_activity);

		tab = (LinearLayout) findViewById(R.id.bng_page_tab);
		tabBar = (LinearLayout) findViewById(R.id.bng_page_tab_bar);
		tab.setVisibility(View.GONE);
		tabBar.setVisibility(View.GONE);
		// These buttons are checked before initListener attaches the checked listeners, so no
		// listener fires here. The initial load comes only from the loadTypeData call below.
		fullButton.setChecked(true);
		fullButtonActivity.setChecked(true);
		listView.setAdapter(goodsAdapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		loadTypeData("-1");
	}

	private void initListener()
	{

		mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ActZActivity.this, WebViewActivity.class);
				// A missing user id becomes an empty query value rather than the text null.
				intent.putExtra("url", "http://203.0.113.9/ibsApp/page/activity/hdz_gl.html?userId=" + (userId == null ? "" : userId));
				intent.putExtra("title", "活动赚攻略");
				startActivity(intent);
			}
		});

		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		fullButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unchecking also fires this listener, with isChecked false. That case is ignored,
				// which covers the calls made by rsetButton.
				if (isChecked)
				{
					// All ten buttons are cleared before the reload; then only this button and its
					// second-row twin are checked again.
					rsetButton();
					loadTypeData("-1");
					fullButton.setChecked(isChecked);
					fullButtonActivity.setChecked(isChecked);
				}
			}
		});

		// Same pattern as the first listener, with its own type value.
		isNewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					rsetButton();
					loadTypeData("0");
					isNewButton.setChecked(isChecked);
					isNewButtonActivity.setChecked(isChecked);
				}

			}
		});

		discountButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					rsetButton();
					loadTypeData("1");
					discountButton.setChecked(isChecked);
					discountButtonActivity.setChecked(isChecked);
				}
			}
		});

		groupBuyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					rsetButton();
					loadTypeData("2");
					groupBuyButton.setChecked(isChecked);
					groupBuyButtonActivity.setChecked(isChecked);
				}
			}
		});

		secondKillButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					rsetButton();
					loadTypeData("3");
					secondKillButton.setChecked(isChecked);
					secondKillButtonActivity.setChecked(isChecked);
				}
			}
		});

	}

	/**
	 * Unchecks every button in both rows. Each listener sees isChecked false and returns without
	 * loading.
	 */
	private void rsetButton()
	{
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
	 * Starts again from the first page. The list is emptied and redrawn at once so old rows vanish
	 * while the request is pending, and mid goes back to 0 so the server returns the first page.
	 */
	private void loadTypeData(String type)
	{
		list.clear();
		goodsAdapter.notifyDataSetChanged();
		mid = 0;
		loadDataV6();
	}

	private void loadDataV6()
	{
		showProgress();
		// The parameters are built when the request is posted. mid here is the cursor in effect at
		// that moment, not the one this reply will set.
		HttpClientManager.postRequest(this, "getActivityListV6", new HttpClientHandler(new ActivityEntity())
		{

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message)
			{

				// Runs for both result branches, so neither pull indicator keeps spinning once a
				// reply arrives.
				stopLoading();
				closeProgress();
				switch (message.getResultCode())
				{
					case 200:
						List<Object> entityList = message.getData();
						// A 200 reply with no data leaves list and mid unchanged, so the next
						// load-more asks for the same cursor again.
						if (entityList != null)
						{
							list.addAll(entityList);
							goodsAdapter.notifyDataSetChanged();
							// For example, after a reload mid is 0. If this reply carries cursor
							// 20, the next onLoadMore posts mid 20, and its rows are appended
							// after the first page.
							mid = message.getNextCursor();

						}
						break;

					default:
						MessageDialog.show(ActZActivity.this, message.getResultMsg());
						break;
				}

			}
		}, new String[]
		{
				"userId", userId, "mid", mid + ""
		});
	}

	@Override
	public void onRefresh()
	{

		list.clear();
		goodsAdapter.notifyDataSetChanged();
		mid = 0;
		loadDataV6();
	}

	@Override
	public void onLoadMore()
	{
		// Continues from the cursor stored by the last successful reply, without clearing list.
		loadDataV6();

	}

	/**
	 * Stops both indicators, whichever one triggered the load. The header is stamped with the
	 * current time, in full date and time style for the China locale.
	 */
	private void stopLoading()
	{
		listView.stopRefresh();
		listView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}

	/**
	 * Binds list entries to rows using a Holder stored as the row's tag, so recycled rows skip
	 * inflation and view lookups.
	 */
	private class GoodaAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ActivityEntity dataMap = (ActivityEntity) list.get(position);
			Holder holder;
			if (convertView == null)
			{
				holder = new Holder();
				convertView = inflater.inflate(R.layout.activity_dainiw_item, null);
				holder.imageName = (ImageView) convertView.findViewById(R.id.dnw_image);
				holder.tip = (ImageView) convertView.findViewById(R.id.dnw_tip);
				holder.prices = (TextView) convertView.findViewById(R.id.dnw_prices);
				holder.title = (TextView) convertView.findViewById(R.id.dnw_name);
				holder.time = (TextView) convertView.findViewById(R.id.dnw_time);
				holder.address = (TextView) convertView.findViewById(R.id.dnw_address);
				holder.pricesText = (TextView) convertView.findViewById(R.id.dnw_prices_text);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}

			// The money value appears twice: as a price with a currency sign and in the sign-in
			// reward text.
			holder.prices.setText("￥" + dataMap.getMoney());
			holder.title.setText(dataMap.getTitle());
			holder.time.setText("活动时间：" + dataMap.getBeginTimeStr() + " - " + dataMap.getEndTimeStr());
			holder.address.setText("活动地址：" + dataMap.getAddress());
			holder.pricesText.setText("签到可赚：" + dataMap.getMoney() + "帮币");

			final String actId = dataMap.getActId();
			String status = dataMap.getStauts();

			// The default badge is set before the status checks because recycled rows keep the
			// previous row's background. Status 1 picks one badge and statuses 2 to 4 another; any
			// other value, null included, keeps the default.
			holder.tip.setBackgroundResource(R.drawable.hdz_pic_t3);
			if ("1".equals(status))
			{
				holder.tip.setBackgroundResource(R.drawable.hdz_pic_t);
			}
			else if ("2".equals(status) || "3".equals(status) || "4".equals(status))
			{
				holder.tip.setBackgroundResource(R.drawable.hdz_pic_t2);
			}

			// When an image finishes loading, the listener shows the bitmap returned by
			// CuttingBitmap.fillet in its place. A null bitmap is ignored.
			ImageLoader.getInstance().displayImage(dataMap.getImageName(), holder.imageName, new SimpleImageLoadingListener()
			{
				// A new list is created for each row bind, so it tracks only URIs completed
				// through this one listener.
				final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if (loadedImage != null)
					{
						boolean firstDisplay = !displayedImages.contains(imageUri);
						if (firstDisplay)
						{
							Bitmap bitmap = CuttingBitmap.fillet(getApplicationContext(), 547120, loadedImage, 9.0F);
							((ImageView) view).setImageBitmap(bitmap);
							displayedImages.add(imageUri);
						}
					}
				}
			});

			// A fresh listener is set on each bind so that a recycled row opens the detail screen
			// for the entry it now shows, through the captured actId.
			convertView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(ActZActivity.this, ActzDetailActivity.class);
					intent.putExtra("activityId", actId);
					startActivity(intent);

				}
			});
			return convertView;
		}

	}

	/**
	 * Caches a row's child views. One instance is created per inflated row and kept as that row's
	 * tag.
	 */
	private class Holder
	{
		ImageView imageName;
		ImageView tip;
		TextView prices;
		TextView time;
		TextView title;
		TextView address;
		TextView pricesText;

	}

}
