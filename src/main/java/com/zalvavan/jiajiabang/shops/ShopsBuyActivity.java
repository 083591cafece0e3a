/*
 * Shows an order-confirmation screen for one goods item and takes payment for it. Goods, shop
 * name, total price and order number come from the launching intent. A server call then supplies
 * the usable bang-coin count, the balance and the allowed pay types. These decide which payment
 * rows are shown and the amount due. The user can toggle the coin deduction and pick Alipay or
 * cash, then submit the order with the buy button. A 202 reply starts the chosen payment. Alipay
 * results arrive in payResult, and a recorded payment (201) opens ShopsPaySucActivity.
 */
package com.zalvavan.jiajiabang.shops;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.alipay.PayJiaJiaBang;
import com.zalvavan.jiajiabang.alipay.PayOrderInfo;
import com.zalvavan.jiajiabang.alipay.PayResult;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.entity.OrderInfoEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.TitleBarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品下单
 * */
public class ShopsBuyActivity extends ActionBarFragmentActivity implements PayJiaJiaBang.PayJiaJiaBangListener {

	private TextView shopnametv,goodsnametv,buyprice,goodstitle,goodsPrice,originalPrice;
	private Button shopbuybut,buybutton,cancelbutton;
	private GoodsEntity goodsentity;
	private ImageView goodsimg,alipayradio,weixinpayradio,xianjinradio;
	private LinearLayout alipayll,weixinpayll,xianjinpayll;
	private TextView mybanlancetv,counttv,textnum;
	/**
	 * Amount sent for payment: totalPrice minus count while coins are deducted, else totalPrice.
	 * For example, "50" and "5" give "45.0".
	 */
	private String payMoney;//支付金额
	private String paycount;//帮币
	/**
	 * "1" means deduct bang coins and "0" means pay the full price. It starts at "1", so the first
	 * load shows the discounted price.
	 */
	private String isBb = "1";//是否使用帮币
	private String payType,mybanlance;//可支付方式,余额
	
	/**
	 * "1" selects Alipay and "3" selects cash. It stays null until a payment row is tapped, and
	 * jjbpay refuses to submit while it is empty.
	 */
	private String payflag = null;
	
	final int MAX_LENGTH=15;  
	/**
	 * Characters still allowed in the message box, recomputed from the current text length. For
	 * example, 4 typed characters leave 11.
	 */
	int Rest_Length=MAX_LENGTH; 
	private String userId;
	
