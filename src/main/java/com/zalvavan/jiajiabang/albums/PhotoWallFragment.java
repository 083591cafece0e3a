/*
 * Shows a two-column staggered photo wall for one album group, whose id comes from the hosting
 * activity's intent as "gid". Photos are paged from the server through
 * CommunityHttpClient.piclist, using the pic_id of the last received photo as the cursor for the
 * next page. Pull-to-refresh requests from cursor 0 and replaces the list, while reaching the
 * bottom appends the next page. The flags bRefresh, bRequest and bFirstTime are shared between
 * doRequestData and its callbacks. The adapter renders photoWallList, and a tap opens either the
 * photo slider or the message screen.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsPicListEntity;
import com.zalvavan.jiajiabang.models.AlbumsPicPhotoWallEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.MsgNumEntity;
import com.zalvavan.jiajiabang.setting.PhotoSlidingActivity;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.waterfall_internal_lib.PLA_AbsListView;
import com.zalvavan.jiajiabang.waterfall_internal_lib.PLA_AdapterView;
import com.zalvavan.jiajiabang.waterfall_view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PhotoWallFragment extends BaseFragment implements XListView.IXListViewListener {

    /**
     * Backing data shared by the adapter, the item click handler and the request callbacks; each
     * page is appended here, and a successful refresh clears it first.
     */
    private ArrayList<AlbumsPicPhotoWallEntity> photoWallList = new ArrayList<AlbumsPicPhotoWallEntity>();
    XListView xListView;
    StaggeredAdapter staggeredAdapter;
    private int gid;
    int itemWidth;
    /**
     * Set by onRefresh or doRefresh before calling doRequestData so the cursor becomes 0; the
     * callbacks clear it.
     */
    boolean bRefresh;
    /**
     * True while a request is in flight; the scroll listener skips loading more while it is set.
     */
    boolean bRequest;
    /**
     * Paging cursor: the pic_id of the last item in the latest non-empty page; reset to 0 when a
     * refresh succeeds.
     */
    private int id_min;

	/**
	 * Lets only the first request show the progress dialog; whichever callback runs first closes
	 * it and clears the flag.
	 */
	boolean bFirstTime = true;
	
    @Override
    public void onRefresh() {
        bRefresh = true;
        doRequestData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_wall, container, false);
        // Defaults to -1 when the extra is absent, which finishes the host activity; the view
        // setup and request below still run.
        gid = getActivity().getIntent().getIntExtra("gid", -1);
        if(gid == -1) {
            getActivity().finish();
        }
        assert v != null;
		final int COLUMN_COUNT = 2;
     
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        
        // Each column gets half the display width, e.g. 720 px gives 360 px per item.
        itemWidth = display.getWidth() / COLUMN_COUNT;
        
        xListView = (XListView) v.findViewById(R.id.listView);
        xListView.setXListViewListener(this);
        staggeredAdapter = new StaggeredAdapter();
        xListView.setAdapter(staggeredAdapter);
        xListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                // Photo rows start at position 3, so the list index is position minus 3; position
                // 5 opens index 2. The whole list, the cursor and gid go along so the slider can
                // continue paging.
                if(position > 2) {
                    Intent intent = new Intent(getActivity(), PhotoSlidingActivity.class);
                    intent.putExtra("photoWallList", photoWallList);
                    intent.putExtra("cur_index", position - 3);
                    intent.putExtra("last_pic_id", id_min);
                    intent.putExtra("gid", gid);
                    startActivityForResult(intent, 2005);
                }
                else if(position == 1) {
                    // Position 1 is the message header: it is hidden, the sibling fragment's tip
                    // is cleared, and the application is flagged with this gid before the message
                    // screen opens. The cast requires the host to be AlbumsPhotoListActivity.
                    xListView.setMsgHeader(false, 0, null);
                    
                    AlbumsPhotoListActivity albumsPhotoListActivity = (AlbumsPhotoListActivity)
                            getActivity();
                    albumsPhotoListActivity.homeTimeFragment.updateNewMsgTip(null);
                    
                    CustomApplication application = (CustomApplication) getActivity().getApplication();
                    application.bNewMsgRequest = true;
                    application.gid = gid;
                    
                    Intent intent = new Intent(getActivity(), AlbumsMsgActivity.class);
                    intent.putExtra("gid", gid);
                    startActivity(intent);
                }
            }
        });
        
        xListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
            
            // Updated by onScroll and read when the scroll state changes.
            boolean isEnd = false;
            
            @Override
            public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
                // Loads more only when the state is 0 and the last row was visible at the last
                // onScroll.
                if(scrollState == 0) {
                    if(isEnd) {                    
                        if(photoWallList == null || photoWallList.size() == 0) {
                            return;
                        }
                        
                        // Pages are assumed to hold 20 photos, so a total that is not a multiple
                        // of 20 means the last page was short and nothing remains; 40 items
                        // request more, 37 do not.
                        if (photoWallList.size() % 20 != 0) {
                            return;
                        }
                        
                        if (bRequest) {
                            return;
                        }
                        
                        doRequestData();
                    }
                }
            }        
            @Override
            public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {        
                // True when the last row is on screen, e.g. first 10 plus 6 visible equals a total
                // of 16; totalItemCount counts every adapter row the list reports.
                isEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
            }
        });
        
        // Initial load: bRefresh is false and id_min is 0, so the cursor is 0.
        doRequestData();
        
        return v;
    }
    
    /**
     * Same effect as onRefresh, for callers outside the list view.
     */
    public void doRefresh() {
        bRefresh = true;
        doRequestData();
    }
    
    /**
     * A null entity or a zero count hides the header; otherwise the count and face are shown.
     */
    public void updateNewMsgTip(MsgNumEntity msgNumEntity) {
        if (msgNumEntity == null || msgNumEntity.num == 0) {
            xListView.setMsgHeader(false, 0, null);
        }
        else {
          xListView.setMsgHeader(true, msgNumEntity.num, msgNumEntity.face);
        }
    }
    
    public void doRequestData() {
        bRequest = true;
        
        int id = 0;
        
        if (bRefresh) {
            id = 0;
        }
        else {
            id = id_min;
        }
        
	    if(bFirstTime) {
			showProgress(R.string.loading);
		}
        
        // Copy taken at request time; onSuccess checks this copy, while the failure callbacks read
        // the current bRefresh field.
        final boolean refreshing = bRefresh;
        
        CommunityHttpClient.piclist(getActivity(), gid, 0,  id ,
                new CommunityHttpResponseHandler<AlbumsPicListEntity>() {

                    @Override
                    public void onSuccess(AlbumsPicListEntity response) {
                       bRequest = false;
                       if(bFirstTime) {
						   closeProgress();
						   bFirstTime = false;
					   }
                       
                       // A successful refresh stamps the time as HH:mm, stops the header, then
                       // clears the list and cursor so the new page replaces the old content.
                       if(refreshing) {
                          SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("HH:mm", Locale.CHINA);       
                          String   date   =   sDateFormat.format(new   Date());      
                              xListView.setRefreshTime(date);
                              xListView.stopRefresh();
                          
                          bRefresh = false;    
                        
                          photoWallList.clear();

                          id_min = 0;
                       }
                       
                       // Appends the page and moves the cursor to its last pic_id; an empty or
                       // null response leaves id_min unchanged.
                       if (response != null && response.photoWallList != null && response.photoWallList.size() > 0) {
                           photoWallList.addAll(response.photoWallList);
                           
                           int size = response.photoWallList.size();
                           
                           id_min = response.photoWallList.get(size - 1).pic_id;
                       }
                       
                       // The empty-tip footer is shown only when no photos are held at all.
                       if (photoWallList.size() > 0) {
                           xListView.setEmptyTipFooterViewVisible(false, null);
                       }
                       else {
                           xListView.setEmptyTipFooterViewVisible(true, "还没有任何照片哦!");
                       }
                       
                       staggeredAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(ErrorEntity errorInfo) {
                       bRequest = false;
					   if(bFirstTime) {
						   closeProgress();
						   bFirstTime = false;
					   }
                       if(bRefresh) {
							xListView.stopRefresh();
						   bRefresh = false;
					   }
                       
                       if (photoWallList.size() > 0) {
                           xListView.setEmptyTipFooterViewVisible(false, null);
                       }
                       else {
                           xListView.setEmptyTipFooterViewVisible(true, "还没有任何照片哦!");
                       }
                       
                       // Only the error code "000001" triggers the application's invalidUser
                       // handling for this activity.
                       if (errorInfo.errCode.equals("000001")) {
                           CustomApplication application = (CustomApplication) getActivity().getApplication();
                           application.invalidUser(getActivity());
                       }
                    }

                    @Override
                    public void onFailure(Object errorInfo) {
                        bRequest = false;
                        
                        if(bFirstTime) {
				    	    closeProgress();
				    	    bFirstTime = false;
				        }
                        
                        if(bRefresh) {
				    		xListView.stopRefresh();
				    	    bRefresh = false;
				    	}
                        
                        if (photoWallList.size() > 0) {
                            xListView.setEmptyTipFooterViewVisible(false, null);
                        }
                        else {
                            xListView.setEmptyTipFooterViewVisible(true, "还没有任何照片哦!");
                        }
                    }
            
        });
    }

    /**
     * Renders photoWallList directly, with one row per photo and the position used as the item id.
     */
    public class StaggeredAdapter extends BaseAdapter {
   
        public int getCount() {
            return photoWallList.size();
        }

        public Object getItem(int position) {
            return photoWallList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            
            AlbumsPicPhotoWallEntity entity = photoWallList.get(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = (LayoutInflater.from(getActivity()))
                        .inflate(R.layout.photo_wall_item, null);
                holder = new ViewHolder();
                assert convertView != null;
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RelativeLayout.LayoutParams params;
            
            // The image height keeps the aspect ratio at itemWidth: an 800 by 600 image at 360 px
            // gives 600*360/800 = 270. A zero dimension is logged and the height falls back to
            // wrap_content.
            if (entity.height == 0 || entity.width == 0) {
                Log.e("entity height width", "height=" + entity.height + " width=" + entity.width);
                params = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            else {
                int height = (entity.height * itemWidth / entity.width);
                params = new RelativeLayout.LayoutParams(itemWidth, height);
                
            }
            holder.imageView.setLayoutParams(params);

           // The image is only requested when a URL is present.
           if (!TextUtils.isEmpty(entity.imgUrl)) {
               ImageLoader.getInstance().displayImage(entity.imgUrl, holder.imageView);
           }
           
           // Text is explicitly emptied so recycled rows do not keep the previous photo's name.
           if (!TextUtils.isEmpty(entity.nickname)) {
               holder.nameText.setText(entity.nickname);
           }
           else {
               holder.nameText.setText("");
           }
           
           // A dateline of 0 is treated as absent and shows no time.
           if (entity.dateline != 0) {
               holder.timeText.setText(Utils.getStandardDate(entity.dateline));
           }
           else {
               holder.timeText.setText("");
           }
           
            return convertView;
        }

        /**
         * Caches the three child views on the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView imageView;
            TextView nameText;
            TextView timeText;
        }
    }


}
