/*
 * Shows a payment-failure screen: onCreate sets up the action bar, reads the "message" extra from
 * the launching intent and displays it in textView1. Tapping the back button or the payFail area
 * closes the screen. The progress methods keep at most one CustomProgress dialog in
 * mCustomProgress, created on demand and dropped on close.
 */
package com.zalvavan.jiajiabang.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.views.CustomProgress;

public class PayFailActivity extends ActionBarFragmentActivity implements View.OnClickListener {
	  
	private LinearLayout payFail;
	private TextView textView1;
	/**
	 * Failure text from the intent extra; null if the extra is absent.
	 */
	private String message;
	private CustomProgress mCustomProgress;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_fail);
		final Button leftBtn = (Button) this.findViewById(R.id.actionbar_left);
    	final TextView title = (TextView) this.findViewById(R.id.actionbar_title);
    	leftBtn.setOnClickListener(this);
    	leftBtn.setVisibility(View.VISIBLE);
    	leftBtn.setBackgroundResource(R.drawable.back_while);
    	title.setText("付款失败");
		// initData must run before initView, because initView copies message into textView1.
		initData();
		initView();
	}

	private void initData() {
		message = getIntent().getStringExtra("message");
	}

	private void initView() {
		payFail = (LinearLayout) findViewById(R.id.payFail);
		textView1 = (TextView) findViewById(R.id.textView1);
		payFail.setOnClickListener(this);
		textView1.setText(message);
	}

	@Override
	public void onClick(View v) {
		// Any click closes the screen, because both registered listeners lead to this method.
		finish();
	}
	
	@Override
	public void showProgress() {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, null, false, null);
		}
	}
	
	@Override
	public void showProgress(String str) {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, str, false, null);
		}else{
			mCustomProgress.setMessage(str);
			mCustomProgress.show();
		}
	}
	
	@Override
	public void showProgress(int resId) {
		String str = getString(resId);
		showProgress(str);
	}
	
	@Override
	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			// Clearing the field lets the next showProgress call create a new dialog.
			mCustomProgress = null;
		}
	}

}
