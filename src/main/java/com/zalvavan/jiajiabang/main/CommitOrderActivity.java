/*
 * Shows one goods item passed in by intent extras and lets the user choose a quantity before
 * payment. The quantity lives only in the text of commit_order_num. The plus and minus buttons
 * parse that text, change it, and set the total to unit price times quantity. The commit button
 * forwards the goods name, the total as shown, and the user, goods and shop IDs to
 * PayOrderActivity. The quantity itself is not forwarded.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;

public class CommitOrderActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {


	private ImageView commit_order_jian, commit_order_jia, commit_order_goodsImg;
	private TextView commit_order_goodsName, commit_order_goodsPrice,
			commit_order_original_Price, commit_order_num, commit_order_sumprice;
	/**
	 * All values are kept as the strings received in the intent extras. goodsPrice is parsed as a
	 * float on every quantity change.
	 */
	private String userId, goodsId, shopId, goodsPrice, goodsImg,original_Price,goodsName;
	private LinearLayout commit_order;
	private CustomProgress mCustomProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commit_order);

		Button leftBtn = (Button) this.findViewById(R.id.actionbar_left);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.back_while);
		title.setText("提交订单");
		leftBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// initView must run first, because initData writes the extras into the views it binds.
		initView();
		initData();
	}

	private void initData() {
		goodsId = getIntent().getStringExtra("goodsId");
		shopId = getIntent().getStringExtra("shopId");
		userId = getIntent().getStringExtra("userId");
		goodsPrice = getIntent().getStringExtra("goodsPrice");
		goodsImg = getIntent().getStringExtra("goodsImg");//图片
		original_Price = getIntent().getStringExtra("original_Price");
		goodsName = getIntent().getStringExtra("goodsName");

		// Before any quantity change the total shows the raw goodsPrice extra with no formatting.
		// If the extra is missing, it shows "null".
		commit_order_sumprice.setText("" + goodsPrice);// 总价
		// 加载图片
		commit_order_goodsImg.setImageBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.pircture_loading));// 默认图片
		ImageLoader.getInstance().displayImage(
				"http://image.provider.example/" + goodsImg,
				commit_order_goodsImg);// 显示图片路径
		commit_order_goodsPrice.setText("￥:" + goodsPrice);//商品单价
		commit_order_original_Price.setText("￥:" + original_Price);
		// setFlags replaces the paint's flags with only the strike-through flag, so the original
		// price is shown crossed out.
		commit_order_original_Price.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);// 中间一个横线
		commit_order_goodsName.setText(goodsName);// 商品名
	}

	private void initView() {

		commit_order_jia = (ImageView) this.findViewById(R.id.commit_order_jia);
		commit_order_jia.setOnClickListener(this);

		commit_order_jian = (ImageView) this.findViewById(R.id.commit_order_jian);
		commit_order_jian.setOnClickListener(this);

		commit_order_goodsImg = (ImageView) this.findViewById(R.id.commit_order_goodsImg);

		commit_order_goodsName = (TextView) this.findViewById(R.id.commit_order_goodsName);

		commit_order_goodsPrice = (TextView) this.findViewById(R.id.commit_order_goodsPrice);

		commit_order_original_Price = (TextView) this.findViewById(R.id.commit_order_original_Price);

		commit_order = (LinearLayout) this.findViewById(R.id.commit_order);
		commit_order.setOnClickListener(this);

		commit_order_num = (TextView) this.findViewById(R.id.commit_order_num);

		commit_order_sumprice = (TextView) this.findViewById(R.id.commit_order_sumprice);

	}


	@Override
	public void showProgress() {
		// Creates the dialog only if none exists. An existing dialog keeps its current message.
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

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.commit_order_jian:
			// 减一件商品
			int mouse_num = Integer.parseInt(commit_order_num.getText()
					.toString());
			// Quantity never drops below 1. For example, at 3 the total becomes price × 2; at 1 a
			// toast is shown and nothing changes.
			if (mouse_num > 1) {
				commit_order_num.setText(mouse_num - 1 + "");
				// The total is recomputed from the unit price, not by subtracting from the old
				// total. For example, price "12.5" × 2 gives 25.0, which is then formatted by
				// Utils.formatFloat.
				commit_order_sumprice.setText(Utils.formatFloat(Float.parseFloat(goodsPrice)*(mouse_num - 1)+""));
			} else {
				Toast.makeText(getApplication(), "数量不能小于1!", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.commit_order_jia:
			// 加一件商品
			int add_num = Integer.parseInt(commit_order_num.getText()
					.toString());
			// There is no upper limit on the quantity. For example, price "12.5" at quantity 4
			// gives a total of 50.0.
			add_num += 1;
			commit_order_num.setText(add_num + "");
			commit_order_sumprice.setText(Utils.formatFloat(Float.parseFloat(goodsPrice)*add_num+""));
			break;

		case R.id.commit_order:
			// The total is read back from the label text, so the payment screen gets whatever that
			// label shows, formatted or raw.
			String sumPrice=commit_order_sumprice.getText().toString();
			Intent intent=new Intent(CommitOrderActivity.this,PayOrderActivity.class);
			intent.putExtra("goodsName", goodsName);
			intent.putExtra("sumPrice", sumPrice);
			intent.putExtra("userId", userId);
			intent.putExtra("goodsId", goodsId);
			intent.putExtra("shopId", shopId);
			
			startActivity(intent);
			//跳转支付页面
			break;
		}

	}
}
