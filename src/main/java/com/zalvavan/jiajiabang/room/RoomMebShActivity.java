/*
 * Shows the people asking to join a room and lets the user agree to or ignore each request.
 * onCreate reads groupId and groupName from the launching intent and attaches the adapter, then
 * calls loadData. loadData posts user/GetAskMemberList and appends each returned entity to
 * roomListMember, which RoomxqAdapter renders. Each row's buttons post user/ManagerRoomMember
 * through MangerListener. A 201 reply calls onRefresh, which clears the list and loads it again.
 * Tapping a row opens that applicant's profile.
 */
package com.zalvavan.jiajiabang.room;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.AskMemberInfoEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请人列表：同意（status 2）或忽略（status 4）入房申请
 */
public class RoomMebShActivity extends ActionBarFragmentActivity {

	private XListView listView;
	/**
	 * Static, so a single click timestamp is shared by every instance and every MangerListener of
	 * this class.
	 */
	private static long lastClickTime;
	private String groupId, groupName;

	/**
	 * Holds AskMemberInfoEntity objects, which getView casts back. Only loadData fills it and only
	 * onRefresh empties it.
	 */
	List<Object> roomListMember = new ArrayList<Object>();
	RoomxqAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_roommeb, 4);

		// findview adds the header view before setAdapter is called below, the order older
		// ListView versions require.
		findview();
		initTitleView();

		// groupId must be set before loadData, which sends it as roomId. groupName is used only as
		// roomname in the manage request.
		groupId = getIntent().getStringExtra("groupId");
		groupName = getIntent().getStringExtra("groupName");

		adapter = new RoomxqAdapter();
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
		loadData();
	}

	// 加载数据
	public void loadData() {
		showProgress("载入中");

		HttpClientManager.postRequest(this, "user/GetAskMemberList", new HttpClientHandler(
				new AskMemberInfoEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				// On 200 the results are appended, not replaced, so calling loadData without
				// clearing first would duplicate rows. Any other code shows the server's message
				// in a dialog.
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					if (data != null) {
						roomListMember.addAll(data);
					}
					adapter.notifyDataSetChanged();
					break;

				default:
					MessageDialog.show(RoomMebShActivity.this, message.getResultMsg());
					break;
				}
			}
		}, new String[] { "roomId", groupId });
	}

	// 关联数据
	public void findview() {
		listView = (XListView) findViewById(R.id.xqroom_list);

		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.addexam_list_item_tag, null);
		((TextView) view.findViewById(R.id.addexam_list_item_text)).setText("申请人");
		listView.addHeaderView(view);
	}

	public void initTitleView() {
		title.setText("申请人列表");
	}

	/**
	 * Returns true when called less than 500 ms after the last accepted click. For example, with
	 * an accepted click at 1000 and a call at 1300, timeD is 300, so it returns true and
	 * lastClickTime stays 1000. Rapid clicks are therefore measured from the first accepted one. A
	 * timeD of zero or less counts as not fast.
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

	class MangerListener implements View.OnClickListener {
		AskMemberInfoEntity member;
		/**
		 * The status string sent to the server with this member's request.
		 */
		private String type;

		public MangerListener(AskMemberInfoEntity member, String type) {
			this.member = member;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			if (!isFastDoubleClick()) {
				showProgress("处理中..");
				// roomId comes from the member entity, not from groupId.
				HttpClientManager.postRequest(RoomMebShActivity.this, "user/ManagerRoomMember",
						new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

							@Override
							protected void handleMessage(HttpHandlerMessageBaseEntity message) {
								closeProgress();
								switch (message.getResultCode()) {
								// Only 201 counts as success, and it triggers a full reload rather
								// than removing the single row.
								case 201:
									onRefresh();
									break;

								default:
									MessageDialog.show(RoomMebShActivity.this,
											message.getResultMsg());
									break;
								}
							}
						}, new String[] { "roomId", member.getRoomid(), "roomname", groupName,
								"roomUserId", member.getUserid(), "status", type });
			}
		}
	}

	public void onRefresh() {
		// Clearing and notifying first empties the visible list at once, so rows already handled
		// are not shown while the reload is in flight.
		roomListMember.clear();
		adapter.notifyDataSetChanged();
		loadData();
	}

	class RoomxqAdapter extends DataAdapter {
		@Override
		public int getCount() {
			return roomListMember.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			View view = getLayoutInflater().inflate(R.layout.activity_askmember_item, null);

			ViewHolder holder = new ViewHolder();
			assert view != null;
			holder.groupLogo = (ImageView) view.findViewById(R.id.askmember_item_face);
			holder.naturalName = (TextView) view.findViewById(R.id.ask_tv_name);
			holder.description = (TextView) view.findViewById(R.id.ask_tv_reason);
			holder.agree = (TextView) view.findViewById(R.id.ask_tv_agree);
			holder.ignore = (TextView) view.findViewById(R.id.ask_tv_ignore);

			SLog.i("", "position===" + position);
			final AskMemberInfoEntity member = (AskMemberInfoEntity) roomListMember.get(position);

			if (!TextUtils.isEmpty(member.getNickname()))
				holder.naturalName.setText(member.getNickname());
			if (!TextUtils.isEmpty(member.getReason())) {
				holder.description.setText("");
				holder.description.setText(member.getReason());
			}
			// A rounded default avatar is shown first and stays when faceUrl is empty or loading
			// fails.
			Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.zcdl_queshengtouxiang);
			Bitmap defaultHeadBitmap = CuttingBitmap.toRoundBitmap(tempHeadBitmap);
			holder.groupLogo.setImageBitmap(defaultHeadBitmap);
			String faceUrl = member.getFace();
			if (!TextUtils.isEmpty(faceUrl)) {
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(faceUrl),
						holder.groupLogo, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								// The downloaded image replaces the placeholder, rounded the same
								// way.
								if (loadedImage != null) {
									Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
									((ImageView) view).setImageBitmap(roundBitmap);
								}
							}
						});
			}
			// Runs immediately on the placeholder bitmap set above. The downloaded image arrives
			// later through the listener and goes through toRoundBitmap only.
			setFaceCorner(holder.groupLogo);
			// Each button gets its own listener bound to this row's member.
			holder.agree.setOnClickListener(new MangerListener(member, "2"));

			holder.ignore.setOnClickListener(new MangerListener(member, "4"));

			// The whole row opens the profile, passing userid as uid and username as tel_number.
			view.setOnClickListener(new View.OnClickListener() {// 跳到个人资料

						@Override
						public void onClick(View v) {
							String user_id = member.getUserid();
							Intent intent = new Intent(RoomMebShActivity.this,
									PersonalProfileActivity.class);
							intent.putExtra("uid", user_id);
							intent.putExtra("tel_number", member.getUsername());
							startActivity(intent);
						}
					});
			return view;
		}

		private void setFaceCorner(ImageView faceView) {
			// The cast holds because the caller has just set a bitmap on this view.
			BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
			assert bd != null;
			Bitmap bm = bd.getBitmap();
			// The corner radius is read from a dimension resource, already converted to pixels.
			int cornerSize = getResources().getDimensionPixelSize(
					R.dimen.message_group_face_corner);
			faceView.setImageBitmap(RoundedBitmapDisplayer
					.roundCorners(bm, faceView, cornerSize));
		}

		class ViewHolder {
			ImageView groupLogo;
			TextView naturalName;
			TextView description;
			TextView agree;
			TextView ignore;
		}
	}
}
