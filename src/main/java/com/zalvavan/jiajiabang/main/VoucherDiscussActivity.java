/*
 * Shows the goods summary (image, name, price, original price) passed in the launching Intent,
 * collects a star rating and a text review, and posts them to the server. onCreate reads the uid
 * of the user held by the application object, then initView binds the widgets before initData
 * fills them. A commit click runs commitContent, which validates the text, shows the progress
 * dialog and sends the request. On result code 200 with non-null data, the callback posts a what=1
 * message to the handler, which toasts and opens VoucherDiscussListActivity for the same goodsId;
 * any other code shows the server's message in a dialog.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

/**
 * 评论
 *
 */
public class VoucherDiscussActivity extends ActionBarFragmentActivity implements View.OnClickListener {
	
	/** 自定义进度对话框  */
	private CustomProgress mCustomProgress;
	private ImageView goods_discuss_imgurl;
	private TextView goods_discuss_goodsname;
	private TextView goods_discuss_goodsPrice;
	private TextView goods_discuss_originalPrice;
	private RatingBar goods_discuss_ratingBar;
	private EditText goods_discuss_content;
	private LinearLayout goods_discuss_commit;
	private String imgUrl,goodsName,goodsPrice,goodsId,originalPrice,userId,voucherId;
	
	/**
	 * Runs on the main thread; for what 1 the result travels as a string in obj, and only the
	 * exact string "true" counts as success.
	 */
	Handler handler=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				
				String result = (String) msg.obj;
				if("true".equals(result)){
					
					Toast.makeText(VoucherDiscussActivity.this, "评价成功！", Toast.LENGTH_SHORT).show();
					// Opens the review list for the same goodsId; this activity is not finished,
					// so going back returns to the filled-in form.
					Intent intent = new Intent(VoucherDiscussActivity.this,VoucherDiscussListActivity.class);
					intent.putExtra("goodsId", goodsId);
					startActivity(intent);
					
				}else{
					Toast.makeText(VoucherDiscussActivity.this, "评价失败！", Toast.LENGTH_SHORT).show();
				}
				
