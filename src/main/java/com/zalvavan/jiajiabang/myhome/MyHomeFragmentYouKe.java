/*
 * Shows a page whose only action is a login button; tapping it hands the current activity to
 * ExitAppUtil.touristLogin. Unlike the other pages here, the view is inflated again on every
 * onCreateView and not cached.
 */
package com.zalvavan.jiajiabang.myhome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;

public class MyHomeFragmentYouKe extends BaseFragment{

	private View root;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.my_home_youke, container, false);
		initView();
		return root;
	}

	private void initView() {
		root.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ExitAppUtil.touristLogin(getActivity());
			}
		});
	}
}
