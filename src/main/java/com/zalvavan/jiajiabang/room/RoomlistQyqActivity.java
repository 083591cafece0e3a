/*
 * Shows the current user's groups, fetched from "getNewMyGroupList" with the saved account's login
 * as "phone". Each response entry is converted into a RoomEntity and placed in `RoomList`, which
 * the adapter reads for its count and rows. The request carries no cursor, so refresh and
 * load-more both reload the whole list. Tapping a row opens that group's messages directly, with
 * no membership check.
 */
package com.zalvavan.jiajiabang.room;

import android.annotation.SuppressLint;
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
import com.zalvavan.jiajiabang.entity.RelationGroupEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.messages.XAccount;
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
public class RoomlistQyqActivity extends ActionBarFragmentActivity implements
		XListView.IXListViewListener {

	RoomxqAdapter adapter;
	XListView customListView;
	/**
	 * Rebuilt from scratch on each successful response; getCount and getView both read it.
	 */
	List<RoomEntity> RoomList = new ArrayList<RoomEntity>();
	String uid = null;

	private String phone;
	private int pageindex;
	private String keyword;
	private String sorttype;
	private boolean flag;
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
		// The saved account's login is the only parameter the group-list request sends.
		XAccount acc = XAccount.load(this);
		phone = acc.login;
		pageindex = 0;
		sorttype = "2";
		keyword = "";

		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		uid = user.uid;
		GetDataV6();

	}

	@Override
	protected void onResume() {
		super.onResume();
		onclicked = true;
	}

	public void GetDataV6() {
		showProgress("载入中");
		HttpClientManager.postRequest(this, "getNewMyGroupList",
				new HttpClientHandler(new RelationGroupEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						// Both loading indicators are stopped before the result code is checked,
						// so a failed request also ends refresh and load-more.
						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {

								// Cleared before rebuilding so the list holds only the latest
								// response.
								RoomList.clear();
								for (int i = 0; i < data.size(); i++) {
									RelationGroupEntity d = (RelationGroupEntity) data
											.get(i);
									String name = d.getName();
									String naturalName = d.getGroupName();
									// A literal "null" red packet number becomes 0, and any other
									// value must parse as an integer; for example "7" gives 7.
									int count = Integer
											.parseInt(d.getRedPacketNumber()
													.equals("null") ? "0" : d
													.getRedPacketNumber());
									// Every row gets this same fixed description text.
									String description = "这就是我的亲友群";
									String groupLogo = d.getGroupImageUrl();
									String roomID = d.getGroupId();
									RoomEntity roomxq = new RoomEntity();
									roomxq.setname(name);
									roomxq.setnaturalName(naturalName);
									roomxq.setdescription(description);
									roomxq.setgroupLogo(groupLogo);
									roomxq.setcount(count);
									roomxq.setroomID(roomID);

									RoomList.add(roomxq);
								}

								// The built rows are also added to the adapter's dataSource, but
								// getCount and getView read RoomList.
								adapter.dataSource.addAll(RoomList);
								adapter.notifyDataSetChanged();
							}
							break;
						default:

							MessageDialog.show(RoomlistQyqActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "phone", phone });

	}

	public void findview() {
		customListView = (XListView) findViewById(R.id.xqroom_list);
	}

	public void initTitleView() {
		title.setText(R.string.roomqyq);
	}

	@Override
	public void onRefresh() {
		// Empties the visible list right away, so rows disappear until the response arrives.
		RoomList.clear();
		adapter.notifyDataSetChanged();
		pageindex = 0;
		GetDataV6();
	}

	@Override
	public void onLoadMore() {
		// Performs the same full reload as refresh, since the request has no paging parameter.
		RoomList.clear();
		adapter.notifyDataSetChanged();
		GetDataV6();
	}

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
	 * Same 500 ms debounce as RoomlistActivity, but it uses this class's own static
	 * `lastClickTime`.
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

	class RoomxqAdapter extends DataAdapter<RoomEntity> {

		@Override
		public int getCount() {
			return RoomList.size();
		}

		@Override
		public View getView(int position,
				View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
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
			final RoomEntity entity = RoomList.get(position);

			String naturalName = entity.getnaturalName();
			String description = entity.getdescription();
			int count = entity.getcount();

			SLog.i("json aturalName", naturalName);
			SLog.i("json description", description);
			SLog.i("json count ", String.valueOf(count));

			if (!TextUtils.isEmpty(naturalName))
				holder.naturalName.setText(naturalName);
			if (!TextUtils.isEmpty(description))
				holder.description.setText(description);
			// Counts above 100 show "100+". For example, 250 shows "100+", 100 shows "100" and 0
			// shows "0".
			if (count > 100) {
				holder.count.setText("100+");
			} else {
				holder.count.setText(count + "");
			}

			// The default logo is set first so a recycled row does not keep the previous group's
			// image while the remote logo loads.
			Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.group_default);
			holder.groupLogo.setImageBitmap(defaultHeadBitmap);
			String faceUrl = entity.getgroupLogo();
			if (!TextUtils.isEmpty(faceUrl)) {
				ImageLoader.getInstance().displayImage(Constants.getGroupLogo(faceUrl),
						holder.groupLogo);

			}
			// The listener is rebound on every getView so it captures this row's entity.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {

					if (!isFastDoubleClick()) {
						MessageGroup group = new MessageGroup();
						group.type = "group";
						group.name = entity.getname();
						group.face = entity.getgroupLogo();
						group.roomNick = entity.getnaturalName();
						// The room ID must be numeric, because parseInt throws
						// NumberFormatException otherwise.
						group.id = Integer.parseInt(entity.getroomID());
						group.isRemind = true;

						MessagesHelper
								.startUserMessagesActivity(RoomlistQyqActivity.this,
										group, -1);
						flag = true;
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