				break;

			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_discuss);
		Button leftBtn =(Button) findViewById(R.id.actionbar_left);
		TextView title =(TextView) findViewById(R.id.actionbar_title);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.back_while);
		title.setText( "评论");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		// The application must already hold a user here, because uid is read from it with no null
		// check.
		userId = user.uid ;
		// initView must run before initData, since initData writes into the widget fields that
		// initView assigns.
		initView();
		initData();
	}

	private void initData() {
		imgUrl = getIntent().getStringExtra("imgUrl");
		goodsName = getIntent().getStringExtra("goodsName");
		goodsPrice = getIntent().getStringExtra("goodsPrice");
		goodsId = getIntent().getStringExtra("goodsId");
		originalPrice = getIntent().getStringExtra("originalPrice");
		voucherId = getIntent().getStringExtra("voucherId");
		// The placeholder is set first so the view holds a BitmapDrawable when setFaceCorner reads
		// it below; ImageLoader then fetches the real picture asynchronously.
		goods_discuss_imgurl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pircture_loading));
		// The corner radius comes from the same message_face_corner dimension that setFaceCorner
		// uses, so the placeholder and the loaded image are rounded alike.
		DisplayImageOptions roundOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.message_face_corner)))
				.build();
		// The stored path is appended to a fixed host prefix; a missing imgUrl extra is null and
		// becomes the text "null" in the URL.
		ImageLoader.getInstance().displayImage("http://images.shop.example/"+imgUrl, goods_discuss_imgurl, roundOptions);
		setFaceCorner(goods_discuss_imgurl);
		goods_discuss_goodsname.setText(goodsName);
		goods_discuss_goodsPrice.setText("￥:"+goodsPrice);
		goods_discuss_originalPrice.setText("￥:"+originalPrice);
	}

	private void setFaceCorner(ImageView faceView) {
		// The cast requires the view to be showing a bitmap, which initData ensures by setting the
		// placeholder just before this call.
		BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
		assert bd != null;
		Bitmap bm = bd.getBitmap();
		int cornerSize = getResources().getDimensionPixelSize(R.dimen.message_face_corner);
		faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, faceView, cornerSize));
	}
	
	private void initView() {
		goods_discuss_imgurl = (ImageView) findViewById(R.id.goods_discuss_imgurl);
		goods_discuss_goodsname = (TextView) findViewById(R.id.goods_discuss_goodsname);
		goods_discuss_goodsPrice = (TextView) findViewById(R.id.goods_discuss_goodsPrice);
		goods_discuss_originalPrice = (TextView) findViewById(R.id.goods_discuss_originalPrice);
		goods_discuss_ratingBar = (RatingBar) findViewById(R.id.goods_discuss_ratingBar);
		goods_discuss_content = (EditText) findViewById(R.id.goods_discuss_content);
		goods_discuss_commit = (LinearLayout) findViewById(R.id.goods_discuss_commit);
		goods_discuss_commit.setOnClickListener(this);
	}
	
	/**
	 * 显示提示框
	 */
	public void showProgress() {
		// Creates the dialog only when none exists, so a second call while one is open does
		// nothing; closeProgress clears the field so the next call builds a fresh dialog.
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(VoucherDiscussActivity.this,null,false,null);
		}
	}
	
	/**
	 * 显示提示框
	 */
	public void showProgress(String text) {
		// An existing dialog is reused: its message is replaced and it is shown again.
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(VoucherDiscussActivity.this,text,false,null);
		} else {
			mCustomProgress.setMessage(text);
			mCustomProgress.show();
		}
	}
	
	/**
	 * 显示提示框
	 */
	public void showProgress(int resId) {
		String text = getString(resId);
		showProgress(text);
	}

	/**
	 * 关闭提示框
	 */
	public void closeProgress() {
		// The null check makes repeated calls harmless, and resetting the field lets showProgress
		// create a new dialog later.
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.goods_discuss_commit:
			commitContent();
			break;
			
		default:
			break;
		}
	}

	private void commitContent() {
		// The rating is sent as starNum through float-to-string concatenation, so a rating of 4
		// goes out as "4.0".
		float score = goods_discuss_ratingBar.getRating();
		String content = goods_discuss_content.getText().toString();
		// The checks run in order: empty text, then Utils.checkZhifubao, then length. The first
		// one that fails shows a toast and no request is sent.
		if(content==null||"".equals(content)){
			closeProgress();
			Toast.makeText(this, "请输入内容", 1).show();
		}else{
			if(!Utils.checkZhifubao(content)){
				closeProgress();
				Toast.makeText(this, "请输入正确格式文本内容!", 1).show();
				
			}else{
				// The limit counts Java chars, and each common Chinese character is one char, so
				// 140 characters pass and 141 are rejected.
				if(content.length()>140){
				closeProgress();
				Toast.makeText(this, "内容太长,最多140个汉字", 1).show();
			}else{
				showProgress();
				// Posts to an empty path string with the parameters as a flat key/value array, and
				// parses the reply into an HttpHandlerMessageBaseEntity.
				HttpClientManager.postRequest(
						this, "", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
							
							@Override
							protected void handleMessage(HttpHandlerMessageBaseEntity message) { 
								
								// The dialog is closed before the result code is examined, so it
								// disappears on every outcome.
								closeProgress();
								switch (message.getResultCode()) {
								case 200:
									List<Object> data = message.getData();
									// Success needs both code 200 and non-null data; a 200 reply
									// with null data shows nothing at all.
									if (data != null) {
										// Success is routed through the activity's handler as
										// what=1 with obj "true", which produces the toast and
										// opens the list.
										Message message1 = new Message();
										message1.what = 1;
										message1.obj = "true";
										VoucherDiscussActivity.this.handler.sendMessage(message1);
																				
									}
									break;
									
								default:
									MessageDialog.show(VoucherDiscussActivity.this, message.getResultMsg());
									break;
								}
								
							}
						},  
						new String[]{
								"objectId",this.goodsId,
								"type","1",
								"content",content,
								"userId",userId,
								"starNum",score+"",
								"imageUrls","",
								"voucherId",voucherId
								}
				);
			 }
			}
		}
	}
  }
