/*
 * Hosts a two-page ViewPager for one activity record: a detail page and a reply page, both built
 * from the activityId intent extra. The tab1/tab2 toggles are kept in step with the pager.
 * Checking a tab moves the pager, and swiping the pager checks the matching tab, so either path
 * ends in the same state. The action button is shown only on the reply page and opens
 * ActzAddReplyActivity for the same activityId.
 */
package com.zalvavan.jiajiabang.actz;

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

public class ActzDetailActivity extends ActionBarFragmentActivity {
    private ViewPager viewPage;
    private String activityId;
    private ArrayList<Fragment> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bang_huodong_detail_layout, 5);
        activityId = getIntent().getStringExtra("activityId");
        // The fragment list must be filled before initView, because the adapter set there reads
        // datas for its count and items. Both fragments receive the same Bundle holding
        // activityId.
        datas = new ArrayList<Fragment>();
        ActzDetailFrament detail = new ActzDetailFrament();
        Bundle bundle = new Bundle();
        bundle.putString("activityId", activityId);
        detail.setArguments(bundle);
        datas.add(detail);
        ActzReplyFrament replay = new ActzReplyFrament();
        replay.setArguments(bundle);
        datas.add(replay);
        // initView must run before initTitle, because initTitle calls viewPage.setCurrentItem.
        initView();
        initTitle();
        super.onCreate(savedInstanceState);
    }

    private void initTitle() {
        // Checking tab1 here happens before the listeners below are attached, so this call does
        // not change action's visibility.
        tab1.setChecked(true);
        viewPage.setCurrentItem(0);
        tab1.setText("活动详情");
        tab2.setText("活动评论");
        action.setText("评价");
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(ActzDetailActivity.this, ActzAddReplyActivity.class);
                intent.putExtra("activityId", activityId);
                startActivity(intent);
            }
        });
        tab1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewPage.setCurrentItem(0);
                    action.setVisibility(View.INVISIBLE);
                }
            }
        });
        tab2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewPage.setCurrentItem(1);
                    action.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initView() {
        viewPage = (ViewPager) findViewById(R.id.view_page);
        viewPage.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        viewPage.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment built in onCreate at that index; with two entries, positions 0
            // and 1 are the only valid ones.
            return datas.get(position);
        }

        @Override
        public int getCount() {
            return datas.size();
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Position 0 is the detail page, and every other position is treated as the reply
            // page. Checking a tab here fires that tab's listener, which sets the same page again.
            if (position == 0) {
                action.setVisibility(View.INVISIBLE);
                tab1.setChecked(true);
            } else {
                tab2.setChecked(true);
                action.setVisibility(View.VISIBLE);
            }
        }
    }
}
