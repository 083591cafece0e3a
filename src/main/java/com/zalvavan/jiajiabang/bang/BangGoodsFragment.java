/*
 * Lists a shop's goods in a pull-to-refresh XListView, loading pages from getTribeGoods with the
 * tribeId extra sent as shopId plus the current nextCursor. Every loaded item goes into allDatas,
 * and only those matching the current searchText also go into datas, which the adapter shows.
 * search rebuilds datas from allDatas, while an empty search clears the text and reloads from the
 * first page. Each row can add its goods to the user's collection through addMyCollect, or open
 * the goods detail screen, which also finishes the host activity.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangGoodsEntity;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.shops.ShopsDetailsActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BangGoodsFragment extends BaseFragment implements
		XListView.IXListViewListener, BangInfoActivity.BangSearchListener {

	private XListView listView;
	private View root;
	private BangGoodsAdapter adapter;
	/**
	 * Cursor for the next page; 0 asks for the first page, and each successful non-null page
	 * replaces it with the server's next cursor.
	 */
	private int nextCursor = 0;
	/**
	 * Visible subset of allDatas for the current searchText; the adapter reads it on every call.
	 */
	private ArrayList<Object> datas;
	private LayoutInflater inflater;
	private Resources resources;
	private String tribeId, userId;
	private TextView noData;
	private String shopName;
	/**
	 * Every item loaded since the last refresh, kept so a search can filter without new requests.
	 */
	private ArrayList<Object> allDatas;
	/**
	 * Filter applied to pages as they arrive; null or empty keeps every item.
	 */
	private String searchText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		datas = new ArrayList<Object>();
		allDatas = new ArrayList<Object>();
		adapter = new BangGoodsAdapter();
		tribeId = getActivity().getIntent().getStringExtra("tribeId");
		shopName = getActivity().getIntent().getStringExtra("shopName");
		CustomApplication customApplication = (CustomApplication) getActivity()
				.getApplication();
		// userId stays null when no user is signed in.
		if (customApplication.user != null)
			userId = customApplication.user.uid;

		resources = getResources();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		root = inflater.inflate(R.layout.bang_goods_layout, container, false);
		initView();
		initData();
		return root;
	}

	private void initView() {
		listView = (XListView) root.findViewById(R.id.list);
		noData = (TextView) root.findViewById(R.id.no_data);
		// Enables the footer so onLoadMore can fire; this fragment listens for both refresh and
		// load-more.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
	}

	private void initData() {
		HttpClientManager.postRequest(getActivity(), "getTribeGoods",
				new HttpClientHandler(new BangGoodsEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						// Both indicators are stopped on every reply, success or not, so neither
						// spinner keeps running after an answer.
						stopLoading();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								// Items go into allDatas unfiltered but into datas only through
								// matches, so an earlier search also applies to later pages; e.g.
								// with searchText "tea", a page of "green tea" and "cup" adds both
								// to allDatas and only "green tea" to datas.
								nextCursor = message.getNextCursor();
								allDatas.addAll(data);
								for (Object d : data) {
									if (matches(d)) {
										datas.add(d);
									}
								}
								adapter.notifyDataSetChanged();
							}
							// Checked on the filtered list, so a page whose items all miss the
							// search shows the no-data label.
							if (datas.isEmpty()) {
								noData.setVisibility(View.VISIBLE);
							} else {
								noData.setVisibility(View.GONE);
							}
							break;
						// Other result codes show the server's message and leave both lists and
						// the cursor unchanged.
						default:
							MessageDialog.show(getActivity(),
									message.getResultMsg());
							break;
						}

					}
				}, new String[] { "shopId", tribeId, "nextCursor",
						nextCursor + "" });
	}

	@Override
	public void onRefresh() {
		// Cursor and both lists are reset before the request so the first page is not appended to
		// old rows; searchText is kept, so the fresh pages are filtered too.
		nextCursor = 0;
		datas.clear();
		allDatas.clear();
		adapter.notifyDataSetChanged();
		initData();
	}

	@Override
	public void onLoadMore() {
		// Uses the cursor from the previous response; if that response had no data, the same page
		// is requested again.
		initData();
	}

	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the list header with the current date and time in full Chinese format.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}

	private boolean matches(Object data) {
		// Case-sensitive substring test on the goods name; an empty or null search lets everything
		// through.
		return TextUtils.isEmpty(searchText)
				|| ((BangGoodsEntity) data).getGoodsName().contains(searchText);
	}

	@Override
	public void search(String text) {
		// Filters all loaded items rather than the current datas, so widening the text after
		// narrowing it finds items the earlier filter hid; e.g. "green" then "gre" checks every
		// loaded goods again.
		if (!TextUtils.isEmpty(text)) {
			searchText = text;
			ArrayList<Object> ds = new ArrayList<Object>();
			for (Object data : allDatas) {
				BangGoodsEntity d = (BangGoodsEntity) data;
				if (d.getGoodsName().contains(text)) {
					ds.add(d);
				}
			}
			datas = ds;
			adapter.notifyDataSetChanged();
		} else {
			// searchText is cleared before the refresh, otherwise matches would keep filtering the
			// reloaded pages.
			searchText = null;
			onRefresh();
		}

	}

	private class BangGoodsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BangGoodsEntity data = (BangGoodsEntity) datas.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.bang_goods_item_layout,
						null);
				holder.goodsImage = (ImageView) convertView
						.findViewById(R.id.goods_image);
				holder.goodsName = (TextView) convertView
						.findViewById(R.id.goods_name);
				holder.goodsNote = (TextView) convertView
						.findViewById(R.id.goods_note);
				holder.grePrice = (TextView) convertView
						.findViewById(R.id.gre_price);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.shoucang = (Button) convertView
						.findViewById(R.id.shoucang);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The placeholder is set on every bind so a reused row does not show the previous
			// item's picture while loading or when there is no image.
			Bitmap defaultBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.pircture_loading);
			holder.goodsImage.setImageBitmap(defaultBitmap);
			if (!TextUtils.isEmpty(data.getImageName())) {
				ImageLoader.getInstance().displayImage(
						Constants.getOriginalImage(data.getImageName()),
						holder.goodsImage, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									((ImageView) view)
											.setImageBitmap(loadedImage);
								}
							}
						});
			}
			holder.goodsName.setText(data.getGoodsName());
			holder.goodsNote.setText(data.getGoodsTitle());
			// grePrice shows the current price and price the original, struck through; setFlags
			// replaces the paint's flags with just these two.
			holder.grePrice.setText("￥" + data.getGoodsPrice());
			holder.price.setText("￥" + data.getOriginalPrice());
			holder.price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			// Built on each bind so the collect button and the detail screen both get this row's
			// id, prices, image name and texts.
			final GoodsEntity goodsentity = new GoodsEntity();
			goodsentity.setGoodsId(data.getGoodsId());
			goodsentity.setGoodsPrice(data.getGoodsPrice());
			goodsentity.setImageUrl(data.getImageName());
			goodsentity.setOriginalPrice(data.getOriginalPrice());
			goodsentity.setGoodsName(data.getGoodsName());
			goodsentity.setGoodsTitle(data.getGoodsTitle());

			holder.shoucang.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 收藏
					shouCang(goodsentity.getGoodsId());
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳转到详情
					Intent intent = new Intent(getActivity(),
							ShopsDetailsActivity.class);
					intent.putExtra("shopname", shopName);
					intent.putExtra("GoodsEntity", goodsentity);
					intent.putExtra("shopId", tribeId);
					getActivity().startActivity(intent);
					// The host activity is finished after starting the detail screen, so going
					// back from details does not return to this list.
					getActivity().finish();
				}
			});
			return convertView;
		}

	}

	/**
	 * Shows a progress indicator, posts addMyCollect with the user id, type "3" and the goods id
	 * as objectId, and closes the indicator when the reply arrives; only result 202 counts as
	 * success, and any other code shows the server's message.
	 */
	private void shouCang(String id) {
		showProgress();
		HttpClientManager.postRequest(getActivity(), "addMyCollect",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 202:
							MessageDialog.show(getActivity(), "收藏成功");
							break;
						default:
							MessageDialog.show(getActivity(),
									message.getResultMsg());
							break;
						}

					}
				}, new String[] { "userId", userId, "type", "3", "objectId", id });
	}

	private class Holder {
		ImageView goodsImage;
		TextView goodsName;
		TextView goodsNote;
		TextView grePrice;
		TextView price;
		Button shoucang;
	}
}
