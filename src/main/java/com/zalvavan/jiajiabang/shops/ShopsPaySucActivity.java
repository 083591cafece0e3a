/*
 * Shows a payment-success screen with the order number and total price taken from the launching
 * Intent, and closes itself after a countdown. onCreate binds the views, fills them from the
 * extras and then starts a Timer that ticks once a second. Each tick hops to the UI thread, lowers
 * recLen and shows it in autotime, and at zero cancels the timer and finishes. onDestroy cancels
 * the same timer, so ticks stop when the screen is left early.
 */
package com.zalvavan.jiajiabang.shops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.goods.MyOrderManagerActivity;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.util.Timer;
import java.util.TimerTask;

public class ShopsPaySucActivity extends Activity {

	private TitleBarView mTitleBarView;
	private Button lookorder;
	private TextView payprice,orderNumbertv,onclickbut,autotime;
	private String totalPrice,orderNumber;
	private GoodsEntity goodsentity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops_paysuc);
		// Views must be bound before init, because init writes text into them and attaches
		// listeners.
		findview();
		init();
		// Scheduled only after findview, since the task writes to autotime; the first tick comes
		// after one second.
		timer.schedule(task, 1000, 1000);
	}
	
	private void init() {
		goodsentity = (GoodsEntity) getIntent().getSerializableExtra("GoodsEntity");
		orderNumber = getIntent().getStringExtra("orderNumber");//订单编号
		totalPrice = getIntent().getStringExtra("totalPrice");//总价
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,View.GONE);
		mTitleBarView.setTitleText("支付");
		mTitleBarView.setTitleTextColor(Color.parseColor("#f74a03"));
		mTitleBarView.setBtnLeft(R.drawable.back, View.VISIBLE);
		payprice.setText(totalPrice);
		orderNumbertv.setText(orderNumber);
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lookorder.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopsPaySucActivity.this, MyOrderManagerActivity.class);
				startActivity(intent);
			}
		});
		onclickbut.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	private void findview() {
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		orderNumbertv = (TextView) findViewById(R.id.orderNumbertv);
		payprice = (TextView) findViewById(R.id.payprice);
		lookorder = (Button) findViewById(R.id.lookorder);
		onclickbut = (TextView) findViewById(R.id.onclickbut);
		autotime = (TextView) findViewById(R.id.autotime);
		
		
	}
	
	/**
	 * Starting from 8, the first tick shows 7 and the eighth tick reaches 0 and finishes, about
	 * eight seconds after onCreate.
	 */
	private int recLen = 8;//自动关闭页面的倒计时秒数
	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// TimerTask runs on the Timer's own thread, and the view updates must go to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recLen--;
					autotime.setText(""+recLen);
					if (recLen <= 0) {
						timer.cancel();//关闭定时器
						finish();
					}
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		// Stops pending ticks when the user leaves by the back button or the close text before the
		// countdown ends.
		timer.cancel();
		super.onDestroy();
	}


}
