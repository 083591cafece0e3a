/*
 * Shows the gifts of one category, named by the launching intent, in a grid and loads them from
 * the server in pages. onCreate sends the first request. The scroll listener asks for the next
 * page when the grid is at its bottom and has come to rest. Each successful reply is appended to
 * giftList, advances the id_min offset and refreshes the adapter, which draws straight from
 * giftList. bLoadingMore is shared by the listener and the request callbacks and stops a second
 * page request from starting while one is pending.
 */
package com.zalvavan.jiajiabang.archive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.GiftEntity;
import com.zalvavan.jiajiabang.models.GiftListEntity;

import java.util.ArrayList;

public class GiftActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {

	private String sortId;
	private GiftAdapter adapter;
	private ArrayList<GiftEntity> giftList = new ArrayList<GiftEntity>();
	/**
	 * Offset sent with every request. It starts at 0 and grows by the number of gifts received, so
	 * after two pages of 20 it is 40.
	 */
	private int id_min;
	/**
	 * True while a scroll-triggered request is pending. Every callback clears it, on success or
	 * failure, so paging can resume after an error.
	 */
	private boolean bLoadingMore;
	private AbsListView.OnScrollListener lvScrollListener = new AbsListView.OnScrollListener() {
		// Keeps the bottom-reached state between onScroll calls; onScrollStateChanged acts on it
		// only once scrolling is idle.
		boolean isEnd = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE && isEnd) {
				// A full page is taken to be 20 gifts, so more are fetched only when the list size
				// is a non-zero multiple of 20. With 40 items a request goes out; after a short
				// page, such as 15 more for 55, no further request is made. The size check also
				// blocks a request while nothing has loaded, where isEnd is true because 0 + 0
				// equals 0.
				if (giftList != null && giftList.size() != 0
						&& giftList.size() % 20 == 0 && !bLoadingMore) {
					bLoadingMore = true;
					doRequestData();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, a first visible item of 12 with 8 visible and 20 in total means the
			// last item is on screen.
			isEnd = (firstVisibleItem + visibleItemCount) == totalItemCount;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift);
		final Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		final TextView title = (TextView) findViewById(R.id.actionbar_title);
		leftBtn.setText(R.string.back);
		leftBtn.setOnClickListener(this);

		// 礼品类别名称
		final Intent intent = getIntent();
		final String name = intent.getStringExtra("name");
		if (!TextUtils.isEmpty(name)) {
			title.setText(name);
		}
		sortId = intent.getStringExtra("sort_id");

		final GridView gridView = (GridView) findViewById(R.id.gridView);
		adapter = new GiftAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(lvScrollListener);
		doRequestData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.actionbar_left:
			finish();
			break;
		}
	}

	// 发起http请求获取数据
	private void doRequestData() {
		// Also used for the first load from onCreate, where bLoadingMore stays false. Each
		// callback closes the progress indicator.
		showProgress(R.string.loading);
		CommunityHttpClient.giftlist(this,sortId, id_min,
				new CommunityHttpResponseHandler<GiftListEntity>() {

					@Override
					public void onSuccess(GiftListEntity response) {
						bLoadingMore = false;
						closeProgress();
						// A null or empty reply leaves the list, the offset and the grid
						// unchanged, so the size check above then stops further paging.
						if (response != null && response.giftList != null
								&& response.giftList.size() > 0) {
							giftList.addAll(response.giftList);
							id_min += response.giftList.size();
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(ErrorEntity errorInfo) {
						bLoadingMore = false;
						closeProgress();
						// This one error code hands the user to the application's invalidUser
						// handling; any other error only closes the progress indicator.
						if (errorInfo.errCode.equals("000001")) {
							CustomApplication aApp = (CustomApplication) getApplication();
							aApp.invalidUser(GiftActivity.this);
						}
					}

					@Override
					public void onFailure(Object errorInfo) {
						bLoadingMore = false;
						closeProgress();
					}

				});
	}

	private class GiftAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private GiftAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return giftList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder holder;
			// The grid reuses cells, and the holder kept as the view tag saves repeated
			// findViewById lookups on reuse.
			if (view == null) {
				view = inflater.inflate(R.layout.activity_gift_gridview_item,
						null);
				holder = new ViewHolder();
				assert view != null;
				holder.cover = (ImageView) view.findViewById(R.id.cover);
				holder.price = (TextView) view.findViewById(R.id.price);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			GiftEntity gift = giftList.get(i);
			// The price is shown as stored, after a yuan sign and a space.
			holder.price.setText("￥ " + gift.price);

			// Clears any image left in a reused cell before the asynchronous load, so an old cover
			// is not shown. With no imgurl the cover stays blank.
			holder.cover.setImageBitmap(null);
			if (!TextUtils.isEmpty(gift.imgurl))
				ImageLoader.getInstance().displayImage(gift.imgurl,
						holder.cover);
			return view;
		}

	}

	private class ViewHolder {
		ImageView cover;
		TextView price;
	}
}
