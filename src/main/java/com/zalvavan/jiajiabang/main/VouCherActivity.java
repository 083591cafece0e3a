/*
 * Shows the detail screen for a voucher goods item: a web view loads the item's intro page, while
 * HttpClientManager.postRequest fetches price, shop, rating and comment data. onCreate binds the
 * views, then initData reads goodsId from the intent and starts the page load, then
 * getAppVoucherGoodsInfoV6 sends that goodsId. Its callback stores the response in string fields,
 * pads both prices to two decimals, fills commentList and sends message 1, so the handler draws
 * the screen on the main thread. The buy button and the two comment links start other activities
 * with the stored fields. One progress dialog is shared by the request callback and the web view
 * client.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.VoucherInfoEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.FileCache;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the buy button and both comment links, which are dispatched by
 * view id in onClick.
 */
public class VouCherActivity extends ActionBarFragmentActivity implements View.OnClickListener {

	private ImageView voucher_detail_goodsImg;
	private TextView voucher_detail_goodsPrice;
	private TextView voucher_detail_originalPrice;
	private TextView voucher_detail_sellNum;
	private LinearLayout voucher_detail_buyNow;

	/**
	 * Text values copied from the goods-info response; apart from goodsId, which initData reads
	 * from the intent, they stay null until a 200 response is parsed. Message 1 and the buy click
	 * read them afterwards.
	 */
	private String goodsId , goodsImg,goodsPrice,goodsIntro,shopName,sellNum,shopAddress,shopPhone,fenshu,original_Price,peoplenum,goodsName;
	/**
	 * shopId comes from the response and userId from the application's user in onCreate; both are
	 * only passed on to the order screen.
	 */
	private String shopId,userId;
	private TextView voucher_detail_shopName, voucher_detail_goodsName;
	private RatingBar voucher_detail_ratingBar1;
	private TextView voucher_detail_fenshu;
	private TextView voucher_detail_peoplenum2;
	private TextView voucher_detail_shopAddress;
	private TextView voucher_detail_shopPhone;
	private TextView voucher_detail_peoplenum1;

	private WebView voucher_detail_webview;

	private LinearLayout voucher_detail_discusslist;

	private LayoutInflater inflater;
	private LinearLayout load_more_comment;
	private LinearLayout more_comment;

	private CustomProgress mCustomProgress;

