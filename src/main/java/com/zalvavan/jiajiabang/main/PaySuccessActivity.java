/*
 * Shows a payment-success screen with an action-bar back button and a clickable paySuccess area,
 * and both are routed to onClick. Tapping paySuccess opens HomeActivity with the string extra
 * index set to "3" and closes this screen; the back button only closes it. mCustomProgress holds
 * at most one progress dialog, created on demand and cleared on close.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.views.CustomProgress;

public class PaySuccessActivity extends ActionBarFragmentActivity implements View.OnClickListener {
	
	private LinearLayout paySuccess;
	private CustomProgress mCustomProgress;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);
		final Button leftBtn = (Button) this.findViewById(R.id.actionbar_left);
    	final TextView title = (TextView) this.findViewById(R.id.actionbar_title);
    	leftBtn.setOnClickListener(this);
    	leftBtn.setVisibility(View.VISIBLE);
    	leftBtn.setBackgroundResource(R.drawable.back_while);
    	title.setText("付款成功");
		initView();
	}

	private void initView() {
		paySuccess = (LinearLayout) findViewById(R.id.paySuccess);
		paySuccess.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId();
		switch (tag) {
		case R.id.paySuccess:
			Intent in = new Intent(PaySuccessActivity.this,HomeActivity.class);
			// The index goes out as a String, not an int, so reading it as an int extra would
			// return the default value.
			in.putExtra("index", "3");
			startActivity(in);
			// Finishing after startActivity removes this screen from the back stack, so pressing
			// back in HomeActivity does not return here.
			finish();
			break;
		case R.id.actionbar_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void showProgress() {
		// A second call while a dialog exists does nothing and leaves its message unchanged.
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
			mCustomProgress = null;
		}
	}

}
