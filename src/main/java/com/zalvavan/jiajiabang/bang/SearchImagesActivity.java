/*
 * Shows a swipeable pager of images with a page counter. The caller passes a list of image paths
 * under IMAGES_LIST and may pass the path to open under IMAGE_PATG. initData wraps each path in
 * its own SearchImagesFragment, MyFragmentPagerAdapter serves these from the datas list, and
 * MyOnPageChangeListener rewrites the counter on each page change.
 */
package com.zalvavan.jiajiabang.bang;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;

/**
 * 查看大图的可翻页界面
 * 
 */
public class SearchImagesActivity extends ActionBarFragmentActivity {
	// viewpage显示的视图是fragment
	private ArrayList<Fragment> datas;
	private ViewPager viewPage;
	private MyFragmentPagerAdapter adapter;
	private MyOnPageChangeListener changeListener;
	private ArrayList<String> imagesList;
	private String imagePath;
	/**
	 * Intent extra keys; IMAGE_PATG is also the argument key under which each SearchImagesFragment
	 * receives its path.
	 */
	public static final String IMAGES_LIST = "iamgeList";
	public static final String IMAGE_PATG = "imagePath";
	private TextView imageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.search_images_main_layout);
		datas = new ArrayList<Fragment>();
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		changeListener = new MyOnPageChangeListener();
		imagesList = getIntent().getStringArrayListExtra(IMAGES_LIST);
		imagePath = getIntent().getStringExtra(IMAGE_PATG);
		initView();
		initData();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		viewPage = (ViewPager) findViewById(R.id.view_page);
		imageSize = (TextView) findViewById(R.id.image_size);
		viewPage.setAdapter(adapter);
		viewPage.setOnPageChangeListener(changeListener);
	}

	private void initData() {
		// A missing or empty list leaves the pager empty and the counter unchanged.
		if (null != imagesList && !imagesList.isEmpty()) {
			for (int i = 0; i < imagesList.size(); i++) {
				Bundle bundle = new Bundle();
				bundle.putString(IMAGE_PATG, imagesList.get(i));
				SearchImagesFragment session = new SearchImagesFragment();
				session.setArguments(bundle);
				datas.add(session);
			}
			// The counter starts at page 1 of the total, for example "1/5" for five paths.
			imageSize.setText("1" + "/" + datas.size());
			if (!TextUtils.isEmpty(imagePath)) {
				// indexOf picks the first path equal to imagePath and gives -1 if it isn't in the
				// list.
				int item = imagesList.indexOf(imagePath);
				viewPage.setCurrentItem(item);
			}

		}
		adapter.notifyDataSetChanged();

	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// All fragments are built up front in initData, so this only looks up the one already
			// made.
			return datas.get(position);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// 选中某一页时更新页码
			int intem = arg0 + 1;
			// Pages are zero-based, so the third page shows "3/" followed by the total.
			imageSize.setText(String.valueOf(intem) + "/" + datas.size());
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}
}
