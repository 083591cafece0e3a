/*
 * Shows the members of one activity as a paged, pull-to-refresh list. The activity id from the
 * launching intent and a cursor are posted to the "getJoinMoreList" request. Each successful reply
 * appends its rows to datas and stores the cursor the server returns, which the next load-more
 * sends back. A refresh resets the cursor to 0 and empties the list before asking again. The inner
 * adapter draws each row from datas, starting with a shared default avatar and swapping in a
 * rounded copy of the remote one once it loads.
 */
package com.zalvavan.jiajiabang.bang;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.JoinMoreEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JoinMoreListActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener{

	private XListView listView;
	private LayoutInflater inflater;
	private JoinMoreAdapter adapter;
	private ArrayList<Object> datas;
	/**
	 * Decoded once in onCreate and reused by every row as the placeholder avatar.
	 */
	private Bitmap defalutFace;
	private String activityId;
	/**
	 * Cursor sent with the next request; 0 asks for the first page, and it is replaced only by a
	 * successful reply with a non-null list.
	 */
	private int nextCursor = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.join_more_list_layout, 4);
		activityId = getIntent().getStringExtra("activityId");
		defalutFace = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
		inflater = LayoutInflater.from(this);
		datas = new ArrayList<Object>();
		adapter = new JoinMoreAdapter();
		initView();
		initData();
		super.onCreate(savedInstanceState);
	}
	
	private void initView(){
		listView = (XListView) findViewById(R.id.list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		title.setText("活动成员");
	}
	private void initData(){
		showProgress();
		// The parameter array is built when initData runs, so the request carries the cursor as it
		// is at that moment; e.g. after a reply whose next cursor is 20, onLoadMore sends "20".
		HttpClientManager.postRequest(this, "getJoinMoreList", new HttpClientHandler(new JoinMoreEntity()) {
			
			@SuppressWarnings("unchecked")
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				// Both indicators stop whatever the result code, so a failed request does not
				// leave the header or footer spinning.
				stopLoading();
				switch (message.getResultCode()) {
				case 200:
					List<Object> list = (List<Object>) message.getData();
					if(list != null){
						// A null list leaves both the cursor and the shown rows unchanged.
						nextCursor = message.getNextCursor();
						datas.addAll(list);
						adapter.notifyDataSetChanged();
					}
					break;

				default:
					MessageDialog.show(JoinMoreListActivity.this, message.getResultMsg());
					break;
				}
			}
		}, new String[]{"activityId",activityId,"nextCursor",nextCursor+""});
	}
	@Override
	public void onRefresh() {
		nextCursor = 0;
		// Cleared and redrawn before the request, so the old rows vanish at once rather than when
		// the reply arrives.
		datas.clear();
		adapter.notifyDataSetChanged();
		initData();
	}

	@Override
	public void onLoadMore() {
		// Re-sends with the current cursor; the reply is appended after the existing rows.
		initData();
	}
	/**
	 * 停止刷新或加载更多
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();

		// Full date and full time in the Chinese locale label the list's last refresh.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}
	
	private class JoinMoreAdapter extends BaseAdapter{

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
			// The cast requires every entry in datas to be a JoinMoreEntity.
			JoinMoreEntity data = (JoinMoreEntity) datas.get(position);
			HolderView holder;
			if(convertView == null){
				holder = new HolderView();
				convertView = inflater.inflate(R.layout.join_more_list_item_layout, null);
				holder.face = (ImageView) convertView.findViewById(R.id.face);
				holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				convertView.setTag(holder);
			}else {
				holder = (HolderView) convertView.getTag();
			}
			String face = data.getFace();
			// Reset to the default first because a recycled row still holds the previous member's
			// picture; the remote image, if any, replaces it only after loading.
			holder.face.setImageBitmap(defalutFace);
			holder.nickname.setText(data.getNickname());
			if (!TextUtils.isEmpty(face)) {
				ImageLoader.getInstance().displayImage(Constants.getOriginalImage(face), holder.face,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						// The loaded image is rounded before display; a null result keeps the
						// default avatar.
						if(loadedImage != null){
							Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
							((ImageView)view).setImageBitmap(roundBitmap);
						}
					}
				});
			}
			return convertView;
		}
		
	}
	/**
	 * Caches the row's two views in the inflated view's tag, so findViewById runs once per
	 * inflated row.
	 */
	private class HolderView{
		private ImageView face;
		private TextView nickname;
	}
	
	
}
