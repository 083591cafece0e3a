/*
 * Loads one goods item for the signed-in user and builds an exchange order for it. onCreate
 * creates the order number, reads the user from the application object and the goods ID from the
 * intent, then posts "getNewOneGoodsInfo". The reply fills the form and stores the entity in
 * order. Tapping payMoney checks the phone number, asks for confirmation in a dialog and posts
 * "addNewOneOrder" with the form fields and values from order, then opens a success or failure
 * screen based on the result code. payMoney stays disabled while a submission is pending, and
 * every path except result code 202 enables it again.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.OrderInfoEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.RegExpValidator;
import com.zalvavan.jiajiabang.views.CustomDialog;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class BngOrderActivity extends ActionBarFragmentActivity implements View.OnClickListener{


	/**
	 * Form fields are prefilled by the load reply, and the user may edit them. The submit request
	 * reads their text again when the user confirms.
	 */
	private EditText userNameText,phoneText,zipCode,addressText,contentText;
	private TextView orderNumberText,mybalance,goodsTitle,goodsPrice1,goodsPrice2,goodsPrice3;
	private ImageView goodsImgUrl;
	private LinearLayout payMoney;
	
	/**
	 * orderNumber is created once per activity instance, so every submit from this screen sends
	 * the same number.
	 */
	private String nickName,goodsId,userId,orderNumber;
	/**
	 * Stays null until the load reply returns code 200 with data. The confirm handler checks for
	 * null before it reads the entity.
	 */
	private OrderInfoEntity order;
	
	/**
	 * Holds the single progress dialog. It is null whenever no dialog is showing.
	 */
	private CustomProgress mCustomProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bng_order);
		Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		leftBtn.setOnClickListener(this);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.back_while);
		title.setText("订单");
		// randomNum reads only the clock and Random, so it can run before the views and user data
		// are set up.
		orderNumber = randomNum();//订单号
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		userId = user.uid;
		nickName = user.nickname;
		// The steps run in this order because getOrderInfo sends goodsId and userId, and its reply
		// writes to the views bound by initView.
		initView();
		initData();
		getOrderInfo();
	}

	private void initView(){
		mybalance = (TextView) this.findViewById(R.id.mybalance);
		goodsImgUrl = (ImageView) this.findViewById(R.id.goodsImgUrl);
		goodsTitle = (TextView) this.findViewById(R.id.goodsTitle);
		goodsPrice1 = (TextView) this.findViewById(R.id.goodsPrice1);
		goodsPrice2 = (TextView) this.findViewById(R.id.goodsPrice2);
		goodsPrice3 = (TextView) this.findViewById(R.id.goodsPrice3);
		orderNumberText = (TextView) this.findViewById(R.id.orderNumberText);
		userNameText = (EditText) this.findViewById(R.id.userNameText);
		phoneText = (EditText) this.findViewById(R.id.phoneText);
		zipCode = (EditText) this.findViewById(R.id.zipCode);
		addressText = (EditText) this.findViewById(R.id.addressText);
		contentText = (EditText) this.findViewById(R.id.contentText);
		payMoney = (LinearLayout) this.findViewById(R.id.payMoney);
		payMoney.setOnClickListener(this);
	}

	private void initData(){
		goodsId = getIntent().getStringExtra("goodsId");//商品ID
	}
	
	/**
	 * 获取订单信息
	 */
	private void getOrderInfo(){
		// The load reply calls closeProgress for every result code, so the indicator never stays
		// on after a reply.
		showProgress("载入中...");
		HttpClientManager.postRequest(this, "getNewOneGoodsInfo", new HttpClientHandler(new OrderInfoEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					if(data != null){
						// Only the first entry of the reply list is used.
						order = (OrderInfoEntity) data.get(0);
						// The "0.00" pattern always prints two decimals. For example, a sum price
						// of "12.5" is shown as "￥:12.50", while exactly zero is shown as "￥:0"
						// with no decimals.
						DecimalFormat df = new DecimalFormat("0.00");
						// parseDouble throws if the server sends an empty or non-numeric price.
						Double sump = Double.parseDouble(order.getSumPrise());
						Double gp = Double.parseDouble(order.getGoodsPrice());
						if(sump == 0){
							mybalance.setText("￥:"+ 0 );
						}else{
							mybalance.setText("￥:"+ df.format(sump) );
						}
						if(gp == 0){
							// The same unit price fills all three price labels.
							goodsPrice1.setText("单价￥:"+ 0 );
							goodsPrice2.setText("￥:"+ 0);
							goodsPrice3.setText("￥:"+ 0);
						}else{
							goodsPrice1.setText("单价￥:"+ df.format(gp) );
							goodsPrice2.setText("￥:"+ df.format(gp));
							goodsPrice3.setText("￥:"+ df.format(gp));
						}
						ImageLoader.getInstance().displayImage(Constants.getMessageImage(order.getImageUrl()), goodsImgUrl);
						goodsTitle.setText(order.getGoodsName()+"");
						addressText.setText(order.getAddress());
						orderNumberText.setText(orderNumber);
						// The phone field is filled from the entity's username, and the consignee
						// field from its nickname.
						phoneText.setText(order.getUsername());
						userNameText.setText(order.getNickname());
					}
					break;
				default:
					MessageDialog.show(BngOrderActivity.this, message.getResultMsg());
					break;
				}
			}
		},
		new String[] { "userId",userId,"goodsId",goodsId });
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			finish();
			break;
		case R.id.payMoney:
			// payMoney is disabled before validation so a second tap cannot open another dialog.
			// Each rejection path below enables it again.
			payMoney.setEnabled(false);
			String consignee = userNameText.getText().toString();//收货人
			String phone = phoneText.getText().toString();//联系电话
			String zipCodes = zipCode.getText().toString();//邮编
			String leaveWords = contentText.getText().toString();//留言
			String address = addressText.getText().toString();//地址
			//判断手机号
			if(TextUtils.isEmpty(phone)){
				payMoney.setEnabled(true);
				MessageDialog.show(BngOrderActivity.this, getResources().getString(R.string.phone_error));
			}
			else if (!RegExpValidator.IsHandset(phone)) {// 手机号格式错误
				payMoney.setEnabled(true);
				MessageDialog.show(BngOrderActivity.this, getResources().getString(R.string.phone_error));
			}else{
				final CustomDialog dialog =new CustomDialog(this, "家家帮友情提示",
						"确定要兑换吗?", "兑换", "取消");
			   
				dialog.setCancelable(false);
				dialog.setOnPositiveListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// This covers a confirm before the goods info has loaded, or after the
						// load failed. The dialog is closed and the button enabled again so the
						// user can retry.
						if (order == null) {
							dialog.dismiss();
							payMoney.setEnabled(true);
							return;
						}
						showProgress("正在支付...");
						//提交订单接口
						HttpClientManager.postRequest(BngOrderActivity.this, "addNewOneOrder", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

							@Override
							protected void handleMessage(HttpHandlerMessageBaseEntity message) {
								closeProgress();
								switch (message.getResultCode()) {//兑换成功
								// On code 202 payMoney stays disabled, so the same order cannot be
								// submitted twice from this screen.
								case 202:
									Intent intent = new Intent(BngOrderActivity.this,PaySuccessActivity.class);
									startActivity(intent);
									
									break;
								case 20003:
									payMoney.setEnabled(true);
									Intent intent2 = new Intent(BngOrderActivity.this,PayFailActivity.class);
									intent2.putExtra("message", "您的金额不足,请充值");
									startActivity(intent2);
									break;
								case 20004:
									payMoney.setEnabled(true);
									Intent intent3 = new Intent(BngOrderActivity.this,PayFailActivity.class);
									intent3.putExtra("message", "支付失败,商品数量不足");
									startActivity(intent3);
									break;
								default:
									payMoney.setEnabled(true);
									MessageDialog.show(BngOrderActivity.this, message.getResultMsg());
									break;
								}
							}
						},
						new String[] {"userId",userId,"goodsId",goodsId,"goodsName",order.getGoodsName(),"orderNum",orderNumber,"totalPrice",order.getGoodsPrice()+""
								,"shopAdderr",addressText.getText().toString(),"userAdderr",order.getAddress(),"leaveWords",contentText.getText().toString(),"shopId",order.getShopId()+"",
								"nickname",userNameText.getText().toString(),"consigneePhone",phoneText.getText().toString(),"zipCode",zipCode.getText().toString()});
						//userId,nickname,orderNum,goodsId,shopId,goodsName,totalPrice,leaveWords,
						//shopAdderr,userAdderr,consigneePhone,zipCode（orderNum订单号,totalPrice当前商品的价格）
					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.dismiss();
						payMoney.setEnabled(true);
					}
				});
				dialog.show();
				// Sets the dialog window to full screen width and to the height of its content.
				dialog.getWindow().setLayout(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			}
			break;
		}
	}
	
	@Override
	public void showProgress() {
		// If a dialog already exists it is left as it is, including its current message.
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, null, false, null);
		}
	}

	@Override
	public void showProgress(String messge) {
		if (mCustomProgress == null) {
			// Either creates the dialog with this message or reuses the existing one, replacing
			// its text and showing it again.
			mCustomProgress = CustomProgress.show(this, messge, false, null);
		} else {
			mCustomProgress.setMessage(messge);
			mCustomProgress.show();
		}
	}

	@Override
	public void showProgress(int messageId) {
		String messge = getString(messageId);
		showProgress(messge);
	}

	@Override
	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			// Setting the field to null makes the next showProgress create a new dialog.
			mCustomProgress = null;
		}
	}	
	
	/**
	 * 生成订单号
	 * @return
	 */
	public String randomNum(){
		//前5位随机数
		String No="";
		Random rand=new Random();
		int random = 0;
		// Five digits from 0 to 9 are added as text, so leading zeros are kept. The clock time as
		// HHmmss is then appended, giving 11 characters. For example, digits 3,0,7,1,9 at 14:05:09
		// give "30719140509".
		for(int i = 0; i < 5; i++){
			random = rand.nextInt(10);
			No += random;
		}
		//后6位时间
		Calendar c=Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("HHmmss");   
		String b = f.format(c.getTime());  
		No += b;
		return No;
	}
}
