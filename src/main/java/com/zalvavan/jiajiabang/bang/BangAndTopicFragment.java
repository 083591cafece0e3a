/*
 * Hosts a two-page ViewPager inside a fragment and keeps it in step with two radio buttons and a
 * right-hand button. onCreate builds both child fragments before any view exists, and gives each
 * page its own Bundle holding the current user's id. onCreateView then wires the adapter and
 * listeners, and calls onPageSelected once so the header matches the starting page. After that,
 * swipes reach onPageSelected and taps reach onClick, which either moves the pager or starts
 * AttentionTabActivity.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * HomeActivity 的"帮"标签：两页，帮 (BangBangFragment, 0) 和话题 (NewTopicFragment, 1)，
 * 与顶部两个单选按钮同步。两页都从参数 "userId" 读当前用户（游客为 ""）。
 */
public class BangAndTopicFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private View mBaseView;
	private ViewPager vPager;
	/**
	 * Child fragments in page order. Index 0 and index 1 must match the positions handled in
	 * onPageSelected and onClick.
	 */
	private List<Fragment> lFragment;
	private MyFragmentPagerAdapter fragAdapter;
	private RadioButton rbtnBang, rbtnTopic;
	// 话题页的"关注"按钮，打开关注话题
	private Button btn_Right;
	private String userId;

	/**
	 * Serves pages straight from lFragment, so the page count is the list size, which is two here.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			return lFragment.get(arg0);
		}

		@Override
		public int getCount() {
			return lFragment.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// HomeActivity 已把没有登录的用户换成 uid 为 "" 的游客
		userId = ((CustomApplication) getActivity().getApplication()).user.uid;
		// The bang page gets this Bundle and the topic page gets a copy of it, so the two pages
		// never share one argument object.
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);

		// The adapter uses the child fragment manager, so the pages belong to this fragment rather
		// than to the activity. It is created before lFragment is filled, which works because
		// getItem and getCount read the field only when the pager asks.
		fragAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
		lFragment = new ArrayList<Fragment>();
		BangBangFragment bang = new BangBangFragment();
		bang.setArguments(bundle);
		lFragment.add(bang);
		NewTopicFragment topic = new NewTopicFragment();
		topic.setArguments(new Bundle(bundle));
		lFragment.add(topic);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_bang_topic, null);

		rbtnBang = (RadioButton) mBaseView.findViewById(R.id.bang_actionbar_bang);
		rbtnBang.setOnClickListener(this);
		rbtnTopic = (RadioButton) mBaseView.findViewById(R.id.bang_actionbar_topic);
		rbtnTopic.setOnClickListener(this);

		btn_Right = (Button) mBaseView.findViewById(R.id.btn_right);
		btn_Right.setOnClickListener(this);

		vPager = (ViewPager) mBaseView.findViewById(R.id.vpage_bang);
		vPager.setAdapter(fragAdapter);
		vPager.setOnPageChangeListener(this);
		// Setting the listener does not report the page already on screen, so this direct call
		// checks the right radio button and sets the button's visibility for the first page (0 on
		// a fresh pager).
		onPageSelected(vPager.getCurrentItem());
		return mBaseView;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// 与 lFragment 的顺序一致；"关注"按钮只在话题页显示
		switch (position) {
		case 0:
			rbtnBang.setChecked(true);
			btn_Right.setVisibility(View.GONE);
			break;
		case 1:
			rbtnTopic.setChecked(true);
			btn_Right.setVisibility(View.VISIBLE);
			break;
		// With only two pages no other position occurs, and any other value leaves the header
		// unchanged.
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Radio taps only move the pager. The pager then calls onPageSelected, so button checking
		// is done in one place.
		switch (v.getId()) {
		case R.id.bang_actionbar_bang:
			vPager.setCurrentItem(0);
			break;
		case R.id.bang_actionbar_topic:
			vPager.setCurrentItem(1);
			break;
		case R.id.btn_right:
			// 确定后 AttentionTabActivity 置 NewTopicFragment.IS_REFRESH，回来时话题列表重新加载
			Intent intent = new Intent(getActivity(), AttentionTabActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;
		}
	}
}
