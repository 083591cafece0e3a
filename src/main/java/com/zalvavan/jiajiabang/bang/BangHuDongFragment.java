/*
 * Shows a paged, pull-to-refresh list of one tribe's entries fetched from "getTribeInterAction"
 * with typeId "1", and lets the user pin, bookmark or open each entry. initData requests the page
 * at nextCursor and appends the rows to two lists: datas, which the adapter shows, and allDatas,
 * which keeps every row loaded for search. onRefresh resets the cursor and both lists before
 * loading again, while onLoadMore simply calls initData. search filters allDatas into a new datas
 * list, and a successful pin triggers onRefresh.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zalvavan.jiajiabang.entity.BangHuDongEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BangHuDongFragment extends BaseFragment implements
		XListView.IXListViewListener, BangInfoActivity.BangSearchListener {

	public static final String HUDONG_TYPE = "1";
	public static final String HUODONG_TYPE = "2";

	private XListView listView;
	private BangHuDongAdapter adapter;
	/**
	 * search assigns a new list to this field; this works because the adapter reads the field on
	 * every call instead of keeping its own reference.
	 */
	private ArrayList<Object> datas;
	/**
	 * Holds every row loaded since the last refresh, unfiltered, so a search that narrows datas
	 * can still match rows it dropped.
	 */
	private ArrayList<Object> allDatas = new ArrayList<Object>();

	private String userId;
	/**
	 * The default is overwritten in onCreate by the "tribeId" extra.
	 */
	private String tribeId = "1";

	private View root;
	private TextView noData;

	private LayoutInflater inflater;
	private Resources resources;

	private Button add;

	private UserEntity user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// datas and the adapter exist before onCreateView runs, so initView can attach the adapter
		// directly.
		datas = new ArrayList<Object>();
		adapter = new BangHuDongAdapter();
		tribeId = getActivity().getIntent().getStringExtra("tribeId");
		userId = getActivity().getIntent().getStringExtra("userId");
		resources = getResources();
		CustomApplication customApplication = (CustomApplication) getActivity()
				.getApplication();
		// getView uses user to decide whether the pin button is shown.
		user = customApplication.user;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		root = inflater.inflate(R.layout.bang_hudong_layout, container, false);
		initView();
		initListener();
		initData();
		return root;
	}

	private void initView() {
		listView = (XListView) root.findViewById(R.id.list);
		add = (Button) root.findViewById(R.id.add);
		noData = (TextView) root.findViewById(R.id.no_data);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
	}

	private void initListener() {
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						BangAddHuDongActivity.class);
				intent.putExtra("tribeId", tribeId);
				intent.putExtra("userId", userId);
				intent.putExtra("typeId", "1");
				startActivity(intent);
			}
		});
	}

	/**
	 * This is the paging cursor sent with each list request; 0 asks for the first page. It is
	 * updated only from a successful response with data and is reset by onRefresh.
	 */
	private int nextCursor = 0;

	private void initData() {
		showProgress("正在加载");
		// Parameters are passed as alternating name and value entries. The cursor is sent as text,
		// so 0 becomes "0".
		HttpClientManager.postRequest(getActivity(), "getTribeInterAction",
				new HttpClientHandler(new BangHuDongEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						// Runs for every result code, so the pull header and footer stop spinning
						// after errors too.
						stopLoading();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							// When data is null the cursor and both lists stay as they were, but
							// the empty-state check below still runs.
							if (data != null) {
								nextCursor = message.getNextCursor();
								datas.addAll(data);
								allDatas.addAll(data);
								adapter.notifyDataSetChanged();
							}
							// The empty label depends on the whole datas list, so an empty later
							// page keeps the earlier rows visible.
							if (datas.isEmpty()) {
								noData.setVisibility(View.VISIBLE);
							} else {
								noData.setVisibility(View.GONE);
							}
							break;

						default:
							MessageDialog.show(getActivity(),
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "shopId", tribeId, "nextCursor",
						new StringBuilder().append(nextCursor).toString(),
						"typeId", "1" });
	}

	/**
	 * 置顶(只有商家才有置顶的功能)
	 */
	private void setTop(String id) {
		showProgress();
		HttpClientManager.postRequest(getActivity(), "interActionTopsApp",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						// Success for this call is 202, while the list request treats 200 as
						// success.
						case 202:
							// Reloads from the first page so the new pin flag and order are shown.
							onRefresh();
							break;

						default:
							MessageDialog.show(getActivity(),
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "flag", "interAction", "id", id });
	}

	/**
	 * XListview下拉刷新
	 */
	@Override
	public void onRefresh() {
		// The lists are cleared and the adapter notified before reloading, so old rows are gone
		// while the request is running.
		nextCursor = 0;
		datas.clear();
		allDatas.clear();
		adapter.notifyDataSetChanged();
		initData();
	}

	/**
	 * XListview上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		// The page requested is the one the last successful response pointed nextCursor at.
		initData();
	}

	/**
	 * 刷新停止
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The refresh stamp is the current time in the full Chinese date-and-time format.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}

	@Override
	public void search(String text) {
		// A non-empty query filters all the rows loaded and replaces datas. An empty query
		// reloads from page one.
		if (!TextUtils.isEmpty(text)) {
			ArrayList<Object> ds = new ArrayList<Object>();
			for (Object o : allDatas) {
				BangHuDongEntity d = (BangHuDongEntity) o;
				// The match is a case-sensitive substring test on nickname or topic; for example,
				// "abc" matches the topic "xabcx".
				if (d.getNickname().contains(text)
						|| d.getTopic().contains(text)) {
					ds.add(d);
				}
			}
			datas = ds;
			adapter.notifyDataSetChanged();
		} else {
			onRefresh();
		}
	}

	/**
	 * 收藏
	 */
	private void shouCang(String id) {
		showProgress();
		// Sends the user id, a fixed type "1" and the row's publish id as objectId.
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
				}, new String[] { "userId", userId, "type", "1", "objectId", id });
	}

	private class BangHuDongAdapter extends BaseAdapter {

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
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BangHuDongEntity data = (BangHuDongEntity) datas.get(position);
			Holder holder;
			// Child views are looked up once per inflated row and cached in its tag, so a recycled
			// row reuses them.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.bang_hudong_item_view,
						null);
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
				holder.top = (Button) convertView.findViewById(R.id.set_top);
				holder.shoucang = (Button) convertView
						.findViewById(R.id.shoucang);
				holder.jubao = (Button) convertView.findViewById(R.id.jubao);
				holder.jing = (Button) convertView.findViewById(R.id.hudong_jing);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			String face = data.getFace();
			// The default avatar is set first, so a recycled row never keeps the previous row's
			// face while loading or when face is empty.
			Bitmap defalutFace = BitmapFactory.decodeResource(resources,
					R.drawable.bb_mrtx);
			holder.face.setImageBitmap(defalutFace);
			if (!TextUtils.isEmpty(face)) {
				ImageLoader.getInstance().displayImage(
						Constants.getUserPhoto_xxx(face), holder.face,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// The default stays in place unless a bitmap actually arrived.
								if (loadedImage != null) {
									((ImageView) view)
											.setImageBitmap(loadedImage);
								}
							}
						});
			}
			String timeStr = "";
			try {
				// createTime holds a JSON object whose "time" field is a long passed to
				// Utils.getStandardDate. If parsing fails, the time text is left empty.
				JSONObject timejson = new JSONObject(data.getCreateTime());
				long time = timejson.getLong("time");
				timeStr = Utils.getStandardDate(time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.time.setText(timeStr);
			holder.pinglun.setText(data.getReplyNum());
			final String title = data.getTopic();
			holder.zan.setText(data.getHitNum());

			holder.title.setText(title);
			final String isTop = data.getIsTop();
			final String isEssence = data.getIsEssence();
			final String hudongId = data.getPublishId();
			final String tarGetUId = data.getUserId();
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

			// Because rows are recycled, the pin button is hidden first. It is shown only when the
			// user is a shop manager and this tribe is the user's own shop.
			holder.top.setVisibility(View.GONE);
			if ("1".equals(user.isShopManage)
					&& tribeId.equals(user.shopId)) {
				holder.top.setVisibility(View.VISIBLE);
				holder.top.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						setTop(hudongId);
					}
				});
			}
			// Listeners are set again on every bind so they capture this row's hudongId, not the
			// id of the row the view last showed.
			holder.shoucang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					shouCang(hudongId);
				}
			});
			holder.jubao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			// Tapping anywhere on the row opens the detail screen with this row's ids and topic.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),
							BangHuDongDetailActivity.class);
					intent.putExtra("hudongId", hudongId);
					intent.putExtra("userId", userId);
					intent.putExtra("tarGetUid", tarGetUId);
					intent.putExtra("tribeId", tribeId);
					intent.putExtra("titleContent", title);
					intent.putExtra("typeId", "1");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches the child views of one inflated row so getView does not repeat findViewById on reuse.
	 */
	private class Holder {
		ImageView face;
		ImageView ding;
		TextView time;
		TextView zan;
		TextView title;
		TextView pinglun;
		Button top;
		Button shoucang;
		Button jubao;
		Button jing;
	}
}
