/*
 * Shows a paged list of recommended projects fetched with the "getRecommendListV6" request, each
 * row showing an image, name, address and commission, with taps opening web pages. onCreate sets
 * up the title bar and list, starts the first fetch and attaches the adapter. The response
 * callback appends results to the shared list, which the adapter reads directly, and updates
 * pageindex from the server's next cursor. Pull-to-refresh clears the list and resets the cursor
 * before fetching, while load-more fetches with the current cursor.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.TuiJZEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TuiJZActivity extends ActionBarFragmentActivity implements
		XListView.IXListViewListener {
	private XListView customListView;
	private FenXZAdapter adapter;
	private List<Object> list = new ArrayList<Object>();
	/**
	 * Cursor sent as "mid": 0 requests the first page, and after each successful response it holds
	 * the server's next cursor, so onLoadMore continues from there.
	 */
	private int pageindex = 0;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_xq, 0);
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		uid = user.uid;
		initTitleView();
		findview();
		initData();
		adapter = new FenXZAdapter();
		customListView.setAdapter(adapter);
		customListView.setXListViewListener(this);
		customListView.setPullLoadEnable(true);
	}

	private void initData() {
		showProgress("载入中");
		// pageindex is read when the parameter array is built, so the request carries the cursor
		// stored by the previous response.
		HttpClientManager.postRequest(this, "getRecommendListV6",
				new HttpClientHandler(new TuiJZEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							// On 200 with data, rows are appended rather than replaced; null data
							// leaves both the list and the cursor unchanged. Any other result code
							// shows the server message in a dialog instead.
							if (data != null) {
								list.addAll(data);
								adapter.notifyDataSetChanged();
								pageindex = message.getNextCursor();
							}
							break;
						default:
							MessageDialog.show(TuiJZActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "mid", pageindex + "" });
	}

	private void findview() {
		customListView = (XListView) findViewById(R.id.xqroom_list);
	}

	private void initTitleView() {
		title.setText("推荐赚");
		action.setVisibility(View.VISIBLE);
		action.setText("规则");
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TuiJZActivity.this,
						WebViewActivity.class);
				intent.putExtra("url",
						"http://203.0.113.9/ibsApp/page/tjz/tjz.html?userId=" + uid);
				intent.putExtra("title", "推荐赚攻略");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Clearing and notifying first empties the visible list at once, and resetting pageindex
		// to 0 makes initData ask for the first page again.
		list.clear();
		adapter.notifyDataSetChanged();
		pageindex = 0;
		initData();
	}

	@Override
	public void onLoadMore() {
		initData();
	}

	/**
	 * Runs on every response, success or error, so both the refresh and load-more indicators end
	 * whichever one started the request, and the header shows this response's time as a full
	 * Chinese date-time.
	 */
	private void stopLoading() {
		customListView.stopRefresh();
		customListView.stopLoadMore();
		// 刷新时间
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		customListView.setRefreshTime(strDate);
	}

	class FenXZAdapter extends DataAdapter<TuiJZEntity> {

		@Override
		public int getCount() {
			// The count comes from the activity's list field, which the request callback fills,
			// not from data held by DataAdapter.
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup paret) {
			ViewHolder holder = null;
			// Rows are inflated once and their child views cached in a ViewHolder stored as the
			// tag; recycled views reuse that holder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.tuijianz_item, null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.img = (ImageView) convertView
						.findViewById(R.id.tjz_item_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.tjz_item_project);
				holder.address = (TextView) convertView
						.findViewById(R.id.tjz_item_address);
				holder.money = (TextView) convertView
						.findViewById(R.id.tjz_item_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every element of list is cast to TuiJZEntity here.
			TuiJZEntity listEntity = (TuiJZEntity) list.get(position);
			holder.address.setText(listEntity.getProjectAddress().trim());
			holder.money.setText("推荐佣金 " + listEntity.getRetateMoney() + "元");
			holder.title.setText(listEntity.getProjectName());
			// 判断是否有图片
			String logoImg = listEntity.getImageUrl();
			if (!TextUtils.isEmpty(logoImg)) {
				ImageLoader.getInstance().displayImage(logoImg, holder.img);
			} else {
				// Cancelling the pending load keeps a recycled row from later showing an image
				// requested for an earlier project, then the placeholder background is set.
				ImageLoader.getInstance().cancelDisplayTask(holder.img);
				holder.img.setImageDrawable(null);
				holder.img.setBackgroundResource(R.drawable.hdz_sy_pic4);
			}

			// Captured per row so the click opens the detail page for this row's project, passing
			// flag "7" to WebViewActivity.
			final String projectId = listEntity.getProjectId();
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();

					intent.setClass(TuiJZActivity.this, WebViewActivity.class);
					intent.putExtra(
							"url",
							"http://203.0.113.9/ibsApp/page/tjz/tjzinfo.html?projectId="
									+ projectId);
					intent.putExtra("title", "推荐详情");
					intent.putExtra("flag", "7");
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView img;
			TextView title;
			TextView address;
			TextView money;
		}
	}
}
