/*
 * Shows one user's earnings account: one POST fills the header, and another fills a
 * pull-to-refresh list page by page. onCreate reads userId from the Intent and fires both
 * requests, and each response handler updates the UI itself. nextCursor is the shared paging
 * state: initData sends it, its success handler replaces it with the server's next value, and
 * onRefresh resets it to 0 after clearing the adapter. Load-more simply repeats initData with
 * whatever cursor the last page left.
 */
package com.zalvavan.jiajiabang.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientConfig;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.GGZDetailEntity;
import com.zalvavan.jiajiabang.entity.GGZUserInfoEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广广赚账户：上面是账户信息 (getNewGgzUserinfo)，下面是流水列表 (getNewGgzDetail)，按游标分页。
 */
public class GuangGuangZActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener {
	private String userId;
	private ImageView face;
	private TextView marketName, totalTime, money;
	private XListView listView;
	private GGZAdapter adapter;
	/**
	 * Starts at 0 for the first page; only a successful detail response or onRefresh changes it.
	 */
	private int nextCursor = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ggz, 0);
		title.setText("广广赚");
		// BanniZFragment 传入当前用户
		userId = getIntent().getStringExtra("userId");
		face = (ImageView) findViewById(R.id.ggz_face);
		marketName = (TextView) findViewById(R.id.ggz_market_name);
		totalTime = (TextView) findViewById(R.id.ggz_total_time);
		money = (TextView) findViewById(R.id.ggz_money);
		listView = (XListView) findViewById(R.id.ggz_list);
		adapter = new GGZAdapter();
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// The header request runs without the progress dialog. Only initData's handler calls
		// closeProgress, so the dialog shown next waits for the list response, not the header.
		initUserInfo();
		showProgress("载入中");
		initData();
	}

	private void initUserInfo() {
		HttpClientManager.postRequest(this, HttpClientConfig.HTTP_CLICENT_URL_V_6.GGZ_USER_INFO,
				new HttpClientHandler(new GGZUserInfoEntity()) {
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							// An empty or missing data list leaves the header views as they were
							// and shows no error.
							if (data != null && data.size() > 0) {
								GGZUserInfoEntity info = (GGZUserInfoEntity) data.get(0);
								marketName.setText(info.getMarket_name());
								totalTime.setText("累计在线：" + info.getTotal_time());
								money.setText(info.getMoney() + "帮币");
								// An empty face name skips the image request entirely, so the
								// layout's default picture stays.
								if (!TextUtils.isEmpty(info.getFace())) {
									ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xxx(info.getFace()), face,
											new SimpleImageLoadingListener() {
												@Override
												public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
													// 加载失败时保留默认头像
													if (loadedImage != null) {
														((ImageView) view).setImageBitmap(loadedImage);
													}
												}
											});
								}
							}
							break;
						default:
							MessageDialog.show(GuangGuangZActivity.this, message.getResultMsg());
							break;
						}
					}
				}, new String[] { "user_id", userId });
	}

	/**
	 * 取 nextCursor 那一页流水，追加到列表
	 */
	private void initData() {
		HttpClientManager.postRequest(this, HttpClientConfig.HTTP_CLICENT_URL_V_6.GGZ_DETAIL,
				new HttpClientHandler(new GGZDetailEntity()) {
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						// Both calls come before the result check, so a failed page still
						// dismisses the dialog and ends the pull animation.
						closeProgress();
						stopLoading();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								// Rows are only appended here; onRefresh is what empties the list
								// beforehand.
								adapter.dataSource.addAll(data);
								adapter.notifyDataSetChanged();
								// The cursor moves only when data is non-null, so a null page
								// leaves it unchanged and the next load-more asks for the same
								// page again.
								nextCursor = message.getNextCursor();
							}
							break;
						default:
							MessageDialog.show(GuangGuangZActivity.this, message.getResultMsg());
							break;
						}
					}
				}, new String[] { "user_id", userId, "nextCursor", nextCursor + "" });
	}

	@Override
	public void onRefresh() {
		// The list is cleared and the cursor reset before the requests go out, so the first
		// response lands in an empty adapter and initData sends cursor 0.
		adapter.dataSource.clear();
		adapter.notifyDataSetChanged();
		nextCursor = 0;
		initUserInfo();
		initData();
	}

	@Override
	public void onLoadMore() {
		initData();
	}

	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Sets the pull header's refresh time as a full Chinese-locale date and time.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
		listView.setRefreshTime(df.format(new Date()));
	}

	class GGZAdapter extends DataAdapter<Object> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_ggz_item, null);
				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.id.ggz_item_time);
				holder.onLineTime = (TextView) convertView.findViewById(R.id.ggz_item_online);
				holder.money = (TextView) convertView.findViewById(R.id.ggz_item_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only initData adds rows in this class, and its entity is GGZDetailEntity, so the
			// cast holds for those rows.
			GGZDetailEntity entity = (GGZDetailEntity) dataSource.get(position);
			holder.onLineTime.setText("在线：" + entity.getOn_line_time());
			holder.money.setText("+" + entity.getMoney() + "帮币");
			// create_time 是 {"time": 毫秒} 形式；不是时按原样显示
			String createTime = entity.getCreate_time();
			// The raw text is set first, so a value that is not JSON, or has no time key, stays
			// visible as it is. For example, {"time":0} formats as 1970-01-01 08:00 on a device in
			// UTC+8.
			holder.time.setText(createTime);
			if (!TextUtils.isEmpty(createTime)) {
				try {
					long time = new JSONObject(createTime).getLong("time");
					holder.time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time)));
				} catch (JSONException e) {
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView time;
			TextView onLineTime;
			TextView money;
		}
	}
}
