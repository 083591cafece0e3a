/*
 * Shows the albums the user has joined as a pull-to-refresh list that loads further pages when
 * scrolled to the bottom. doRequestData is the single loader: a refresh asks for id 0 and replaces
 * the list, while a page load passes the last album's gid and appends. The shared flags bRefresh,
 * bLoadingMore and refreshSeq let late responses be dropped. Tapping a row opens
 * AlbumsPhotoListActivity, and its result either removes the album or moves it to the top.
 * updateMsgNum clears unread message counts from outside.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsEntity;
import com.zalvavan.jiajiabang.models.AlbumsListEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.views.PullDownViewForListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class JoinedAlbumsListFragment extends BaseFragment {
	
	/**
	 * Holds the albums in display order; the adapter reads it directly, so any change must be
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<AlbumsEntity> albumsList  = new ArrayList<AlbumsEntity>();
	JoinedAlbumsAdapter adapter;
	PullDownViewForListView pullDownViewForListView;
	/**
	 * Set before a refresh request and cleared only when that refresh's response or failure is
	 * handled, so it also marks a refresh as pending.
	 */
	boolean bRefresh;
	/**
	 * Paging cursor: the gid of the last album appended, reset to 0 when a refresh replaces the
	 * list.
	 */
	int id_min;
	/**
	 * Bumped on every refresh request so responses from older requests can be told apart.
	 */
	int refreshSeq;
	/**
	 * Set by the scroll listener before a page load and cleared by every response path, so only
	 * one page load runs at a time.
	 */
	boolean bLoadingMore;
	/**
	 * Footer shown only while the list is empty, acting as the empty-state view.
	 */
	View footerView;
	
	public void getNewMsg(){
		bRefresh = true;
		doRequestData();
	}
	
	/**
	 * A gid of 0 clears the message count on every album; otherwise only matching albums are
	 * cleared, and the list is redrawn only if one was found.
	 */
	public void updateMsgNum(int gid){
		
		if(albumsList == null){
			return;
		}
		if(gid == 0){
			for(AlbumsEntity alb:albumsList){
				alb.countMes = 0;
			}
			adapter.notifyDataSetChanged();
			return;
		}
		boolean bSeekout = false;
		for(AlbumsEntity alb:albumsList){
			if(alb.gid==gid){
				bSeekout = true;
				alb.countMes = 0;
			}
		}
		if(bSeekout){
			adapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_joined_albums, container, false);
		
		assert view != null;
		
		pullDownViewForListView = (PullDownViewForListView) view.findViewById(R.id.pull_down_view);
		pullDownViewForListView.setUpdateHandle(new PullDownViewForListView.UpdateHandle() {
			
			public void onUpdate() {
				bRefresh = true;
				doRequestData();
			}
		});
		// The initial load at the end of this method runs with bRefresh false, so it takes the
		// page path with id_min still 0 and does not bump refreshSeq.
		ListView listView = (ListView) view.findViewById(R.id.listView);
		
		//添加底部布局
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_joined_albums_listview_rooter, null);
		View footerView2 = LayoutInflater.from(getActivity()).inflate(R.layout.space_view, null);
		listView.addFooterView(footerView);
		listView.addFooterView(footerView2);
		
		adapter = new JoinedAlbumsAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(lvScrollListener);
		// Footers sit after the album rows, so the size check ignores taps on them.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				
				if (i < albumsList.size()) {
					albumsList.get(i).countDyns = 0;
					adapter.notifyDataSetChanged();
					
					Intent intent = new Intent(getActivity(), AlbumsPhotoListActivity.class);
					intent.putExtra("gid", albumsList.get(i).gid);
					intent.putExtra("albums_name", albumsList.get(i).name);
					// Request code 1008 is what onActivityResult matches to handle deletion or
					// pinning of this album.
					startActivityForResult(intent, 1008);
				}
			}
		});
		
		doRequestData();
		return view;
	}

	private void doRequestData() {
		// With 25 albums loaded whose last gid is 812, a page load sends 812, while any refresh
		// sends 0.
		int id = 0;
		if (bRefresh) {
			id = 0;
			refreshSeq++;
		} else {
			id = id_min;
		}
		final boolean isRefresh = bRefresh;
		final int seq = refreshSeq;
		CommunityHttpClient.albumlist(getActivity(), 1, id, null, 0,
				new CommunityHttpResponseHandler<AlbumsListEntity>() {

					public void onSuccess(AlbumsListEntity response) {
						bLoadingMore = false;
						// Drops the response if a newer refresh was started after this request, or
						// if this page load returns while a refresh is pending, so stale pages are
						// never appended to a freshly cleared list.
						if (seq != refreshSeq || (!isRefresh && bRefresh)) {
							return;
						}
						if (isRefresh) {
							albumsList.clear();
							id_min = 0;
							bRefresh = false;
							pullDownViewForListView.endUpdate();
						}

						if (response != null && response.albumsList.size() > 0) {
							albumsList.addAll(response.albumsList);
							int len_id = response.albumsList.size(); 
							// The last album of each page becomes the cursor for the next page
							// request.
							id_min = response.albumsList.get(len_id-1).gid;
						}

						if (albumsList.size() > 0) {
							footerView.setVisibility(View.GONE);
						} else {
							footerView.setVisibility(View.VISIBLE);
						}
						
						adapter.notifyDataSetChanged();
					}

					public void onFailure(ErrorEntity errorInfo) {
						bLoadingMore = false;
						if (isRefresh && seq == refreshSeq) {
							bRefresh = false;
							pullDownViewForListView.endUpdate();
						}
						// The error code check hands the user to invalidUser on the application
						// object.
						if(errorInfo.errCode.equals("000001")){
							//用户无效，重新登录
							CustomApplication application = (CustomApplication)getActivity().getApplication();
							application.invalidUser(getActivity());
						}
						if (albumsList.size() > 0) {
							footerView.setVisibility(View.GONE);
						} else {
							footerView.setVisibility(View.VISIBLE);
						}
						
					}
					
					public void onFailure(Object errorInfo)
					{
						bLoadingMore = false;
						if (isRefresh && seq == refreshSeq) {
							bRefresh = false;
							pullDownViewForListView.endUpdate();
						}
						if (albumsList.size() > 0) {
							footerView.setVisibility(View.GONE);
						} else {
							footerView.setVisibility(View.VISIBLE);
						}
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1008) {
			// A back_mode of 1011 means the album was deleted; any other mode may ask for the
			// album to be pinned to the top.
			int mode = data.getIntExtra("back_mode", 0);
			if (mode == 1011) { //删除相册，返回
				int albums_gid = data.getIntExtra("albums_gid", 0);
				if (albums_gid != 0) {
					AlbumsEntity albums_del = null;
					// The loop keeps the last match, so only one entry is removed even if a gid
					// repeats.
					for(AlbumsEntity albums:albumsList){
						if (albums.gid == albums_gid) {
							albums_del = albums;
						}
					}
					if (albums_del != null) {
						albumsList.remove(albums_del);
						adapter.notifyDataSetChanged();
						if (albumsList.size() > 0) {
							footerView.setVisibility(View.GONE);
						}else{
							footerView.setVisibility(View.VISIBLE);
						}
					}
				}
			}else { //其他返回，按需置顶相册
				int albums_gid = data.getIntExtra("albums_gid", 0);
				if (albums_gid != 0) {
					AlbumsEntity albums_part = null;
					for(AlbumsEntity albums:albumsList){
						if (albums.gid == albums_gid) {
							albums_part = albums;
						}
					}
					if (albums_part != null) {
						boolean bSetTop = data.getBooleanExtra("b_set_top", false);
						if (bSetTop) {
							// Removing then inserting at index 0 moves the album to the first row
							// without duplicating it.
							albumsList.remove(albums_part);
							albumsList.add(0, albums_part);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Renders albumsList rows; getItemId just returns the position, so ids are not stable across
	 * list changes.
	 */
	public class JoinedAlbumsAdapter extends BaseAdapter  {

		private LayoutInflater  inflater;
		
		public JoinedAlbumsAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return albumsList.size();
		}

		@Override
		public Object getItem(int i) {
			return albumsList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.albums_listview_item, null);
				viewHolder = new ViewHolder();
				/*得到各控件的对象*/
				assert convertView != null;
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.dateline = (TextView) convertView.findViewById(R.id.time);
				viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
				viewHolder.peopleNum = (TextView) convertView.findViewById(R.id.peopleNum);
				viewHolder.commentNum = (TextView) convertView.findViewById(R.id.commentNum);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			AlbumsEntity albums = albumsList.get(position);

			if (!TextUtils.isEmpty(albums.name)) {
				viewHolder.name.setText(albums.name);
			}else {
				viewHolder.name.setText("");
			}
			if (albums.dateline > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				// dateline is in seconds; the long literal makes the multiplication to
				// milliseconds happen in long arithmetic, avoiding int overflow.
				String str = sdf.format(new Date(albums.dateline*1000L));
				viewHolder.dateline.setText(str);
			}else {
				viewHolder.dateline.setText("");
			}
			
			// The badge shows dynamics plus messages, e.g. 3 and 2 give 5; row taps and
			// updateMsgNum each zero one of the two.
			int num = albums.countDyns + albums.countMes;
			viewHolder.commentNum.setText(num + "");
			viewHolder.peopleNum.setText(albums.countMems + "人");
			
			/*加载默认封面图片*/
			Bitmap defaultImage =BitmapFactory.decodeResource(getResources(), R.drawable.jxc_morenfengmian1);
			viewHolder.cover.setImageBitmap(defaultImage);
			if(!TextUtils.isEmpty(albums.cover)){
				ImageLoader.getInstance().displayImage(albums.cover, viewHolder.cover);
			}
			return convertView;
		}
	}
	
	private class ViewHolder{

		TextView name;
		TextView dateline;
		ImageView cover;
		TextView peopleNum;
		TextView commentNum;
		
	}
	
	//ListView滚动监听
	private AbsListView.OnScrollListener lvScrollListener = new AbsListView.OnScrollListener() {
		
		// Updated on every scroll event and read when scrolling stops.
		boolean isEnd = false;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE && isEnd) {
				// Only a list size that is a multiple of 20 triggers another page; for example 40
				// albums loads more, while 35 is taken as the last page.
				if (albumsList != null && albumsList.size() != 0 && albumsList.size()%20 == 0 && !bLoadingMore) {
					bLoadingMore = true;
					doRequestData();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// True when the last adapter item, counting the footers, is visible.
			isEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
		}
		
	};
	

}
