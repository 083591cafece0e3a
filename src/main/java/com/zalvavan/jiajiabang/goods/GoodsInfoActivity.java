/*
 * Shows the goods_info screen and styles its title bar with a red background, the back-button
 * selector on the left and white title text.
 */
package com.zalvavan.jiajiabang.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.views.TitleBarView;

public class GoodsInfoActivity extends Activity{

	private TitleBarView mTitleBarView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_info);
		// findView must run first, because initTitleView dereferences mTitleBarView, which stays
		// null until findViewById assigns it.
		findView();
		initTitleView();
	}
	
	private void findView(){
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
	}
	
	@SuppressLint("ResourceAsColor")
	private void initTitleView() {
		mTitleBarView.setTitleBarBackground(0);
		mTitleBarView.setTitleBarBackground(R.color.red_title);
		mTitleBarView.setBtnLeft(R.drawable.selector_back, 0);
		mTitleBarView.setTitleText("商品详细", R.color.whites);
	}
}
