/*
 * Shows a paged, pull-to-refresh list of rooms fetched from "getGroupListV6", then sends a
 * membership check when a row is tapped. Each successful response is appended to the shared
 * `list`, and the server's next cursor is stored in `pageindex` for the next load-more. The
 * adapter reads `list` directly and casts each item to RoomListEntity. A row tap posts
 * "user/CheckIsRoomMember" with the room name and the current `uid`. A "true" result opens the
 * room's messages, and any other result opens RoominfoActivity with the same MessageGroup.
 * `onCreate` must set `sorttype`, `keyword`, `pageindex` and `uid` before the first request and
 * before any row can be tapped.
 */
package com.zalvavan.jiajiabang.room;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.CheckISRoomMemberEntity;
import com.zalvavan.jiajiabang.entity.RoomListEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.RoomEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.RoundCornerImageView;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class RoomlistActivity extends ActionBarFragmentActivity implements
		XListView.IXListViewListener {

	RoomxqAdapter adapter;
	XListView customListView;
	/**
	 * Holds raw response objects from every page loaded so far; getView casts each one to
	 * RoomListEntity, so only items from the RoomListEntity handler may be added.
	 */
	private List<Object> list = new ArrayList<Object>();

	String uid = null;

	/**
	 * Cursor sent as "mid"; 0 asks for the first page, and each successful response replaces it
	 * with the server's next cursor.
	 */
	private int pageindex;
	private String keyword;
	private String sorttype;

	boolean onclicked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_xq, 4);
		findview();
		initTitleView();

		adapter = new RoomxqAdapter();
		customListView.setAdapter(adapter);

		customListView.setXListViewListener(this);
		// 设置PullLoading可用
		customListView.setPullLoadEnable(true);
		// These must be set before initData, because the request parameters are read from them
		// when the request is built.
		pageindex = 0;
		sorttype = "2";
		keyword = "";

		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		// The logged-in user's uid is later sent as "userId" in the membership check on row taps.
		uid = user.uid;
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onclicked = true;
	}

	private void initData() {
		showProgress("载入中");
		// Both loading indicators are stopped and the progress dialog closed before the result
		// code is checked, so they end on failure too.
		HttpClientManager.postRequest(this, "getGroupListV6",
				new HttpClientHandler(new RoomListEntity()) {

					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {

						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							// With null data, nothing is appended and the cursor is not advanced,
							// so the next load-more resends the same cursor.
							if (data != null) {
								list.addAll(data);
								adapter.notifyDataSetChanged();
								pageindex = message.getNextCursor();
							}
							break;
						default:
							MessageDialog.show(RoomlistActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "sorttype", sorttype, "mid",
						pageindex + "", "keyword", keyword });
	}

	public void findview() {
		customListView = (XListView) findViewById(R.id.xqroom_list);
	}

	public void initTitleView() {
		title.setText(R.string.roomxq);
	}

	@Override
	public void onRefresh() {
		// Resets the cursor and empties the list before reloading, so the first page replaces the
		// old rows instead of being appended after them.
		pageindex = 0;
		list.clear();
		adapter.notifyDataSetChanged();
		initData();
	}

	@Override
	public void onLoadMore() {
		// Continues from the cursor stored by the previous successful response.
		initData();
	}

	/**
	 * Ends both refresh and load-more states, because the shared handler does not know which
	 * gesture started the request.
	 */
	private void stopLoading() {
		customListView.stopRefresh();
		customListView.stopLoadMore();
		// 设置更新时间
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		customListView.setRefreshTime(strDate);
	}

	private static long lastClickTime;

	/**
	 * Returns true when less than 500 ms have passed since the last accepted click.
	 * `lastClickTime` is static and updated only on accepted clicks. For example, with taps at
	 * 1000, 1300 and 1600 ms, 1300 is rejected (300 ms) and 1600 is accepted (600 ms since 1000).
	 * A zero or negative gap counts as accepted.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * Item count and row data come from the activity's `list`, not from the adapter's own data.
	 */
	class RoomxqAdapter extends DataAdapter<RoomEntity> {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup viewGroup) {
			ViewHolder holder;
			// A new row view is inflated only when none is recycled; its child views are cached in
			// a ViewHolder tag for reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.activity_room_xq_item, null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.groupLogo = (RoundCornerImageView) convertView
						.findViewById(R.id.groupLogo);
				holder.naturalName = (TextView) convertView
						.findViewById(R.id.naturalName);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final RoomListEntity entity = (RoomListEntity) list.get(position);

			String naturalName = entity.getNaturalName();
			String description = entity.getDescription();
			String count = entity.getCount();

			SLog.i("json aturalName", naturalName);
			SLog.i("json description", description);
			SLog.i("json count ", count);

			// Cleared first so a recycled row does not keep the previous row's text when this
			// entity's value is empty.
			holder.naturalName.setText("");
			holder.description.setText("");
			holder.count.setText("");
			if (!TextUtils.isEmpty(naturalName))
				holder.naturalName.setText(naturalName);
			if (!TextUtils.isEmpty(description))
				holder.description.setText(description);
			if (!TextUtils.isEmpty(count)) {
				// A literal "null" count leaves the field empty. Any other value must parse as
				// an integer. Values over 100 show "100+": for example "150" shows "100+" and
				// "100" shows "100".
				if (!"null".equals(count)) {
					if (Integer.valueOf(count) > 100) {
						holder.count.setText("100+");
					} else {
						holder.count.setText(count + "");
					}
				}
			}

			// The default logo is set first so a recycled row never shows the previous room's
			// image while the remote logo loads or when there is none.
			Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.group_default);
			holder.groupLogo.setImageBitmap(defaultHeadBitmap);
			String faceUrl = entity.getGroupLogo();
			if (!TextUtils.isEmpty(faceUrl)) {
				ImageLoader.getInstance().displayImage(Constants.getGroupLogo(faceUrl),
						holder.groupLogo);

			}
			// The listener is replaced on every bind so it captures this position's entity rather
			// than the one the recycled view last showed.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {

					if (!isFastDoubleClick()) {
						HttpClientManager.postRequest(RoomlistActivity.this,
								"user/CheckIsRoomMember",
								new HttpClientHandler(
										new CheckISRoomMemberEntity()) {

									@Override
									protected void handleMessage(
											HttpHandlerMessageBaseEntity message) {

										switch (message.getResultCode()) {
										case 200:
											List<Object> data = message
													.getData();
											// Only the first element of the response is read for
											// the membership result.
											if (data != null) {
												CheckISRoomMemberEntity e = (CheckISRoomMemberEntity) data
														.get(0);

												String result = e.getResult();
												if ("true".equals(result)) {
													MessageGroup group = new MessageGroup();
													group.type = "group";
													group.name = entity
															.getName();
													group.face = entity
															.getGroupLogo();
													group.roomNick = entity
															.getNaturalName();
													// The room ID must be a numeric string, because
													// Integer.parseInt throws NumberFormatException
													// otherwise.
													group.id = Integer
															.parseInt(entity
																	.getRoomID());
													group.isRemind = true;

													MessagesHelper
															.startUserMessagesActivity(
																	RoomlistActivity.this,
																	group, -1);
												} else {

													MessageGroup group = new MessageGroup();
													group.type = "group";
													group.name = entity
															.getName();
													group.face = entity
															.getGroupLogo();
													group.roomNick = entity
															.getNaturalName();
													group.id = Integer
															.parseInt(entity
																	.getRoomID());
													group.isRemind = true;

													// A non-member gets the room info screen, receiving
													// the same group data under "EXTRA_MESSAGE_GROUP".
													Intent intent = new Intent(
															RoomlistActivity.this,
															RoominfoActivity.class);
													intent.putExtra(
															"EXTRA_MESSAGE_GROUP",
															group);
													startActivity(intent);
												}

											}

											break;
										default:

											MessageDialog.show(
													RoomlistActivity.this,
													message.getResultMsg());

											break;
										}
									}
								}, new String[] { "name", entity.name,
										"userId", uid });

					}
				}
			});
			return convertView;
		}

		class ViewHolder {

			RoundCornerImageView groupLogo;
			TextView naturalName;
			TextView description;
			TextView count;

		}

	}

}
