/*
 * Shows a paged, pull-to-refresh list of a group's red packets loaded from the server, and opens a
 * web view to send a packet or to view one. onResume calls onRefresh, which resets the cursor and
 * the list before calling initData. onLoadMore calls initData with the cursor saved from the last
 * reply. The request handler appends rows to the shared list, moves pageindex forward and fills
 * the two header totals from the first row. A request counter makes sure only the newest reply
 * touches the list and views, and the adapter draws its rows straight from that same list.
 */
package com.zalvavan.jiajiabang.room;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.RedPktListEntity;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.models.RedPacketEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener{
	private XListView customListView;
	private TextView sumRedPacket;
	private TextView weiLingRedPacket;
	private RedPacketAdapter adapter;
	/**
	 * Shared state: the adapter reads rows from it by position, the request handler appends to it,
	 * and onRefresh empties it.
	 */
	private List<Object> list = new ArrayList<Object>();
	private String groupName;
	/**
	 * Cursor sent as "mid" with each request. It is 0 after a refresh, then the getNextCursor
	 * value from the last non-empty reply.
	 */
	private int pageindex =0;
	/**
	 * Every initData call increments this. A reply whose captured number no longer matches is
	 * dropped, so an old page cannot be added after a refresh.
	 */
	private int requestSeq = 0;
	private MessageGroup group;
	private String uid;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_redpacket, 4);
		CustomApplication customApplication = (CustomApplication)getApplication();
		UserEntity user = customApplication.user;
		uid = user.uid;
		groupName = getIntent().getStringExtra("name");
		group = (MessageGroup) this.getIntent().getSerializableExtra("group");
		initTitleView();
		findview();
		// The adapter must exist before onResume, because onRefresh calls notifyDataSetChanged on
		// it.
		adapter = new RedPacketAdapter();
		customListView.setAdapter(adapter);
		customListView.setXListViewListener(this);
		customListView.setPullLoadEnable(true);
		
	}
	protected void onResume() {
		// Reloading on every resume rebuilds the list from the first page, for example after
		// returning from the send-packet web view.
		onRefresh();
		super.onResume();
	}
	private void initTitleView() {
		title.setText("群红包");
		action.setText("发红包");
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RedPacketActivity.this, WebViewActivity.class);
				// The group name is URI-encoded so spaces or non-ASCII text stay intact as a
				// single query value.
				intent.putExtra("url", "http://203.0.113.10/ibsApp/page/hongbao/hb_baohongbao.html?name="+Uri.encode(groupName));
				intent.putExtra("name",groupName );
				intent.putExtra("title", "发红包");
				Bundle bundle1 = new Bundle();
				bundle1.putSerializable("group", group);
				intent.putExtras(bundle1);
				startActivity(intent);
			
			}
		});
	}
	private void findview() {
		customListView = (XListView) findViewById(R.id.room_redpacket_list);
		sumRedPacket = (TextView) findViewById(R.id.qhb_sumredpacket);;
		weiLingRedPacket = (TextView) findViewById(R.id.qhb_weilingqunum);;
	}
	private void initData() {
		showProgress("载入中");
		// The sequence number is captured before posting, so the handler can compare it with
		// requestSeq when the reply arrives.
		final int seq = ++requestSeq;
		HttpClientManager.postRequest(this, "getGroupRedPacketV6",new HttpClientHandler(new RedPktListEntity()){

		
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// For an outdated reply this returns without stopping the loading indicators; the
				// newer request's handler does that.
				if (seq != requestSeq) {
					return;
				}
				stopLoading();
				closeProgress();
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					// Null or empty data leaves list and pageindex unchanged, so the next
					// load-more asks for the same cursor again.
					if (data != null && !data.isEmpty()) {
						list.addAll(data);
						adapter.notifyDataSetChanged();
						pageindex = message.getNextCursor();
						RedPktListEntity object = (RedPktListEntity)data.get(0);
						// The header totals come from the first row only. For example, sumRPC "10"
						// and sumAlreadyRPC "3" show 10 and 7. Integer.valueOf throws if either
						// value is not numeric.
						sumRedPacket.setText(object.getSumRPC()+"个");
						weiLingRedPacket.setText(Integer.valueOf(object.getSumRPC())-Integer.valueOf(object.getSumAlreadyRPC())+"个");
					}
					
					break;
				// Result code 20000 is ignored without showing a dialog.
				case 20000:
					
					break;
				default:
					MessageDialog.show(RedPacketActivity.this, message.getResultMsg());
					break;
				}
					
			}

			
		}, new String[] { "name",groupName,"mid",pageindex+""});
	
		
	}
	class RedPacketAdapter extends DataAdapter<RedPacketEntity> {
		@Override
		public int getCount() {
			// The row count comes from the activity's list, not from storage inside DataAdapter.
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder = null;
			// Each row view is inflated once and its children are cached in a ViewHolder tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.redpacket_item,null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.nickName = (TextView)convertView.findViewById(R.id.qhb_tv_name);
				holder.money = (TextView)convertView.findViewById(R.id.qhb_tv_money);
				holder.sumRed = (TextView)convertView.findViewById(R.id.qhb_tv_sum);
				holder.yiLingRed = (TextView)convertView.findViewById(R.id.qhb_tv_num);
				holder.time = (TextView)convertView.findViewById(R.id.qhb_tv_date);
				holder.yiLingWan = (TextView)convertView.findViewById(R.id.qhb_tv_yiqiangwan);
				holder.quQiang = (TextView)convertView.findViewById(R.id.qhb_tv_quqiang);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Rows are cast to RedPktListEntity, so the list may only hold that type.
			RedPktListEntity listEntity = (RedPktListEntity)list.get(position);
			System.out.println(";;;;;;;;;;;;;;;;;;;;"+listEntity );
			holder.nickName.setText(listEntity.getNickname());
			holder.money.setText(listEntity.getTotal_prize()+"帮币");
			String cinfig_time = listEntity.getConfig_time();
			try {
				// config_time is parsed as JSON, and its "time" field is read as epoch
				// milliseconds and formatted as yyyy-MM-dd in the device time zone. Any parse
				// failure leaves the date blank instead of breaking the row.
				JSONObject obj = new JSONObject(cinfig_time);
				String time = obj.getString("time");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				String format = simpleDateFormat.format(new Date(Long.valueOf(time)));
				holder.time.setText(format);
			} catch (Exception e) {
				holder.time.setText("");
				e.printStackTrace();
			}
			
			Integer sum = Integer.valueOf(listEntity.getTotal_num());
			Integer yiling = Integer.valueOf(listEntity.getReceived_count());
			holder.sumRed.setText(sum+"个");
			// Shows the remaining count. For example, total_num 5 and received_count 2 shows 3.
			holder.yiLingRed.setText(sum-yiling+"个");
			
			// A received count of exactly zero shows the first label and hides the second; any
			// other count does the reverse.
			if (yiling == 0) {
				holder.yiLingWan.setVisibility(View.VISIBLE);
				holder.quQiang.setVisibility(View.GONE);
			}else{
				holder.yiLingWan.setVisibility(View.GONE);
				holder.quQiang.setVisibility(View.VISIBLE);
				
			}
			// Captured as final so each row's click listener opens that row's packet.
			final String projectId = listEntity.getRed_packet_id();
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(RedPacketActivity.this, WebViewActivity.class);
					// The detail URL carries the packet id and the current user's uid as query
					// values.
					String webUrl = "http://203.0.113.10/ibsApp/ibs/getRedPacketContent?redPacketId=" + projectId +"&userId=" + uid;
					intent.putExtra("url", webUrl);
					intent.putExtra("title", "群红包");
					intent.putExtra("flag", "312");
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		class ViewHolder {
			TextView nickName;
			TextView money;
			TextView time;
			TextView sumRed;
			TextView yiLingRed;
			TextView yiLingWan;
			TextView quQiang;
		}
	}
	@Override
	public void onRefresh() {
		// Order matters here: initData builds its request from pageindex, so the cursor and list
		// must be reset first.
		pageindex = 0;
		list.clear();
		adapter.notifyDataSetChanged();
		initData();
	}
	@Override
	public void onLoadMore() {
		// Uses pageindex from the last non-empty reply, so the new rows are appended after the
		// existing ones.
		initData();
	}
	private void stopLoading() {
		// Both indicators are stopped because the handler cannot tell whether a refresh or a
		// load-more started the request.
		customListView.stopRefresh();
		customListView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		customListView.setRefreshTime(strDate);
	}
}