	private TitleBarView mTitleBarView;
	private EditText liuyanET;
	private LinearLayout ll;
	private String liuyan,totalPrice;
	private String shopname;//商户名
	private String orderNumber;//订单号
	/**
	 * Usable coin count as returned by the server. The price arithmetic parses it as a double.
	 */
	private String count;//帮币数量
	private OrderInfoEntity order;
	/**
	 * Kept as a field so payResult can report the fee, seller and partner of the Alipay order it
	 * started.
	 */
	PayOrderInfo payorder;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops_buy);
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		// Sent as userId with every request this screen makes.
		userId = user.uid;
		// The order matters: init uses the views found here and sets goodsentity, and loaddata
		// reads goodsentity's id.
		findview();
		init();
		loaddata();
	}
	private void findview(){
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar); 
		liuyanET = (EditText) findViewById(R.id.liuyan);
		ll = (LinearLayout) findViewById(R.id.ll);
		alipayll = (LinearLayout) findViewById(R.id.alipay);
		weixinpayll = (LinearLayout) findViewById(R.id.weixinpay);
		counttv = (TextView) findViewById(R.id.countv2);
		textnum = (TextView) findViewById(R.id.num);
		shopnametv = (TextView) findViewById(R.id.shopname);
		goodsnametv = (TextView) findViewById(R.id.goodsname);
		goodstitle = (TextView) findViewById(R.id.goodstitle);
		goodsPrice = (TextView) findViewById(R.id.goodsPrice);
		originalPrice = (TextView) findViewById(R.id.originalPrice);
		mybanlancetv = (TextView) findViewById(R.id.mybanlance);
		shopbuybut = (Button) findViewById(R.id.shopbuybut);
		buyprice = (TextView) findViewById(R.id.buyprice);
		goodsimg = (ImageView) findViewById(R.id.goodsimg);
		alipayradio = (ImageView) findViewById(R.id.alipayradio);
		weixinpayradio = (ImageView) findViewById(R.id.weixinradio);
		buybutton = (Button) findViewById(R.id.buybutton);
		cancelbutton = (Button) findViewById(R.id.cancelbutton);
		xianjinpayll = (LinearLayout) findViewById(R.id.xianjinpay);
		xianjinradio = (ImageView) findViewById(R.id.xianjinradio);
	}
	@SuppressLint("ResourceAsColor")
	private void init(){
		// The intent must carry a GoodsEntity, because it is dereferenced right below without a
		// check.
		goodsentity = (GoodsEntity) getIntent().getSerializableExtra("GoodsEntity");
		shopname = getIntent().getStringExtra("shopname");
		totalPrice = getIntent().getStringExtra("totalPrice");
		orderNumber = getIntent().getStringExtra("orderNumber");
		
		
		buyprice.setText("¥"+totalPrice);
		shopnametv.setText(shopname);
		goodstitle.setText(goodsentity.getGoodsTitle());
		goodsPrice.setText("¥"+ goodsentity.getGoodsPrice());
		
		originalPrice.setText("¥"+goodsentity.getOriginalPrice());
		// setFlags replaces the paint's existing flags with strike-through, marking the original
		// price as crossed out.
		originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  //中划线 
		
		goodsnametv.setText(goodsentity.getGoodsName());
		
		//显示默认商品图片
		Bitmap defaultHeadBitmap2 = BitmapFactory.decodeResource(getResources(), 
						R.drawable.normalbj1);
		goodsimg.setImageBitmap(defaultHeadBitmap2);
		
		if (!TextUtils.isEmpty(goodsentity.getImageUrl())) {// 显示商品图片
			ImageLoader.getInstance().displayImage(Constants.getGroupLogo(goodsentity.getImageUrl()), goodsimg);
		}
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);  
    	mTitleBarView.setTitleText("确认商品订单");  
    	mTitleBarView.setTitleTextColor(Color.parseColor("#f74a03"));  
    	mTitleBarView.setTitleBarBackground(R.drawable.top_bar_03);  
    	mTitleBarView.setBtnLeft(R.drawable.back, 0);  
        
    	mTitleBarView.setBtnLeftOnclickListener(new OnClickListener()
		{
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});
		
		cancelbutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//监听对留言输入字数改变的监听器
		liuyanET.addTextChangedListener(new TextWatcher() { 
            // onTextChanged recomputes the remaining count. afterTextChanged then displays it, so
            // the label matches the new text.
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
                if (Rest_Length >= 0) {
                    Rest_Length = MAX_LENGTH-liuyanET.getText().length(); 
                }
            } 
 
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
            	// This runs before the change, so it shows the count from the previous edit.
            	textnum.setText("还可以输入" + Rest_Length + "个字"); 
            } 
 
            public void afterTextChanged(Editable s) { 
            	textnum.setText("还可以输入" + Rest_Length + "个字"); 
            } 
        });
		buybutton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				liuyan = liuyanET.getText().toString();
				jjbpay();
			}
		});
		
		// Moves focus to the outer layout on touch, so the message box loses focus. Returning
		// false leaves the touch unconsumed for normal handling.
		ll.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll.setFocusable(true);
				ll.setFocusableInTouchMode(true);
				ll.requestFocus();
				return false;
			}
		});
		
		shopbuybut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Toggles the coin deduction and keeps payMoney and paycount in step. With
				// totalPrice "50" and count "5", turning it off gives payMoney "50" and paycount
				// "0". Turning it back on gives "45.0" and "5". Re-enabling needs count to have
				// been set by loaddata.
				if (isBb.equals("1")) {
					shopbuybut.setBackgroundResource(R.drawable.shopbut_04);
					isBb = "0";
					payMoney = totalPrice;
					paycount = "0";
					buyprice.setText("¥" + Utils.formatFloat(payMoney));
				} else {
					shopbuybut.setBackgroundResource(R.drawable.shopbut_05);
					isBb = "1";
					payMoney = String.valueOf(Double.parseDouble(totalPrice) - Double.parseDouble(count));
					paycount = count;
					buyprice.setText("¥" + Utils.formatFloat(payMoney));
				}
			}
		});
		
		alipayll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Marks Alipay as the choice and swaps the radio images so only this row shows as
				// selected.
				payflag = "1";
				weixinpayradio.setImageResource(R.drawable.radio2);
				xianjinradio.setImageResource(R.drawable.radio2);
				alipayradio.setImageResource(R.drawable.radio1);
			}
		});
		 xianjinpayll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Marks cash as the choice, the same way as the Alipay row.
				payflag = "3";
				weixinpayradio.setImageResource(R.drawable.radio2);
				alipayradio.setImageResource(R.drawable.radio2);
				xianjinradio.setImageResource(R.drawable.radio1);
			}
		});
		weixinpayll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// WeChat only shows a toast, and payflag is left unchanged.
				Toast.makeText(getApplication(), "sorry!,暂时不支持微信支付", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * 提交订单并按所选方式支付
	 */
	private void jjbpay(){
		// Without a chosen pay type no request is sent, only a dialog.
		if (TextUtils.isEmpty(payflag)) {
			MessageDialog.show(this, "请选择支付方式");
		} else {
			showProgress("正在支付...");
			// The trailing array is alternating key/value pairs. It submits the order number,
			// amount, coin flag, coins used, the message, the user and the pay type.
			HttpClientManager.postRequest(this, "payGoodsOrderForm",
					new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
						@Override
						protected void handleMessage(HttpHandlerMessageBaseEntity message) {
							closeProgress();
							switch (message.getResultCode()) {
							// 202 means the order was accepted, and payment then proceeds by
							// payflag. Any other code shows the server's message and keeps the
							// screen open.
							case 202:
								if (payflag.equals("1")) {
									alipay();
								} else if (payflag.equals("2")) {
									
								} else if ("3".equals(payflag)) {
									xianjinPay();
								}
								break;

							default:
								MessageDialog.show(ShopsBuyActivity.this, message.getResultMsg());
								break;
							}
						}
					}, new String[] { "orderNum", orderNumber, "payMoney", payMoney, "isBb",
							isBb, "buyBbTotal", paycount, "leaveWords", liuyan, "userId",
							userId, "payType", payflag });
		}

	}
	/**
	 * 提交成功后支付宝支付
	 */
	private void alipay(){
		// Builds the Alipay order from the order number and payMoney parsed as a float. Passing
		// this as listener routes the outcome to payResult.
		payorder = new PayOrderInfo(orderNumber);
		payorder.setGoodsDes("家家帮订单");
		payorder.setGoodsName("家家帮订单");
		payorder.setTotalFee(Float.parseFloat(payMoney));
		PayJiaJiaBang pay = new PayJiaJiaBang(payorder,this,this);
		pay.pay();
	}
	
	/**
	 * 现金支付
	 */
	private void xianjinPay(){
		// Records a cash payment directly, reporting result code "9000" with empty seller and
		// partner fields.
		HttpClientManager.postRequest(this, "writePayInfoIntoMySql",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) {
						switch (message.getResultCode()) {
						// 201 means the payment was recorded. The success screen receives
						// totalPrice, not the discounted payMoney, and this screen closes.
						case 201:
							Intent intent = new Intent(ShopsBuyActivity.this,ShopsPaySucActivity.class);
							intent.putExtra("GoodsEntity", goodsentity);
							intent.putExtra("orderNumber", orderNumber);
							intent.putExtra("totalPrice", totalPrice);
							startActivity(intent);
							finish();
							break;

						default:
							MessageDialog.show(ShopsBuyActivity.this, message.getResultMsg());
							break;
						}
					}
				}, new String[] { "orderNum", orderNumber, "payflag", "3", "totalfee", payMoney,
						"resultCode", "9000", "sellerId", "", "partner", "" });
	}
	
	@Override
	public void payResult(PayResult result) {
		String code = "9000";
		int payCode = result.getResult();
		// Both 9000 and 8000 count as success and are reported to the server as "9000". Any other
		// result cancels the order.
		if (payCode == 9000 || payCode == 8000) {
			code = "9000";
			HttpClientManager.postRequest(this, "writePayInfoIntoMySql",
					new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
						@Override
						protected void handleMessage(
								HttpHandlerMessageBaseEntity message) {
							switch (message.getResultCode()) {
							case 201:
								Intent intent = new Intent(ShopsBuyActivity.this,ShopsPaySucActivity.class);
								intent.putExtra("GoodsEntity", goodsentity);
								intent.putExtra("orderNumber", orderNumber);
								intent.putExtra("totalPrice", totalPrice);
								startActivity(intent);
								finish();
								break;

							default:
								MessageDialog.show(ShopsBuyActivity.this, message.getResultMsg());
								break;
							}
						}
					}, new String[] { "orderNum", orderNumber, "payflag", "1", "totalfee",
							String.valueOf(payorder.getTotalFee()),"resultCode", code,
							"sellerId", String.valueOf(payorder.getSellerId()), "partner",
							payorder.getPartner() });
		} else {
			// 取消支付
			HttpClientManager.postRequest(this, "canclePay", new HttpClientHandler(
					new HttpHandlerMessageBaseEntity()) {
				@Override
				protected void handleMessage(HttpHandlerMessageBaseEntity message) {
					Toast.makeText(ShopsBuyActivity.this, "您取消了支付", 0).show();
					finish();
				}
			}, new String[] { "orderNum", orderNumber });
		}
	
	}
	
	private void loaddata()
    {
        showProgress("载入中...");
        // Asks for the usable coins, balance and pay types for this goods item and user. A failure
        // closes the screen.
        HttpClientManager.postRequest(this, "getCouldUseBangBiCountV2", new AsyncHttpResponseHandler()
        {
            public void onSuccess(String content){
            	closeProgress();
				try {
					JSONObject jsonobject = new JSONObject(content);
					JSONArray array = jsonobject.getJSONArray("data");
					// Each element of "data" overwrites count, balance and payType, so the last
					// element decides what is shown.
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						count = obj.optString("count");
						paycount = count;
						mybanlance = obj.optString("mybanlance");
						payType = obj.optString("payType");
						// payType is a comma-separated code list. For example, "1,3" reveals both
						// the Alipay and the cash rows.
						String[] pays = payType.split("\\,");
						for (int j = 0; j < pays.length; j++) {
							String p = pays[j];
							if ("1".equals(p)) {
								alipayll.setVisibility(View.VISIBLE);
							} else if("2".equals(p)){
								
							}else if("3".equals(p)){
								xianjinpayll.setVisibility(View.VISIBLE);
							}
						}
						mybanlancetv.setText("¥" + Utils.formatFloat(mybanlance) + "帮币");
						counttv.setText("帮币" + Utils.formatFloat(count));
						// Same deduction as the coin toggle. The label only updates while
						// deduction is on, though payMoney is always reset to the discounted
						// value.
						payMoney = String.valueOf(Double.parseDouble(totalPrice) - Double.parseDouble(count));
						if (isBb.equals("1")) {
							buyprice.setText("¥" + Utils.formatFloat(payMoney));
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
      	
            public void onFailure(Throwable error)
            {
            	closeProgress();
            	// Without the coin data the screen cannot price the order, so it reports the
            	// failure and closes.
            	Toast.makeText(ShopsBuyActivity.this, "载入失败", Toast.LENGTH_SHORT).show();
            	finish();
            }
			@Override
			public void onFinish() {
				closeProgress();
			}
        },
        "goodsId", String.valueOf(goodsentity.getGoodsId()), "userId", userId);
    }

}