	// 评论集合
	List<HashMap<String, Object>> commentList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main thread and
	 * may touch views. Message 1 fills the screen from the stored fields; message 2 carries a
	 * purchase result string in obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The placeholder goes in first so setFaceCorner below finds a BitmapDrawable to
				// round while the real image loads asynchronously.
				voucher_detail_goodsImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pircture_loading));
				ImageLoader.getInstance().displayImage("http://images.example/" + goodsImg, voucher_detail_goodsImg, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Only a successful load replaces the placeholder, rounded with the same
						// corner dimension setFaceCorner uses.
						if (loadedImage != null) {
							int cornerSize = getResources().getDimensionPixelSize(R.dimen.message_face_corner);
							((ImageView) view).setImageBitmap(RoundedBitmapDisplayer.roundCorners(loadedImage, (ImageView) view, cornerSize));
						}
					}
				});
				
				setFaceCorner(voucher_detail_goodsImg);
				
				voucher_detail_goodsPrice.setText("￥:" + goodsPrice);
				voucher_detail_originalPrice.setText("￥:" + original_Price);
				// Marks the original price as struck through next to the current price.
				voucher_detail_originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				voucher_detail_sellNum.setText("已售" + sellNum + "份");
				voucher_detail_shopName.setText(shopName);
				voucher_detail_goodsName.setText(goodsName);
				// Scores of zero or below show as zero: fenshu "4.5" gives a 4.5 rating and label,
				// while "-1" gives 0.
				float fen_shu=0;
				if(Float.parseFloat(fenshu)>0){
					fen_shu=Float.parseFloat(fenshu);
				}
				voucher_detail_ratingBar1.setRating(fen_shu);
				voucher_detail_fenshu.setText(fen_shu+"分");
				voucher_detail_peoplenum1.setText("("+peoplenum+"人)");
				voucher_detail_peoplenum2.setText(peoplenum + "人评价");
				voucher_detail_shopAddress.setText(shopAddress);
				voucher_detail_shopPhone.setText(shopPhone);
				
				int commentSize;
				// peoplenum is the total comment count from the server. Above two, only the first
				// two parsed comments are drawn and the more link appears; for example peoplenum 5
				// with 7 parsed comments draws 2. With peoplenum 2, every parsed comment is drawn
				// and the link is hidden.
				if(Integer.parseInt(peoplenum)>2){
					commentSize=Math.min(2, commentList.size());
					load_more_comment.setVisibility(View.VISIBLE);
				}else{
					commentSize=commentList.size();
					load_more_comment.setVisibility(View.GONE);
				}
				// Clearing first keeps rows from doubling if message 1 arrives again.
				voucher_detail_discusslist.removeAllViews();
				for (int i = 0; i < commentSize; i++) {
					HashMap<String, Object> commentMap = commentList.get(i);
					View view = initCommentView(commentMap);

					voucher_detail_discusslist.addView(view);
				}
				
				break;
			case 2:
				// Each known failure code gets its own toast; any other string counts as success
				// and opens PaySuccessActivity.
				String result = (String)msg.obj;
				if("illegal".equals(result)){
					Toast.makeText(VouCherActivity.this, "对不起，您当前处于非法登录状态，不能进行购买！", Toast.LENGTH_SHORT).show();
				}else if("notenough".equals(result)){
					Toast.makeText(VouCherActivity.this, "对不起，您的余额不足，请先充值！", Toast.LENGTH_SHORT).show();
				}else if("nogoods".equals(result)){
					Toast.makeText(VouCherActivity.this, "对不起，该商品已售完！", Toast.LENGTH_SHORT).show();
				}else if("false".equals(result)){
					Toast.makeText(VouCherActivity.this, "对不起，购买失败！", Toast.LENGTH_SHORT).show();
				}else{
					
					Intent intent = new Intent(VouCherActivity.this,PaySuccessActivity.class);
					startActivity(intent);
				}
				
				break;

			}
		};

		// Builds one comment row from a map made by the response parser, which only adds a map
		// after every key read here has been put, so these lookups rely on that.
		private View initCommentView(HashMap<String, Object> commentMap) {
			View view = inflater.inflate(R.layout.discuss, null);

			ImageView user_logo = (ImageView) view.findViewById(R.id.discuss_userlogo);
			TextView nick_name = (TextView) view.findViewById(R.id.discuss_nickname);
			TextView discuss_date = (TextView) view.findViewById(R.id.discuss_date);
			RatingBar discuss_ratingBar1 = (RatingBar) view.findViewById(R.id.discuss_ratingBar1);
			TextView discuss_content = (TextView) view.findViewById(R.id.discuss_content);
			
			// Avatars are looked up in FileCache first, keyed by the full image path; on a miss
			// the image is fetched through Constants.getUserPhoto_x, rounded, shown and saved
			// under the same key, so later rows and visits read the cached round bitmap.
			if (commentMap.get("small_image_url").toString() != null
					&& !"".equals(commentMap.get("small_image_url").toString())) {
				final String small_image_url = "http://images.example/" + commentMap.get("small_image_url").toString();
				Object object = FileCache.load(VouCherActivity.this, Constants.CACHE_FOLDER_USER, small_image_url);
				if (object != null) {
					user_logo.setImageBitmap((Bitmap) object);
				} else {
					ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(small_image_url), user_logo ,new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								Bitmap roundBitmap =CuttingBitmap.toRoundBitmap(loadedImage);
								((ImageView)view).setImageBitmap(roundBitmap);
								FileCache.save(VouCherActivity.this, roundBitmap, Constants.CACHE_FOLDER_USER, small_image_url);
							}
						}
					});
				}
			} else {
				// Without an avatar path, the bundled default head image is rounded the same way
				// so every row looks alike.
				Bitmap tempHeadBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
				Bitmap defaultHeadBitmap =CuttingBitmap.toRoundBitmap(tempHeadBitmap);
				user_logo.setImageBitmap(defaultHeadBitmap);
			}
			nick_name.setText(commentMap.get("nickname").toString());
			discuss_date.setText(commentMap.get("create_time").toString());
			// star_num is parsed as a float, so it must hold numeric text.
			discuss_ratingBar1.setRating(Float.parseFloat(commentMap.get("star_num").toString()));
			discuss_content.setText(commentMap.get("content").toString());
			
			return view;
		}

	};

	/**
	 * Order matters: initView must run before initData, which configures the web view it looks up,
	 * and initData must run before the request, which sends the goodsId it reads from the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_detail);
		
		Button leftBtn=(Button)findViewById(R.id.actionbar_left);
  		TextView title=(TextView)findViewById(R.id.actionbar_title);
  		leftBtn.setVisibility(View.VISIBLE);
  		leftBtn.setBackgroundResource(R.drawable.back_while);
  		title.setText("团购详情");
  		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
  		// Reads uid from the application-wide user object; it is only used as an extra for the
  		// order screen.
  		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user= customApplication.user;
		userId=user.uid;
		
		initView();
		initData();
		
		getAppVoucherGoodsInfoV6();
		
	}

	/**
	 * Replaces the view's current bitmap with a version rounded by the message_face_corner
	 * dimension; the view must already hold a BitmapDrawable, which the placeholder in message 1
	 * provides.
	 */
	private void setFaceCorner(ImageView faceView) {
        BitmapDrawable bd = (BitmapDrawable)faceView.getDrawable();
        assert(bd != null);
        Bitmap bm = bd.getBitmap();
        int cornerSize = getResources().getDimensionPixelSize(R.dimen.message_face_corner);
        faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, faceView, cornerSize));
    }
	
	/**
	 * 优惠券详情
	 */
	private void initData() {
		
		goodsId = getIntent().getStringExtra("goodsId");
		// The intro page address embeds the goodsId taken from the intent.
		final String qxhurl = "http://203.0.113.9/ibsApp/page/bngapp/goods_intro.html?id=" + goodsId + "&flag=goods";
		
		// JavaScript, plugins and zoom are turned on for the remote intro page, and text defaults
		// to UTF-8.
		voucher_detail_webview.getSettings().setJavaScriptEnabled(true);
		voucher_detail_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		voucher_detail_webview.getSettings().setDefaultTextEncodingName("utf-8");
		voucher_detail_webview.getSettings().setSupportZoom(true); 
		voucher_detail_webview.getSettings().setBuiltInZoomControls(true);
		
		// Installs the client that closes the progress dialog; it replaces the plain client set in
		// initView, which runs earlier.
		initWebUrl();
		// Called before loadUrl so the cookie step happens ahead of the first page request.
		HttpClientManager.synCookies(VouCherActivity.this, qxhurl);//URL同步cookie
		voucher_detail_webview.loadUrl(Constants.server(qxhurl));
	}

	
	private void initWebUrl() {
		
		// Errors and finished loads both call closeProgress, so the shared dialog also closes when
		// the page finishes before the data request.
		voucher_detail_webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				closeProgress();
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Resends form data on reload without asking the user.
				resend.sendToTarget();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this web view instead of leaving the app; returning true tells
				// WebView the load is handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				closeProgress();
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}
		});
	}
	
	/**
	 * 代金券商品详情接口
	 */
	private void getAppVoucherGoodsInfoV6(){
		
		// Dismissed in the callback for every result code, or earlier by the web view client.
		showProgress();
		HttpClientManager.postRequest(this, "", new HttpClientHandler(new VoucherInfoEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {

				closeProgress();
				switch (message.getResultCode()) {
				// Only 200 is parsed; any other code shows the server's message in a dialog and
				// leaves the views unfilled.
				case 200:
					List<Object> data = message.getData();
					if (data != null) {
						// Each entry overwrites the same fields, so the last entry's values are
						// shown, while comments from every entry are appended to commentList.
						for (int i = 0; i < data.size(); i++) {
							VoucherInfoEntity d = (VoucherInfoEntity) data.get(i);
							shopId=d.getShop_id();
							goodsId=d.getGoods_id();
							goodsImg = d.getGoodsimages();
							original_Price = d.getOriginal_price()+"";
							goodsPrice = d.getGoods_price()+"";
							goodsIntro=d.getGoods_intro();
							shopName=d.getShopname();
							sellNum=d.getSell_num();
							goodsName=d.getGoods_name();
							fenshu=d.getStar();
							peoplenum=d.getCount();
							shopAddress=d.getAddress();
							shopPhone=d.getMobile();
							
							// Pads to two decimals: "12" becomes "12.00", "12.5" becomes "12.50",
							// "12.0" becomes "12.00", and "12.55" stays as it is. Only one zero is
							// ever added to a fraction.
							String[] original_Price_format=original_Price.split("\\.");
							if(original_Price_format.length>1){
								String right=original_Price_format[1];
								if(right.trim().length()<2){
									original_Price=original_Price+"0";
								}
							}else{
								original_Price=original_Price+".00";
							}
							
							String[] goodsPrice_format=goodsPrice.split("\\.");
							if(goodsPrice_format.length>1){
								String right=goodsPrice_format[1];
								if(right.trim().length()<2){
									goodsPrice=goodsPrice+"0";
								}
							}else{
								goodsPrice=goodsPrice+".00";
							}
							
							try {
								// commentlist holds JSON text; a failure to parse it skips all
								// comments, while the inner catch drops only the comment that
								// failed.
								JSONArray array=new JSONArray(d.getCommentlist());
								if(array!=null){
									for(int j=0;j<array.length();j++){
										try {
										HashMap<String, Object> comment_map=new HashMap<String, Object>();
										JSONObject json=array.getJSONObject(j);
										// JSONObject.get throws on a missing key, so a comment
										// lacking any of these fields, create_time or image is
										// skipped whole.
										comment_map.put("content", json.get("content"));
										comment_map.put("comment_id", json.get("comment_id"));
										comment_map.put("star_num", json.get("star_num"));
										comment_map.put("nickname", json.get("nickname"));
										comment_map.put("object_id", json.get("object_id"));
										comment_map.put("user_id", json.get("user_id"));
										comment_map.put("small_image_url", json.get("small_image_url"));
										comment_map.put("type", json.get("type"));
										JSONObject time=json.getJSONObject("create_time");
										// create_time is an object whose time field holds a long,
										// turned into display text by Utils.jsonTimeToString.
										comment_map.put("create_time", Utils.jsonTimeToString(time.getLong("time")));
										
										JSONArray imgUrlArray = json.getJSONArray("image");  
										List<String> imgList = new ArrayList<String>();  
										if(imgUrlArray != null){
											for (int k = 0; k < imgUrlArray.length(); k++) {  
												String img =   (String) imgUrlArray.get(k);  
												imgList.add(img);  
											}
										}
										// The comment's image paths are kept as a list under the
										// imgUrlMap key.
										comment_map.put("imgUrlMap", imgList);
									
										commentList.add(comment_map);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
	
							
						}
						// Sent once after all entries are parsed, and only when data is non-null.
						handler.sendEmptyMessage(1);
					}
					break;
				default:
					MessageDialog.show(VouCherActivity.this, message.getResultMsg());
					break;
				}

			}
		},
			    new String[] {"goodsId",goodsId });
		
		
	}

	private void initView() {
		// Kept so initCommentView can inflate comment rows later.
		inflater = getLayoutInflater();
		voucher_detail_webview=(WebView)findViewById(R.id.voucher_detail_webview);
		voucher_detail_goodsImg = (ImageView) findViewById(R.id.voucher_detail_goodsImg);
		voucher_detail_goodsPrice = (TextView) findViewById(R.id.voucher_detail_goodsPrice);
		voucher_detail_originalPrice = (TextView) findViewById(R.id.voucher_detail_originalPrice);
		voucher_detail_sellNum = (TextView) findViewById(R.id.voucher_detail_sellNum);
		voucher_detail_buyNow = (LinearLayout) findViewById(R.id.voucher_detail_buyNow);

		voucher_detail_shopName = (TextView) findViewById(R.id.voucher_detail_shopName);
		voucher_detail_goodsName = (TextView) findViewById(R.id.voucher_detail_goodsName);
		voucher_detail_ratingBar1 = (RatingBar) findViewById(R.id.voucher_detail_ratingBar1);
		voucher_detail_fenshu = (TextView) findViewById(R.id.voucher_detail_fenshu);
		voucher_detail_peoplenum1 = (TextView) findViewById(R.id.voucher_detail_peoplenum1);
		voucher_detail_peoplenum2 = (TextView) findViewById(R.id.voucher_detail_peoplenum2);

		voucher_detail_shopAddress = (TextView) findViewById(R.id.voucher_detail_shopAddress);
		voucher_detail_shopPhone = (TextView) findViewById(R.id.voucher_detail_shopPhone);
		voucher_detail_discusslist = (LinearLayout) findViewById(R.id.voucher_detail_discusslist);
		load_more_comment=(LinearLayout)findViewById(R.id.load_more_comment);
		more_comment=(LinearLayout)findViewById(R.id.more_comment);
		// Both comment links and the buy button route to onClick.
		load_more_comment.setOnClickListener(this);
		more_comment.setOnClickListener(this);
		
		voucher_detail_buyNow.setOnClickListener(this);
		// initWebUrl, run from initData, later swaps in a client with progress handling.
		voucher_detail_webview.setWebViewClient(new WebViewClient());
	}
	

	/**
	 * show loading
	 */
	@Override
	public void showProgress() {
		// Creates a dialog only when none is open, so repeated calls do not stack dialogs.
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, null, false, null);
		}
	}

	/**
	 * show loading
	 */
	@Override
	public void showProgress(String str) {
		// Reuses an open dialog by updating its text and showing it again.
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, str, false, null);
		} else {
			mCustomProgress.setMessage(str);
			mCustomProgress.show();
		}
	}

	/**
	 * show loading
	 */
	@Override
	public void showProgress(int resId) {
		// Resolves the string resource and delegates to the text variant.
		String str = getString(resId);
		showProgress(str);

	}

	/**
	 * close loading
	 */
	@Override
	public void closeProgress() {
		// Nulling the field lets the next showProgress create a fresh dialog; a second call does
		// nothing.
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Passes the ids, the padded price strings, image path and name to the order screen;
		// before the request succeeds these extras are null apart from goodsId and userId.
		case R.id.voucher_detail_buyNow:
			
			Intent intent = new Intent(this,CommitOrderActivity.class);
			intent.putExtra("goodsId", goodsId);
			intent.putExtra("shopId", shopId);
			intent.putExtra("userId", userId);
			intent.putExtra("goodsPrice", goodsPrice);
			intent.putExtra("goodsImg", goodsImg);
			intent.putExtra("original_Price", original_Price);
			intent.putExtra("goodsName", goodsName);
			startActivity(intent);
			break;
		// Both comment links open the full discussion list for the same goodsId.
		case R.id.load_more_comment:
			Intent intent1= new Intent(this,VoucherDiscussListActivity.class);
			intent1.putExtra("goodsId", goodsId);
			startActivity(intent1);
			break;
		case R.id.more_comment:
			Intent intent2= new Intent(this,VoucherDiscussListActivity.class);
			intent2.putExtra("goodsId", goodsId);
			startActivity(intent2);
			break;

		}
	}
	
}
