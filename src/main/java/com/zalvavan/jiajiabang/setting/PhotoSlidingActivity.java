/*
 * Shows a swipeable, full-screen run of album photos that the caller passes in the launching
 * intent, opening at a chosen index. Each page is a OnePhotoFragment built from one entry's image
 * URL. arrayList is the one list that both the pager adapter and the paging requests read and
 * grow. Selecting the last page asks the server for the next batch after last_pic_id: the
 * personal-album request when gid is 0, the per-gid picture list otherwise. New entries are
 * appended and the adapter refreshed, so more pages appear past the current one.
 */
package com.zalvavan.jiajiabang.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsPicListEntity;
import com.zalvavan.jiajiabang.models.AlbumsPicPhotoWallEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.utils.CloseMe;

import java.util.ArrayList;

public class PhotoSlidingActivity extends FragmentActivity  implements View.OnClickListener{
	
	/**
	 * Backing data for every page. It is replaced in onCreate by the intent's list and only
	 * appended to afterwards, so page indexes already shown keep pointing at the same photos.
	 */
	private ArrayList<AlbumsPicPhotoWallEntity> arrayList = new ArrayList<AlbumsPicPhotoWallEntity>();
	/**
	 * Paging cursor: the pic_id of the last loaded photo. It is sent with each follow-up request
	 * and moved to the last id of every non-empty reply.
	 */
	private int last_pic_id;
	/**
	 * Chooses the request used to fetch more photos: 0 selects the personal album, and any other
	 * value is passed on to the picture-list request.
	 */
	private int gid;
	private ViewPager viewPager;
	
	@Override 
    protected void onDestroy() { 
        super.onDestroy(); 
        CloseMe.remove(this); 
    } 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_sliding);
        
        // Registers with CloseMe here and unregisters in onDestroy, keeping the pair balanced over
        // the activity's life.
        CloseMe.add(this); 
        
        Intent  intent = getIntent();
        arrayList = (ArrayList<AlbumsPicPhotoWallEntity>) intent.getSerializableExtra("photoWallList");
        last_pic_id = intent.getIntExtra("last_pic_id",0);
        int curIndex = intent.getIntExtra("cur_index",0);
        
        gid = intent.getIntExtra("gid",0);
        
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        OnePhotoPagerAdapter mMainAdapter = new OnePhotoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mMainAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            	// Reaching the final page triggers the next batch. For example, with 5 photos
            	// loaded, selecting index 4 sends a request, and a non-empty reply makes index 5
            	// onwards reachable.
            	if(position==arrayList.size()-1){
            		if(gid == 0)
            			doRequestData();
            		else
            			doRequestPhotoWallData();
            	}
            	
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Set after the adapter is attached, so the index refers to pages that already exist.
        viewPager.setCurrentItem(curIndex);  
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.actionbar_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	 // 用个人相册分页数据
    private void doRequestData(){
    	CommunityHttpClient.personalbum(PhotoSlidingActivity.this,last_pic_id,new CommunityHttpResponseHandler<AlbumsPicListEntity>() {

			public void onSuccess(AlbumsPicListEntity response) {
				// A null or empty list tells the user there is nothing more with a toast, and
				// leaves last_pic_id unchanged.
				if(response!=null && response.photoWallList!=null &&response.photoWallList.size()>0){
					int size = response.photoWallList.size();
					last_pic_id = response.photoWallList.get(size-1).pic_id;
					arrayList.addAll(response.photoWallList);
					((OnePhotoPagerAdapter)viewPager.getAdapter()).notifyDataSetChanged();
				}else{
					Toast.makeText(PhotoSlidingActivity.this, "没有更多了", Toast.LENGTH_LONG).show();
				}
			}

			public void onFailure(ErrorEntity errorInfo) {
				Toast.makeText(PhotoSlidingActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				// After the error message is shown, code 000001 is handed to the application's
				// invalidUser handling.
				if (errorInfo.errCode.equals("000001")) {
					CustomApplication application = ((CustomApplication)getApplication());
					application.invalidUser(PhotoSlidingActivity.this);
				}
			}
		});
    }
	
    // 按 gid 分页加载相册图片
    private void doRequestPhotoWallData(){
    	// Passes gid, a fixed 0 and the cursor; the reply is handled the same way as the
    	// personal-album one.
    	CommunityHttpClient.piclist(PhotoSlidingActivity.this,gid,0,last_pic_id,new CommunityHttpResponseHandler<AlbumsPicListEntity>() {

			public void onSuccess(AlbumsPicListEntity response) {
				if(response!=null && response.photoWallList!=null &&response.photoWallList.size()>0){
					last_pic_id = response.photoWallList.get(response.photoWallList.size()-1).pic_id;
					arrayList.addAll(response.photoWallList);
					((OnePhotoPagerAdapter)viewPager.getAdapter()).notifyDataSetChanged();
				}else{
					Toast.makeText(PhotoSlidingActivity.this, "没有更多了", Toast.LENGTH_LONG).show();
				}
			}

			public void onFailure(ErrorEntity errorInfo) {
				Toast.makeText(PhotoSlidingActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				if (errorInfo.errCode.equals("000001")) {
					CustomApplication application = ((CustomApplication)getApplication());
					application.invalidUser(PhotoSlidingActivity.this);
				}
			}
		});
    }
    
    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and saves their state, so each photo
     * fragment is built on demand from its list entry.
     */
    class OnePhotoPagerAdapter extends FragmentStatePagerAdapter {

        OnePhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {   
            // The URL goes into the arguments Bundle, so a recreated fragment still knows which
            // image to load.
            OnePhotoFragment oneFragment = new OnePhotoFragment();
            Bundle b = new Bundle();
            b.putString("img_url", arrayList.get(i).imgUrl);
            oneFragment.setArguments(b);
            return oneFragment;
        }
        
        @Override
        public int getCount() {
            // The count follows arrayList, so notifyDataSetChanged after an append exposes the new
            // pages.
            return arrayList.size();
        }
    }

}
