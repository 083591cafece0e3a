/*
 * Pages full-screen through the pictures of one record. onCreate reads record_id and the starting
 * position, then requests the picture list. Only after a non-empty response does it attach a
 * ViewPager adapter, which builds one OnePhotoFragment per picture from its image URL. On failure
 * it shows the server message and, for the invalid-user code, calls invalidUser.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.PicEntity;
import com.zalvavan.jiajiabang.models.PicInfoEntity;
import com.zalvavan.jiajiabang.setting.OnePhotoFragment;

import java.util.ArrayList;

public class OnePhotoActivity extends FragmentActivity {
	int record_id;
	int curPosition;
	/**
	 * Filled once from the response; the pager adapter reads it for both its count and each page's
	 * URL.
	 */
	ArrayList<PicEntity> picList = new ArrayList<PicEntity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_photo);
		Intent intent = getIntent();
		record_id = intent.getIntExtra("record_id", 0);
		curPosition = intent.getIntExtra("position", 0);
		
		requestPicInfo();
	}
	
	private void requestPicInfo() {
		CommunityHttpClient.picinfo(this, record_id, new CommunityHttpResponseHandler<PicInfoEntity>() {
			public void onSuccess(PicInfoEntity picinfo) {
				// An empty or missing list leaves the pager without an adapter, so nothing is
				// shown.
				if (picinfo != null && picinfo.picList != null && picinfo.picList.size() > 0) {
					picList.addAll(picinfo.picList); 
					
					ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
					viewPager.setAdapter(new OnePhotoPagerAdapter(getSupportFragmentManager()));
					// Jumps to the picture the caller tapped, passed in as "position".
					viewPager.setCurrentItem(curPosition);
				}
			}
			
			public void onFailure(ErrorEntity errorInfo) {
				Toast.makeText(OnePhotoActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				if(errorInfo.errCode.equals("000001")){
					//用户无效，重新登录
					CustomApplication application = (CustomApplication)getApplication();
					application.invalidUser(OnePhotoActivity.this);
				}
			}
		});
	}
	
	
	/**
	 * The state pager adapter creates a fresh fragment for each page from the picture at that
	 * index.
	 */
	class OnePhotoPagerAdapter extends FragmentStatePagerAdapter {
		OnePhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new OnePhotoFragment();
            Bundle args = new Bundle();
            // The image URL is passed through the arguments bundle under "img_url" for
            // OnePhotoFragment to read.
            args.putString("img_url", picList.get(i).imgUrl);
            fragment.setArguments(args);
            return fragment;
        }
        
        @Override
        public int getCount() {
            return picList.size();
        }

	}
	
}
