/*
 * Shows the user's personal album as a two-column waterfall of photos, loaded page by page from
 * the server. doRequestData is the one loader, used for the first load, pull-to-refresh, load-more
 * at the bottom and the reload after an upload. bRefresh decides whether it asks from id 0 or from
 * the last_pic_id cursor, bRequest blocks overlapping load-more calls, and bFirstTime shows the
 * progress dialog on the first load only. StaggeredAdapter draws photoWallList, the same list that
 * is passed to PhotoSlidingActivity when a photo is tapped. The add button opens a popup whose
 * camera and gallery choices start an upload for result, and a successful result triggers a
 * refresh.
 */
package com.zalvavan.jiajiabang.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsPicListEntity;
import com.zalvavan.jiajiabang.models.AlbumsPicPhotoWallEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.waterfall_internal_lib.PLA_AbsListView;
import com.zalvavan.jiajiabang.waterfall_internal_lib.PLA_AdapterView;
import com.zalvavan.jiajiabang.waterfall_view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PersonalAlbumsSettingActivity extends
		ActionBarFragmentActivity implements  View.OnClickListener, XListView.IXListViewListener{
	
	XListView xListView;
	
	/**
	 * Each column is half the display width; for example, a 1080 px wide screen gives 540.
	 */
	int itemWidth;
	
	/**
	 * Set by onRefresh and after a successful upload; it makes the next request start from id 0
	 * and replace the list instead of appending to it.
	 */
	boolean bRefresh;
	boolean bFirstTime = true;
	
	StaggeredAdapter staggeredAdapter;
	
	/**
	 * pic_id of the last photo in the most recent non-empty page, sent as the cursor for the next
	 * page; set back to 0 when a refresh succeeds.
	 */
	int last_pic_id;
	
	/**
	 * True from the moment a request is sent until any callback runs; only the load-more check
	 * reads it.
	 */
	boolean bRequest;
	
	/**
	 * The one backing list: the adapter draws from it, refreshes clear it, pages append to it, and
	 * it is passed whole to the sliding viewer.
	 */
	ArrayList<AlbumsPicPhotoWallEntity> photoWallList = new ArrayList<AlbumsPicPhotoWallEntity>();
	
	@Override
	public void onRefresh() {
		bRefresh = true;
		doRequestData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_albums_setting);
		
		Button leftButton = (Button)findViewById(R.id.actionbar_left);
		Button rightButton = (Button)findViewById(R.id.actionbar_right);
		TextView titleView = (TextView)findViewById(R.id.actionbar_title);
		
		leftButton.setText(R.string.back);
		leftButton.setOnClickListener(this);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.add);
		rightButton.setOnClickListener(this);
		titleView.setText(R.string.personal_albums);
		
		int COLUMN_COUNT = 2;
		Display display = getWindowManager().getDefaultDisplay();
		itemWidth = display.getWidth() / COLUMN_COUNT;
		
		xListView = (XListView)findViewById(R.id.listView);
		xListView.setXListViewListener(this);
		
		staggeredAdapter = new StaggeredAdapter();
		xListView.setAdapter(staggeredAdapter);
		xListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position,
					long id)
			{
				//此处对position进行减操作,因为之前有head列表，所以不可能去点击head条目
				if(position > 2)
				{
					Intent intent = new Intent(PersonalAlbumsSettingActivity.this,
				                                  PhotoSlidingActivity.class);
					// Sends the full list, the tapped index and the current page cursor together.
					intent.putExtra("photoWallList", photoWallList);
					intent.putExtra("cur_index", position-3);
					intent.putExtra("last_pic_id", last_pic_id);
	              	startActivity(intent);
				}
			}
		});
		
		xListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener()
		{

			// Updated on every onScroll call, so it tells whether the last item was visible when
			// scrolling stopped.
			boolean isEnd = false;
			
			@Override
			public void onScrollStateChanged(PLA_AbsListView view, int scrollState)
			{
				// 滚动停止在底部且还有下一页时加载更多
				if(scrollState  == 0 && isEnd)
				{
					// A size that is a multiple of 20 is taken to mean the last page was full and
					// more may follow: 40 photos triggers a request, 37 does not. bRequest stops a
					// second request while one is still running.
					if (photoWallList != null && photoWallList.size() != 0
							&& (photoWallList.size()%20 == 0) && !bRequest) {
						doRequestData();
					}
				}
			}
			
			@Override
			public void onScroll(PLA_AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// For example, first visible item 10 with 6 visible out of 16 total gives 10 + 6 =
				// 16, so the list is at its end.
				isEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
			}
		});
		
		doRequestData();
	}
	
	@Override
	public void onClick(View v)
	{
		int tag = v.getId();
		switch (tag)
		{
			case R.id.actionbar_left:
				finish();
				break;
			case R.id.actionbar_right:
				showPopupWindow();
				break;
			default:
				break;
		}
	}
	
	public class StaggeredAdapter extends BaseAdapter
	{
		class ViewHolder{
			ImageView  imageView;
			TextView nameText;
			TextView dateText;
			ImageView timeIcon;
			TextView timeText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			AlbumsPicPhotoWallEntity entity = photoWallList.get(position);
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(PersonalAlbumsSettingActivity.this).inflate(R.layout.photo_wall_item, null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
				holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
				holder.timeIcon = (ImageView) convertView.findViewById(R.id.timeIcon);
				holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// Visibility is reset on every bind because a recycled view can still have the date
			// hidden from its previous item.
			holder.nameText.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
			holder.timeIcon.setVisibility(View.GONE);
			holder.dateText.setVisibility(View.VISIBLE);
			
			
			
			RelativeLayout.LayoutParams params;

			if(entity.height!=0 && entity.width!=0)
			{
				// Keeps the photo's aspect ratio at column width: with a 540 px column, an image
				// 800 wide and 600 high gets 600*540/800 = 405 px. Multiplying before dividing
				// keeps integer precision.
				int itemHeight = entity.height*itemWidth/entity.width;			
				params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
			}else{
				// If either dimension is unknown (0), the scaling is skipped, which also avoids
				// dividing by zero, and the view wraps its content.
				params = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}

			holder.imageView.setLayoutParams(params);
			
			if(!TextUtils.isEmpty(entity.imgUrl))
			{
				ImageLoader.getInstance().displayImage(entity.imgUrl, holder.imageView);
			}
			else
			{
				// Cancels any load still pending for this recycled view so that the previous
				// item's photo cannot land on it.
				ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
				holder.imageView.setImageDrawable(null);
			}
			
			if(entity.dateline!=0)
			{
				//创建格式化时间格式
				SimpleDateFormat formatter_y_m_d  = new SimpleDateFormat ("yyyy-MM-dd",Locale.CHINA);
				//设置显示到条目上
				String dateStr = formatter_y_m_d.format(new Date(entity.dateline*1000l));
				holder.dateText.setText(dateStr);
			}
			else
			{
				holder.dateText.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		@Override
		public int getCount()
		{
			return photoWallList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return photoWallList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

	}

	
	private void doRequestData()
	{
		// Set before the call and cleared in every callback.
		bRequest = true;
		int id = 0;
		if (bRefresh)
		{
			id = 0;
		}
		else
		{
			id = last_pic_id;
		}
		
		if (bFirstTime)
		{
			showProgress(R.string.loading);
		}
		
		// Captured when the request is sent, so the success callback knows whether this response
		// belongs to a refresh.
		final boolean refreshing = bRefresh;
		CommunityHttpClient.personalbum(this, id, new CommunityHttpResponseHandler<AlbumsPicListEntity>()
		{
			@Override
			public void onSuccess(AlbumsPicListEntity response)
			{
				bRequest = false;
				if (bFirstTime)
				{
					closeProgress();
					bFirstTime = false;
				}
				
				if(refreshing)
				{
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.CHINA);
					String currTime = formatter.format(new Date());
					xListView.setRefreshTime(currTime);
					xListView.stopRefresh();
					bRefresh= false;
					// The old photos are cleared only once the refresh response arrives, so they
					// stay visible while it is loading.
					photoWallList.clear();
					last_pic_id = 0;
				}
			
				if(response!=null)
				{
					if(response.photoWallList!=null && response.photoWallList.size()>0)
					{
						photoWallList.addAll(response.photoWallList);
						int size = response.photoWallList.size();
						// The new cursor is the pic_id of the last element of this page; an empty
						// page leaves the cursor as it was.
						last_pic_id =response.photoWallList.get(size-1).pic_id;
					}
					
				}
				
				
				// When the list is still empty after merging, the list footer shows a no-photos
				// message.
				if( photoWallList.size() > 0)
				{
					xListView.setEmptyTipFooterViewVisible(false, null);
					
				}else{
					xListView.setEmptyTipFooterViewVisible(true, "还没有任何照片哦!");
				}
				
				staggeredAdapter.notifyDataSetChanged();
				
			}
			
			@Override
			public void onFailure(ErrorEntity errorInfo)
			{
				bRequest = false;
				if (bFirstTime)
				{
					closeProgress();
					bFirstTime = false;
				}
				
				if(bRefresh)
				{
					xListView.stopRefresh();
					bRefresh= false;

				}
				
				if( photoWallList.size() > 0)
				{
					xListView.setEmptyTipFooterViewVisible(false, null);
					
				}else{
					xListView.setEmptyTipFooterViewVisible(true, "还没有任何照片哦!");
				}
				
				// Apart from this error-code check, which calls the application's invalidUser,
				// this overload matches the Object overload below.
				if(errorInfo.errCode.equals("000001"))
				{
					CustomApplication app = (CustomApplication)getApplication();
					app.invalidUser(PersonalAlbumsSettingActivity.this);
				}
			}
			
			@Override
			public void onFailure(Object errorInfo)
			{
				bRequest = false;
				if (bFirstTime)
				{
					closeProgress();
					bFirstTime = false;
				}
				
				if(bRefresh)
				{
					xListView.stopRefresh();
					bRefresh= false;

				}
				if( photoWallList.size() > 0)
				{
					xListView.setEmptyTipFooterViewVisible(false, null);
					
				}else{
					xListView.setEmptyTipFooterViewVisible(true, "还没有任何照片哦!");
				}
			}
		});
	}
	
	private void showPopupWindow()
	{
		LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.head_img_popupwindow, null);
	    final PopupWindow mPopupWindow = new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Focusable and outside-touchable together with a background drawable let a tap outside
	    // the popup dismiss it.
	    mPopupWindow.setFocusable(true);
	    mPopupWindow.setOutsideTouchable(true);
	    mPopupWindow.update();
	    mPopupWindow.setBackgroundDrawable(new PaintDrawable());
	    mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
	    mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	    
	    assert layout != null;
	    View btTake = layout.findViewById(R.id.take_pic);
	    btTake.setOnClickListener(new View.OnClickListener() {
	         
	          @Override
	          public void onClick(View v)
	          {
	        	  	mPopupWindow.dismiss();
	        	  	startUpload(true);
	          }
	    });
	    View btChoose = layout.findViewById(R.id.choose_pic);
	    btChoose.setOnClickListener(new View.OnClickListener() {
	         
	          @Override
	          public void onClick(View v)
	          {
	        	  	mPopupWindow.dismiss();
	        	  	startUpload(false);
	          }
	    });
	    View btCancle = layout.findViewById(R.id.cancel);
	    btCancle.setOnClickListener(new View.OnClickListener() {
	         
	          @Override
	          public void onClick(View v)
	          {
	        	  	mPopupWindow.dismiss();
	          }
	    });

	}
	
	/**
	 * 拍照或从图库选照片，传到选定的相册；传完 1001 的结果刷新个人相册
	 */
	private void startUpload(boolean bCamera) {
		// Request code 1001 is the one onActivityResult checks for.
		Intent intent = new Intent(this, UploadPhraseActivity.class);
		intent.putExtra("upload_from_where", 2002);
		intent.putExtra("from_gallery_of_camera", bCamera);
		startActivityForResult(intent, 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The non-short-circuit & evaluates both comparisons, and gives the same result as &&
		// here.
		boolean bStatus = (requestCode == 1001) & (resultCode == Activity.RESULT_OK);
		if (bStatus) {
			// Reloads from the first page, replacing the list so the new photo can appear.
			bRefresh = true;
			doRequestData();
		}
	}
}
