/*
 * Shows the refund details of one order, whose id comes from the launching intent's "orderId"
 * extra. onCreate looks up the views, then loadData posts that id to
 * "refund/getRefundInfoByMobile" while a progress indicator is shown. On result code 200 the first
 * returned entity is stored in info, and setData copies it into the views, ending with
 * statusHandler, which colours and checks the three progress steps. Any other code shows the
 * server message in a dialog.
 */
package com.zalvavan.jiajiabang.goods;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.OrderCancelInfoEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

/**
 *订单进度
 */
public class OrderCancelInfoActivity extends ActionBarFragmentActivity{

	private TextView goodsName;// 商品名称
	private TextView orderCode;// 订单编号
	private TextView payType;// 支付方式
	private TextView shopName;// 卖家昵称
	private TextView tel;// 联系方式
	private TextView shenhe;// 审核信息
	private TextView notes;// 其他信息
	private ImageView face; // 卖家头像
	private RadioButton status_1, status_2 , status_3;// 已支付，审核通过，钱退回
	private RadioButton status_radio_1, status_radio_2, status_radio_3;
	private String orderId;
	private OrderCancelInfoEntity info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.order_cancel_info_layout, 4);
		// getStringExtra yields null when the extra is absent.
		orderId = getIntent().getStringExtra("orderId");
		initView();
		loadData();
		// title was already used in initView before this call runs.
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		goodsName = (TextView) findViewById(R.id.goodname);
		orderCode = (TextView) findViewById(R.id.order_code);
		payType = (TextView) findViewById(R.id.pay_type);
		shopName = (TextView) findViewById(R.id.nickname);
		tel = (TextView) findViewById(R.id.tel);
		shenhe = (TextView) findViewById(R.id.shenhe);
		notes = (TextView) findViewById(R.id.notes);
		face = (ImageView) findViewById(R.id.face);
		status_1 = (RadioButton) findViewById(R.id.status_1);
		status_radio_1 = (RadioButton) findViewById(R.id.status_radio_1);

		status_2 = (RadioButton) findViewById(R.id.status_2);
		status_radio_2 = (RadioButton) findViewById(R.id.status_radio_2);

		status_3 = (RadioButton) findViewById(R.id.status_3);
		status_radio_3 = (RadioButton) findViewById(R.id.status_radio_3);

		title.setText("退款详情");

	}

	private void loadData() {
		showProgress("加载中..");
		HttpClientManager.postRequest(this, "refund/getRefundInfoByMobile",
				new HttpClientHandler(new OrderCancelInfoEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						// Closed before the switch so that both the success and the error branch
						// dismiss the indicator.
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> datas = message.getData();
							// A 200 reply with no data leaves info null and every field blank; if
							// several entities arrive, only the first is used.
							if (datas != null && !datas.isEmpty()) {
								info = (OrderCancelInfoEntity) datas.get(0);
								setData();
							}
							break;
						default:
							MessageDialog.show(OrderCancelInfoActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "orderId", orderId });
	}
	
	private void setData(){
		String face = info.getShopImage();
		// Skips loading when the image field is empty or the literal string "null", leaving the
		// ImageView as the layout set it.
		if(!TextUtils.isEmpty(face) && !"null".equals(face)){
			ImageLoader.getInstance().displayImage(Constants.getOriginalImage(face), this.face, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Replaces the loaded bitmap with a round copy; with a null bitmap the view
					// keeps whatever the loader set.
					if(loadedImage !=null){
						Bitmap b = CuttingBitmap.toRoundBitmap(loadedImage);
						((ImageView)view).setImageBitmap(b);
					}
				}
			});
		}
		goodsName.setText(info.getGoodsName());
		orderCode.setText(info.getOrderNum());
		shopName.setText(info.getShopName());
		tel.setText(info.getCustomerNum());
		notes.setText(info.getNotice());
		String paytype = info.getPayType();
		// Only pay type "3" reads as cash; any other value, null included, is shown as online
		// payment.
		if("3".equals(paytype)){
			payType.setText("现金支付");
		}else{
			payType.setText("在线支付");
		}
		statusHandler(info.getStatus());
		
	}
	
	/**
	 * 订单状态
	 */
	private void statusHandler(String status){
		// The steps are cumulative: "2" and "3" light step one only, with pass or fail review
		// text, "4" adds step two, and "5" lights all three. Any other value leaves all steps grey
		// and shenhe unchanged.
		reset();
		if("2".equals(status)){
			shenhe.setText("审核通过");
			status_1.setBackgroundColor(getResources().getColor(R.color.fbb816));
			status_radio_1.setChecked(true);
		}else if("3".equals(status)){
			shenhe.setText("审核不通过");
			status_1.setBackgroundColor(getResources().getColor(R.color.fbb816));
			status_radio_1.setChecked(true);
		}else if("4".equals(status)){
			shenhe.setText("审核通过");
			status_1.setBackgroundColor(getResources().getColor(R.color.fbb816));
			status_radio_1.setChecked(true);
			
			status_2.setBackgroundColor(getResources().getColor(R.color.fbb816));
			status_radio_2.setChecked(true);
			
		}else if("5".equals(status)){
			shenhe.setText("审核通过");
			status_1.setBackgroundColor(getResources().getColor(R.color.fbb816));
			status_radio_1.setChecked(true);
			
			status_2.setBackgroundColor(getResources().getColor(R.color.fbb816));
			status_radio_2.setChecked(true);
			
			status_3.setBackgroundColor(getResources().getColor(R.color.fbb816));
			status_radio_3.setChecked(true);
			
		}
	}
	
	/**
	 * Restores only the grey backgrounds; radio checks and the review text stay as they were
	 * previously set.
	 */
	private void reset(){
		status_1.setBackgroundColor(getResources().getColor(R.color.eeeeee));
		status_2.setBackgroundColor(getResources().getColor(R.color.eeeeee));
		status_3.setBackgroundColor(getResources().getColor(R.color.eeeeee));
		
	}
}
