/*
 * Builds the signed order string from a PayOrderInfo and starts a PayAsyncTask with it, so the
 * outcome returns through PayJiaJiaBangListener.
 */
package com.zalvavan.jiajiabang.alipay;

import android.app.Activity;

public class PayJiaJiaBang {

	private PayOrderInfo payOrderInfo;
	private PayJiaJiaBangListener listener;
	private Activity activity;

	private String fullPayInfo;

	public PayJiaJiaBang(PayOrderInfo payOrderInfo,
			PayJiaJiaBangListener listener, Activity activity) {
		this.payOrderInfo = payOrderInfo;
		this.listener = listener;
		this.activity = activity;
	}

	public void pay() {
		// For an order string X and a signature S this gives X&sign="S"&sign_type="RSA"; each call
		// rebuilds it and starts a new task.
		fullPayInfo = payOrderInfo.toString() + "&sign=\"" + payOrderInfo.getSign() + "\"&" + getSignType();
		new PayAsyncTask(listener, activity).execute(fullPayInfo);
	}

	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

	public interface PayJiaJiaBangListener {
		public void payResult(PayResult result);
	}
}
