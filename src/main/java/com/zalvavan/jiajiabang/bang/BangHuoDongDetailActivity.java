/*
 * Hosts a two-page pager for one activity: a detail fragment and a comment fragment, both given
 * the same activityId and tribeId arguments. The two tab buttons and the pager are kept in step
 * both ways: checking a tab moves the pager, and swiping checks the matching tab. The action
 * button, which opens the add-comment screen with the activityId, is shown on the comment page and
 * hidden on the detail page.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;

public class BangHuoDongDetailActivity extends ActionBarFragmentActivity {
	private ViewPager viewPage;
	/**
	 * Fragments in page order, index 0 detail and index 1 comments; the pager adapter serves them
	 * straight from this list.
	 */
	private ArrayList<Fragment> datas;
	private String activityId;
	private String tribeId;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bang_huodong_detail_layout, 5);
		activityId = getIntent().getStringExtra("activityId");
		tribeId = getIntent().getStringExtra("tribeId");
		datas = new ArrayList<Fragment>();
		Fragment detail = new BangHuoDongDetailFrament();
		Bundle bundle = new Bundle();
		bundle.putString("activityId", activityId);
		bundle.putString("tribeId", tribeId);
		detail.setArguments(bundle);
		datas.add(detail);

		Fragment replay = new BangHuoDongReplyFrament();
		// Both fragments share the same Bundle instance.
		replay.setArguments(bundle);
		datas.add(replay);
		// initView must run before initTitle, which calls setCurrentItem on viewPage.
		initView();
		initTitle();
		super.onCreate(savedInstanceState);
	}

	private void initTitle() {
		// Checked before its listener is attached, so this first selection doesn't run the
		// listener and the action button keeps its initial visibility.
		tab1.setChecked(true);
		viewPage.setCurrentItem(0);
		tab1.setText("详情");
		tab2.setText("评论");
		action.setText("评价");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BangHuoDongDetailActivity.this,
						BangAddHuoDongReplyActivity.class);
				intent.putExtra("activityId", activityId);
				startActivity(intent);
			}
		});
		tab1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					viewPage.setCurrentItem(0);
					action.setVisibility(View.INVISIBLE);
				}
			}
		});
		tab2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					viewPage.setCurrentItem(1);
					action.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initView() {
		viewPage = (ViewPager) findViewById(R.id.view_page);
		viewPage.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager()));
		viewPage.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Any page other than 0 is treated as the comment page.
			if (arg0 == 0) {
				action.setVisibility(View.INVISIBLE);
				tab1.setChecked(true);
			} else {
				tab2.setChecked(true);
				action.setVisibility(View.VISIBLE);

			}
		}
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return datas.get(position);
		}

		@Override
		public int getCount() {
			return datas.size();
		}
	}

}
