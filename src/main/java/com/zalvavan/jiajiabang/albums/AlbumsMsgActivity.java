/*
 * Shows a server-backed, paged list of album messages with pull-down refresh, more loading,
 * per-row swipe-to-delete and a clear-all button. More loading comes from scrolling to the bottom
 * when gid is 0, and from tapping a list footer otherwise. Every fetch goes through
 * doRequestMsgData, which sends id_min as a cursor (the id of the last message received) unless
 * bRefresh asks it to restart from 0 and replace the list. The flags bFirstTime, bRefresh and
 * bLoadingMore are set by UI callbacks and reset by the response handlers. The adapter reads
 * msgList directly, so each change to it is followed by notifyDataSetChanged.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.MsgEntity;
import com.zalvavan.jiajiabang.models.MsgListEntity;
import com.zalvavan.jiajiabang.models.SimpleUserEntity;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.PullDownViewForListView;

import java.util.ArrayList;

public class AlbumsMsgActivity extends ActionBarFragmentActivity implements OnClickListener{

	private AlbumsMsgAdapter adapter;
	/**
	 * Backing list for the adapter. Each page is appended to it; it is cleared on a refresh
	 * response, on the first footer tap and on a successful clear-all.
	 */
	public ArrayList<MsgEntity> msgList = new ArrayList<MsgEntity>();
	private PullDownViewForListView pullDownViewForListView;
	/**
	 * Set by pull-down. The next request then sends id 0, and its success handler clears the list
	 * before adding the new page.
	 */
	private boolean bRefresh;
	/**
	 * Keeps the scroll listener from starting a second load while one is running. Every response
	 * callback resets it.
	 */
	private boolean bLoadingMore;
	private int gid; //这是班级相册的情况下 如果gid是0为私有相册 否则集体相册
	private int type; //0是私信 1是公共消息
	/**
	 * Paging cursor, starting at 0. For example, if a page ends with a message whose id is 57, the
	 * next non-refresh request sends 57.
	 */
	private int id_min;
	/**
	 * The loading dialog is shown only while this is true, so only the first request shows it.
	 * Whichever callback answers first clears it.
	 */
	private boolean bFirstTime = true;
	/**
	 * The first footer tap drops the rows loaded at start and resets the cursor, so footer paging
	 * restarts from id 0.
	 */
	private boolean bFirstMore = true;
	/**
	 * Views of the one row whose delete button is open, or null when no row has it open. They live
	 * on the activity, so any row's touch release can close them.
	 */
	private ImageView image;
	private Button delBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albums_msg);
		
		Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		Button rightBtn = (Button) findViewById(R.id.actionbar_right);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		
		leftBtn.setText(R.string.back);
		leftBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(R.string.empty);
		rightBtn.setOnClickListener(this);
		title.setText(R.string.message);
		
		
		// Chooses the message type for the first request only: 0 when gid is 0, 1 otherwise.
		gid = getIntent().getIntExtra("gid", 0);
		if(gid == 0){
			type = 0;
		}else{
			type = 1;
		}
		
		pullDownViewForListView = (PullDownViewForListView) findViewById(R.id.pull_down_view);
		// A refresh also sets type to 0, and that value stays for all later requests.
		pullDownViewForListView.setUpdateHandle(new PullDownViewForListView.UpdateHandle(){
			@Override
			public void onUpdate() {
				bRefresh = true;
				type = 0;
				doRequestMsgData();
			}
		});
		
		// set Adapter
		ListView listView = (ListView)findViewById(R.id.listview);
		// Only group albums get the footer. Private albums page through the scroll listener set
		// below.
		if(gid != 0){
			View footerView = LayoutInflater.from(this).
					inflate(R.layout.activity_albums_msg_list_item_footer, null);
			listView.addFooterView(footerView);
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					type = 0;
					if(bFirstMore){
						id_min = 0;
						msgList.clear();
						adapter.notifyDataSetChanged();
						bFirstMore = false;
					}
					doRequestMsgData();
				}
			});
		}
		adapter = new AlbumsMsgAdapter();
		listView.setAdapter(adapter);
		if(gid == 0){
			listView.setOnScrollListener(lvScrollListener);
		}
		
		// This first request sends id 0 and shows the loading dialog because bFirstTime is still
		// true.
		doRequestMsgData();
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId();
		switch (tag) {
	        case R.id.actionbar_left:
				finish();
				break;
	        case R.id.actionbar_right:
	        	//清空全部消息
				doDelMsgData(0, gid, 1, -1);
				break;
			default:
				break;
		}
	}

	private OnScrollListener lvScrollListener = new OnScrollListener() {

		boolean isEnd = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState){
				case OnScrollListener.SCROLL_STATE_FLING:{
					break;
				}
				case OnScrollListener.SCROLL_STATE_IDLE: {
					// isEnd comes from the latest onScroll. A load starts only when the list is
					// non-empty, no load is running and its size is a multiple of 20. So 40 rows
					// trigger a request, while 37 rows never do.
					if(isEnd){
						if(msgList==null || msgList.size()==0){
							
						}else if(msgList.size()%20 != 0 || bLoadingMore){
							
						}else{
							//需要请求
							bLoadingMore = true;
							doRequestMsgData();
						}
					}
					break;
				}
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{
					break;
				}
			}
		}

		/**
		 * firstVisibleItem +visibleItemCount == totalItemCount 滑动到底部
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// True when the last row is on screen, for example 15 + 5 == 20.
			this.isEnd = ((firstVisibleItem +visibleItemCount) == totalItemCount);
		}

	};

	private void doRequestMsgData(){
		if(bFirstTime){
			showProgress(R.string.loading);
		}
		int id;
		if(bRefresh){
			id = 0;
		}else{
			id = id_min;
		}
		// Captured so the success handler knows this response answers a refresh. The failure
		// handlers read the live bRefresh field instead.
		final boolean refreshing = bRefresh;
		CommunityHttpClient.meslist(this, gid, type, id, new CommunityHttpResponseHandler<MsgListEntity>(){
			@Override
			public void onSuccess(MsgListEntity response) {
				bLoadingMore = false;
				if(refreshing){
					pullDownViewForListView.endUpdate();
					// The old rows stay on screen until the refresh answer arrives and are
					// replaced only here.
					msgList.clear();
					id_min = 0;
					bRefresh = false;
				}
				if(bFirstTime){
					closeProgress();
					bFirstTime = false;
				}
				// A null or empty page leaves id_min unchanged and shows a no-more-messages toast.
				// After a refresh this leaves the list empty.
				if(response!=null && response.msgList!=null && response.msgList.size()>0){
					msgList.addAll(response.msgList);
					int size = response.msgList.size();
					id_min = response.msgList.get(size-1).id;
				}else{
					Toast.makeText(AlbumsMsgActivity.this, "没有更多消息", Toast.LENGTH_LONG).show();
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) {
				bLoadingMore = false;
				//提示错误信息
				if(bFirstTime){
					closeProgress();
					bFirstTime = false;
				}
				// On failure, list contents and cursor are kept. Only the progress and refresh
				// state are closed.
				if(bRefresh){
					bRefresh = false;
					pullDownViewForListView.endUpdate();
				}
				Toast.makeText(AlbumsMsgActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				// For this error code the current user is handed to the application's invalidUser.
				if(errorInfo.errCode.equals("000001")){
					CustomApplication app = (CustomApplication) getApplication();
					app.invalidUser(AlbumsMsgActivity.this);
				}
			}

			@Override
			public void onFailure(Object errorInfo) {
				bLoadingMore = false;
				if(bFirstTime){
					closeProgress();
					bFirstTime = false;
				}
				if(bRefresh){
					bRefresh = false;
					pullDownViewForListView.endUpdate();
				}
			}
			
		});
	}
	
	/**
	 * The gid parameter hides the field. id, gid and type go to delmes unchanged, and position -1
	 * stands for clear-all.
	 */
	private void doDelMsgData(int id, int gid, int type, final int position){
		showProgress(R.string.is_commiting);
		// The message object is taken before the request is sent. Removal therefore targets that
		// object even if a refresh reorders msgList meanwhile; remove does nothing if it is gone.
		final MsgEntity target = position == -1 ? null : msgList.get(position);
		CommunityHttpClient.delmes(this, id, gid, type, new CommunityHttpResponseHandler<ErrorEntity>(){
			@Override
			public void onSuccess(ErrorEntity response) {
				closeProgress();
				// Position -1 marks the clear-all request. Otherwise the message that was at
				// position is removed only after the server confirms.
				if(position == -1){
					msgList.clear();
				}else{
					msgList.remove(target);
				}
				adapter.notifyDataSetChanged();
				Toast.makeText(AlbumsMsgActivity.this, "操作成功", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) {
				closeProgress();
				Toast.makeText(AlbumsMsgActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				if(errorInfo.errCode.equals("000001")){
					CustomApplication app = (CustomApplication) getApplication();
					app.invalidUser(AlbumsMsgActivity.this);
				}
			}

			@Override
			public void onFailure(Object errorInfo) {
				closeProgress();
			}
		});
	}
	
	private class ViewHolder {   
	       TextView content;  
	       TextView time;
	       ImageView headImg;
	       ImageView image;
	       TextView name;
	       ImageView praiseImg;
	       Button delBtn;
	       ImageView dotted_line;
	       RelativeLayout msg_item_layout;
	       
	       
	}
	/**
	 * Adapter over msgList. getItem and getItemId both return the position, not the message.
	 */
	public class AlbumsMsgAdapter extends BaseAdapter {

		/**
		 * Stored on the adapter, not per row, so a press on one row and a release on another are
		 * compared with each other.
		 */
		private float downX, upX;

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;

			if(convertView == null){
				convertView = LayoutInflater.from(AlbumsMsgActivity.this).inflate(R.layout.activity_albums_msg_item, null);
				
				holder = new ViewHolder();
				holder.headImg = (ImageView)convertView.findViewById(R.id.headImg);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.time = (TextView)convertView.findViewById(R.id.time);
				holder.praiseImg = (ImageView)convertView.findViewById(R.id.praise);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				holder.delBtn = (Button)convertView.findViewById(R.id.delBtn);
				holder.dotted_line = (ImageView)convertView.findViewById(R.id.dotted_line);
				holder.msg_item_layout = (RelativeLayout) convertView.findViewById(R.id.msg_item_layout);
				
				convertView.setTag(holder);
			}else {  
	            holder = (ViewHolder) convertView.getTag();             
	        }  
			Drawable bg = holder.dotted_line.getBackground();
			if (bg != null) {
				if (bg instanceof BitmapDrawable) {
					BitmapDrawable bmp = (BitmapDrawable) bg;
					bmp.mutate(); // make sure that we aren't sharing state anymore
					bmp.setTileModeXY(TileMode.REPEAT,TileMode.REPEAT);
				}
			}
			
			final MsgEntity msgEntity = msgList.get(position);
			// Type 1 shows the text with emoji spans and hides the praise icon. Type 2 shows the
			// praise icon instead. Any other type leaves these two views as the recycled row had
			// them.
			if(msgEntity.type == 1 || msgEntity.type == 2){
				if(msgEntity.type == 1){
					holder.content.setVisibility(View.VISIBLE);
					holder.praiseImg.setVisibility(View.GONE);
					if(!TextUtils.isEmpty(msgEntity.content)){
						SpannableString spannableString = EmojiHelper.getInstance(AlbumsMsgActivity.this.getApplicationContext()).getExpressionString(msgEntity.content);
						holder.content.setText(spannableString);
					}else{
						holder.content.setText("");
					}
				}else{
					holder.content.setVisibility(View.GONE);
					holder.praiseImg.setVisibility(View.VISIBLE);
				}
			}
			if(msgEntity.dateline != 0){
				holder.time.setText(Utils.getStandardDate(msgEntity.dateline));
			}else{
				holder.time.setText("");
			}
			
			// Cleared first so a recycled row doesn't keep the previous bitmap while the loader
			// works or when imgUrl is empty.
			holder.image.setImageBitmap(null);
			if(!TextUtils.isEmpty(msgEntity.imgUrl)){
				ImageLoader.getInstance().displayImage(msgEntity.imgUrl, holder.image);
			}
			final ViewHolder delHolder = holder;
			// Closes this row's delete state and forgets the open row. It then asks the server to
			// delete with type 0; the row disappears only after success.
			holder.delBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delHolder.delBtn.setVisibility(View.GONE);
					delHolder.image.setVisibility(View.VISIBLE);
					image = null;
					delBtn = null;
					doDelMsgData(msgEntity.id, gid, 0, position);
				}
			});
			
			// The default avatar is decoded again on every bind and replaced when user.face loads.
			// When user is null, the name view keeps whatever text it had.
			Bitmap bitmapDefaultHead= BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
			holder.headImg.setImageBitmap(bitmapDefaultHead);
			
			SimpleUserEntity user = msgEntity.user;
			if(user != null){
				if(!TextUtils.isEmpty(user.face)){
					ImageLoader.getInstance().displayImage(user.face, holder.headImg);
				}
				if(!TextUtils.isEmpty(user.mark_name)){
					holder.name.setText(user.mark_name);
				}else if(!TextUtils.isEmpty(user.nickname)){
					holder.name.setText(user.nickname);
				}else{
					holder.name.setText("");
				}
			}
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			final float density = dm.density;
			
			// The listener returns true for every event, so it handles taps itself rather than the
			// list's item clicks.
			convertView.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ViewHolder holder = (ViewHolder)v.getTag();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						downX = event.getX();
					}else if(event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL){
						upX = event.getX();
						
						// Any release first closes an open delete button. hasDel records that, so
						// the same tap does not also open the details screen.
						boolean hasDel = false;
						if(image != null){
							image.setVisibility(View.VISIBLE);
							delBtn.setVisibility(View.GONE);
							image = null;
							delBtn = null;
							hasDel = true;
						}
						
						// A horizontal move of more than 30 dp counts as a swipe; at density 2.0
						// that is over 60 px. The swipe opens the delete button on this row and
						// records it as the open row.
						if(Math.abs(downX - upX) > 30 * density){
							delHolder.delBtn.setVisibility(View.VISIBLE);
							delHolder.image.setVisibility(View.INVISIBLE);
							image = holder.image;
							delBtn = holder.delBtn;
						}else{//点击事件
							// Only ACTION_UP counts as a tap. A cancel without a swipe just closes
							// any open button.
							if(event.getAction() == MotionEvent.ACTION_UP){
								if(hasDel){
									return true;
								}
								//跳转到图片详情
								Intent intent = new Intent(AlbumsMsgActivity.this, PhotoDetailActivity.class);
								intent.putExtra("msg_user", msgEntity.user);
								intent.putExtra("msg_comment_id", msgEntity.commentID);
								intent.putExtra("record_id", msgEntity.recordId);
								startActivity(intent);
							}
						}
					}
					
					return true;
				}
			});
			return convertView;
	   }
	}
}
