/*
 * Runs one Alipay payment in the background and hands the parsed PayResult to the listener on the
 * UI thread.
 */
package com.zalvavan.jiajiabang.alipay;

import android.app.Activity;
import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;

public class PayAsyncTask extends AsyncTask<String, String, PayResult> {

	private PayJiaJiaBang.PayJiaJiaBangListener listener;
	private Activity activity;

	public PayAsyncTask(PayJiaJiaBang.PayJiaJiaBangListener listenter, Activity activity) {
		this.listener = listenter;
		this.activity = activity;
	}

	@Override
	protected PayResult doInBackground(String... params) {
		PayTask alipay = new PayTask(activity);
		// Only params[0] is read; pay waits until the payment flow ends, which is why it runs in
		// doInBackground rather than on the UI thread.
		String rawResult = alipay.pay(params[0]);
		PayResult payResult = new PayResult(rawResult);

		return payResult;
	}

	@Override
	protected void onPostExecute(PayResult result) {
		listener.payResult(result);
		super.onPostExecute(result);
	}
}
