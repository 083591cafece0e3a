/*
 * Shows an order summary and submits the purchase. onCreate finds the views first, then fills them
 * from the intent extras userId, goodsId, shopId, sumPrice and goodsName. Tapping the pay area
 * posts those values through HttpClientManager. The response callback either shows the server's
 * error in a MessageDialog or hands a what=2 message to handler. The handler maps a status string
 * in msg.obj to a toast, and any other value opens PaySuccessActivity. mCustomProgress holds at
 * most one progress dialog, created lazily and discarded on close.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

public class PayOrderActivity extends ActionBarFragmentActivity implements View.OnClickListener {
	  
		private TextView pay_order_goodsname;
		private TextView pay_order_sumprice;
		private LinearLayout pay;
		private CustomProgress mCustomProgress;
		private String goodsName;
		private String sumPrice;
		private String goodsId;
		private String shopId;
		private String userId;
	    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.pay_order);
			final Button leftBtn = (Button) this.findViewById(R.id.actionbar_left);
	    	final TextView title = (TextView) this.findViewById(R.id.actionbar_title);
	    	leftBtn.setVisibility(View.VISIBLE);
	    	leftBtn.setBackgroundResource(R.drawable.back_while);
	    	title.setText("支付订单");
	    	leftBtn.setOnClickListener(new View.OnClickListener(){
	    		 
				@Override
				public void onClick(View arg0) {
					finish();
				}
				
			});
			// initView must come first, because initData writes straight into the TextViews that
			// initView looks up, and those fields would still be null otherwise.
			initView();
			initData();
		}

		private void initData() {
			userId = getIntent().getStringExtra("userId");
			goodsId = getIntent().getStringExtra("goodsId");
			shopId = getIntent().getStringExtra("shopId");
			sumPrice = getIntent().getStringExtra("sumPrice");
			goodsName = getIntent().getStringExtra("goodsName");
			
			pay_order_goodsname.setText(goodsName);
			pay_order_sumprice.setText(sumPrice);
			
		}

		private void initView() {
			pay_order_goodsname = (TextView) findViewById(R.id.pay_order_goodsname);
			pay_order_sumprice = (TextView) findViewById(R.id.pay_order_sumprice);
			pay = (LinearLayout) findViewById(R.id.pay);
			pay.setOnClickListener(this);
		}
		
		@Override
		public void showProgress() {
			if (mCustomProgress == null) {
				mCustomProgress = CustomProgress.show(this, null, false, null);
			}
		}
		
		@Override
		public void showProgress(String str) {
			// Reuses an existing dialog, replacing its text and showing it again.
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

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.pay:
				voucherByNowV6();
				break;
			default:
				break;
			}
		}

		/**
		 * Sends the order as alternating name/value pairs; sumPrice goes out under the name
		 * goodsPrice.
		 */
		private void voucherByNowV6() {
			String url = "";
			HttpClientManager.postRequest(this,
		    		url,
		    		new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
						protected void handleMessage(HttpHandlerMessageBaseEntity message) {
							// Dismisses any progress dialog; if none is showing, closeProgress
							// does nothing.
							closeProgress();
							switch (message.getResultCode()) {
							case 200:
								List<Object> data = message.getData();
								// A 200 response with null data produces no further feedback.
								if (data != null) {
									//提示成功，跳转到支付成功界面
	    							Message message1 = new Message();
	    							message1.what = 2;
	    							// The message carries no obj, so in handler s is null, no
	    							// status string matches, and the else branch opens
	    							// PaySuccessActivity.
	    							handler.sendMessage(message1);
								}
								break;
							default:
								// Any code other than 200 shows the server's result message in a
								// dialog and leaves this screen open.
								MessageDialog.show(
										PayOrderActivity.this,
										message.getResultMsg());
								break;
							}
						}
					}, 
		    		new String[]{"userId", userId, "goodsId", goodsId, "shopId", shopId, "goodsPrice", sumPrice, "goodsName", goodsName}
					);
		}
		
		/**
		 * Built with the no-argument constructor, so it is bound to the looper of the thread that
		 * creates the activity and runs handleMessage on that thread.
		 */
		Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case 2:
    			String s = (String) msg.obj;
    			// Calling equals on the literal keeps these checks null-safe; a null or unknown
    			// value falls through to the success branch.
    			if("illegal".equals(s)) {
    				Toast.makeText(PayOrderActivity.this, "对不起，您当前处于非法登录状态，不能进行购买！", Toast.LENGTH_SHORT).show();
    			} else if("notenough".equals(s)) {
    				Toast.makeText(PayOrderActivity.this, "对不起，您的余额不足，请先充值！", Toast.LENGTH_SHORT).show();
    			} else if("nogoods".equals(s)) {
    				Toast.makeText(PayOrderActivity.this, "对不起，该商品已售完！", Toast.LENGTH_SHORT).show();
    			}  else if("false".equals(s)) {
    				Toast.makeText(PayOrderActivity.this, "对不起，购买失败！", Toast.LENGTH_SHORT).show();
    			} else {
    				// This screen stays open underneath, since finish is not called here.
    				Intent inUpdate = new Intent(PayOrderActivity.this, PaySuccessActivity.class);
    				startActivity(inUpdate);
    			}
	                break;
	            default:
	                break;
	            }
	        };
	    };


}
