/*
 * Shows the members of one group in a grid that is filled page by page from the server. initData
 * posts getTribeUserList with the current nextCursor and the tribeId from the host activity's
 * intent, and its handler appends each returned page to the shared datas list that the adapter
 * reads. Pulling the header empties datas and resets the cursor to 0 before reloading, while
 * pulling the footer asks for the page after the last cursor received. search, called through
 * BangSearchListener, narrows datas to matching nicknames, or reloads from the start when the text
 * is empty. Tapping a cell opens that member's profile.
 */
package com.zalvavan.jiajiabang.bang;

import android.app.Fragment;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangChenyuanEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BangChenYuanFragment extends Fragment implements
		BangInfoActivity.BangSearchListener {

	private PullToRefreshView mPullToRefreshView;
	private View root;
	private GridView gridView;
	private BangChenYuanAdapter adapter;
	/**
	 * Cursor sent with the next request; starts at 0 for the first page and is replaced by the
	 * next cursor of each successful non-null page.
	 */
	private int nextCursor = 0;
	/**
	 * Rows shown by the grid, held as Object because the handler returns List<Object>; every
	 * element is cast to BangChenyuanEntity when read.
	 */
	private ArrayList<Object> datas;
	private TextView noData;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Replaced in onCreate by the intent's tribeId extra and sent with every request; a missing
	 * extra leaves it null.
	 */
	private String bangId = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created in onCreate, which runs before onCreateView, so the list and adapter exist when
		// initView binds the grid.
		datas = new ArrayList<Object>();
		adapter = new BangChenYuanAdapter();
		bangId = getActivity().getIntent().getStringExtra("tribeId");
		resources = getResources();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		root = inflater.inflate(R.layout.bang_chenyuan_gride_layout, container,
				false);
		initView();
		initData();
		return root;
	}

	private void initView() {
		mPullToRefreshView = (PullToRefreshView) root
				.findViewById(R.id.main_pull_refresh_view);
		gridView = (GridView) root.findViewById(R.id.grid);
		noData = (TextView) root.findViewById(R.id.no_data);
		gridView.setAdapter(adapter);
		mPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// The header is completed at once rather than after the reply; clearing
						// datas and notifying before nextCursor goes back to 0 keeps old rows off
						// screen while the first page loads.
						mPullToRefreshView.onHeaderRefreshComplete("更新于:"
								+ new Date().toLocaleString());
						datas.clear();
						adapter.notifyDataSetChanged();
						nextCursor = 0;
						initData();
					}
				});

		mPullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// Completes the footer immediately and requests the page after those
						// already shown, using the cursor left by the last response.
						mPullToRefreshView.onFooterRefreshComplete();
						initData();
					}
				});

		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
	}

	private void initData() {
		// Params are key/value pairs in order; nextCursor and bangId are read when the request is
		// built, so later changes only affect the next request.
		HttpClientManager.postRequest(getActivity(), "getTribeUserList",
				new HttpClientHandler(new BangChenyuanEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						switch (message.getResultCode()) {
						case 200:
							List<Object> dataList = message.getData();
							// A null page leaves both datas and nextCursor unchanged, so the next
							// footer pull sends the same cursor again.
							if (dataList != null) {
								datas.addAll(dataList);
								adapter.notifyDataSetChanged();
								nextCursor = message.getNextCursor();
							}
							// Checked even for a null page, so an empty first page shows the
							// no-data label; e.g. 0 rows after a refresh makes it VISIBLE.
							if (datas.isEmpty()) {
								noData.setVisibility(View.VISIBLE);
							} else {
								noData.setVisibility(View.GONE);
							}
							break;

						default:
							// Any code other than 200 shows the server's message and leaves the
							// list and cursor as they are.
							MessageDialog.show(getActivity(),
									message.getResultMsg());
							break;
						}

					}
				}, new String[] { "nextCursor", nextCursor + "", "tribeId",
						bangId });
	}

	@Override
	public void search(String text) {
		// Non-empty text filters only the rows already loaded, by case-sensitive substring on the
		// nickname, and replaces datas with the filtered copy; e.g. "Wang" keeps "Wang Fang" and
		// drops "Li Na".
		if (!TextUtils.isEmpty(text)) {
			ArrayList<Object> ds = new ArrayList<Object>();
			for (Object data : datas) {
				BangChenyuanEntity d = (BangChenyuanEntity) data;
				if (d.getNickname().contains(text)) {
					ds.add(d);
				}
			}
			datas = ds;
			adapter.notifyDataSetChanged();
		} else {
			// Empty text restores the full list by reloading from cursor 0, since no unfiltered
			// copy is kept.
			datas.clear();
			adapter.notifyDataSetChanged();
			nextCursor = 0;
			initData();
		}
	}

	/**
	 * Reads the datas field on every call, so the list swapped in by search is shown at the next
	 * notifyDataSetChanged.
	 */
	private class BangChenYuanAdapter extends BaseAdapter {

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
			final BangChenyuanEntity data = (BangChenyuanEntity) datas
					.get(position);
			Holder holder;
			// A new row looks up its views once and caches them in a Holder tag; a reused row
			// takes them back from the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(
						R.layout.bang_chengyuan_item_layout, null);
				holder.face = (ImageView) convertView.findViewById(R.id.face);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The default face is set on every bind so a reused cell does not keep the previous
			// member's photo while loading or when this member has no face.
			Bitmap defalutFace = BitmapFactory.decodeResource(resources,
					R.drawable.zcdl_queshengtouxiang);
			holder.face.setImageBitmap(defalutFace);
			String face = data.getFace();
			if (!TextUtils.isEmpty(face)) {
				// The loaded photo is cut to a circle by CuttingBitmap before display; a null
				// bitmap leaves the default in place.
				ImageLoader.getInstance().displayImage(
						Constants.getUserPhoto_xxx(face),
						holder.face, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									Bitmap roundBitmap = CuttingBitmap
											.toRoundBitmap(loadedImage);
									((ImageView) view)
											.setImageBitmap(roundBitmap);
								}

							}
						});
			}
			holder.name.setText(data.getNickname());
			// The listener captures this row's entity, so each rebind of a reused view points it
			// at the current member.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The profile screen gets the user id and username as separate extras and
					// again inside a UserEntity, where the nickname also fills markName.
					Intent intent = new Intent(getActivity(),
							PersonalProfileActivity.class);
					intent.putExtra("uid", data.getUserId());
					intent.putExtra("tel_number", data.getUsername());
					UserEntity users = new UserEntity();
					users.uid = data.getUserId();
					users.nickname = data.getNickname();
					users.markName = data.getNickname();
					users.username = data.getUsername();
					users.smallFace = data.getFace();
					intent.putExtra("CLICKED_USER", users);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	private class Holder {
		ImageView face;
		TextView name;
	}
}
