/*
 * Shows one shop's detail screen. onCreate binds the views, reads the shop id from the launching
 * intent, shows a progress dialog and posts the id to the server. The response callback copies the
 * shop's text fields into activity fields, turning nulls into empty strings, and turns the comment
 * and voucher JSON arrays into lists of maps. It then sends message 1 to the handler, which fills
 * the header views, loads the description page into the WebView and inflates a capped number of
 * comment and voucher rows. Tapping a voucher row opens VouCherActivity with that voucher's
 * goodsId.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.ShopInfoEntity;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends ActionBarFragmentActivity implements View.OnClickListener {
	private LayoutInflater inflater;
	private ImageView shop_detail_imageurl;
	private TextView shop_detail_name;
	private RatingBar shop_detail_ratingBar1;
	private TextView shop_detail_fenshu;
	private TextView shop_detail_peoplenum;
	private TextView shop_detail_address;
	private TextView shop_detail_phone;
	private TextView shop_detail_vouchernum;
	private WebView shop_detail_description;
	private CustomProgress mCustomProgress;
	private LinearLayout shop_detail_voucherlist;
	private LinearLayout shop_detail_discusslist;
	/**
	 * Taken from the "shopId" intent extra; it is sent as the request parameter and also goes into
	 * the description page's query string.
	 */
	private String shopId;
	/**
	 * The shop_* strings are written by the request callback and read by the handler; the callback
	 * stores "" instead of null for any value the entity lacks.
	 */
	private String shop_imageurl;
	private String shop_name;
	private String shop_fenshu;
	private String shop_peoplenum;
	private String shop_address;
	private String shop_phone;
	private String shop_vouchernum;
	private String shop_description;
	/**
	 * One map per parsed comment or voucher, appended by the callback and read by the handler;
	 * entries are added, never cleared.
	 */
	private List<HashMap<String, Object>> commentList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> voucherList = new ArrayList<HashMap<String, Object>>();
	/**
	 * These rows are made visible only when the server's count is above the number of rows the
	 * handler shows.
	 */
	private LinearLayout load_more_comment, load_more_voucher;

	/**
	 * The Handler is created while the activity is constructed, so its messages run on the main
	 * thread; the network callback hands view updates over through message 1.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// shop data has been loaded, fill in the views
				shop_detail_imageurl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pircture_loading));
				// The placeholder set just above stays until ImageLoader fetches the image whose
				// path is appended to the image host.
				ImageLoader.getInstance().displayImage("http://images.example/" + shop_imageurl, shop_detail_imageurl);
				shop_detail_name.setText(shop_name);
				// The rating stays 0 unless the star text is non-empty and positive; for example
				// "4.5" gives a rating of 4.5 and the text "4.5分", while "" gives 0.0.
				float fenshu = 0;
				if (!shop_fenshu.isEmpty() && Float.parseFloat(shop_fenshu) > 0) {
					fenshu = Float.parseFloat(shop_fenshu);
				}
				shop_detail_ratingBar1.setRating(fenshu);
				// A step of 0.1 lets the bar show tenths of a star.
				shop_detail_ratingBar1.setStepSize(0.1f);
				shop_detail_fenshu.setText(fenshu + "分");
				shop_detail_peoplenum.setText("(" + shop_peoplenum + "人)");
				shop_detail_address.setText(shop_address);
				shop_detail_phone.setText(shop_phone);
				shop_detail_vouchernum.setText("代金券(" + shop_vouchernum + ")");
				// The page address is built from the shop id; the same address goes to synCookies
				// and, through Constants.server, to loadUrl.
				String qxhurl = "http://203.0.113.9/ibsApp/page/bngapp/goods_intro.html?id=" + shopId + "&flag=shop";
				shop_detail_description.getSettings().setJavaScriptEnabled(true);
				shop_detail_description.getSettings().setPluginState(WebSettings.PluginState.ON);
				shop_detail_description.getSettings().setDefaultTextEncodingName("utf-8");
				shop_detail_description.getSettings().setSupportZoom(true);
				shop_detail_description.getSettings().setBuiltInZoomControls(true);
				// The client is installed before loadUrl so that the page's finish or error
				// callback can close the progress dialog.
				initWebUrl();
				HttpClientManager.synCookies(ShopDetailActivity.this, qxhurl);
				shop_detail_description.loadUrl(Constants.server(qxhurl));

				// Comments are capped at two when the server's count is above 2: "5" shows min(2,
				// list size) rows and the load-more row; "2" or "" shows every parsed comment and
				// hides it.
				int commentSize = 0;
				if (!shop_peoplenum.isEmpty() && Integer.parseInt(shop_peoplenum) > 2) {
					commentSize = Math.min(2, commentList.size());
					load_more_comment.setVisibility(View.VISIBLE);
				} else {
					commentSize = commentList.size();
					load_more_comment.setVisibility(View.GONE);
				}
				// Old rows are removed first, so a repeated message 1 rebuilds the list rather
				// than duplicating it.
				shop_detail_discusslist.removeAllViews();
				for (int i = 0; i < commentSize; i++) {
					HashMap<String, Object> commentMap = commentList.get(i);
					shop_detail_discusslist.addView(initCommentView(commentMap));
				}
				int voucherSize = 0;
				// Same rule with a cap of four: a count of "6" with six parsed vouchers shows four
				// rows plus the load-more row.
				if (!shop_vouchernum.isEmpty() && Integer.parseInt(shop_vouchernum) > 4) {
					voucherSize = Math.min(4, voucherList.size());
					load_more_voucher.setVisibility(View.VISIBLE);
				} else {
					voucherSize = voucherList.size();
					load_more_voucher.setVisibility(View.GONE);
				}
				shop_detail_voucherlist.removeAllViews();
				for (int i = 0; i < voucherSize; i++) {
					HashMap<String, Object> voucherMap = voucherList.get(i);
					shop_detail_voucherlist.addView(initVouCherView(voucherMap));
				}
				break;

			}
		}

		// Inflates one voucher row. Every key read here must map to a non-null value because
		// toString is called on it directly; the parser always stores all six keys.
		private View initVouCherView(HashMap<String, Object> voucherMap) {
			View view = inflater.inflate(R.layout.shop_detail_voucher_item, null);
			ImageView shop_detail_imageurl = (ImageView) view.findViewById(R.id.shop_detail_imageurl);
			TextView shop_detail_shopname = (TextView) view.findViewById(R.id.shop_detail_shopname);
			TextView shop_detail_goodsprice = (TextView) view.findViewById(R.id.shop_detail_goodsprice);
			TextView shop_detail_originalprice = (TextView) view.findViewById(R.id.shop_detail_originalprice);
			TextView shop_detail_number = (TextView) view.findViewById(R.id.shop_detail_number);
			LinearLayout shop_detail_voucher_id = (LinearLayout) view.findViewById(R.id.shop_detail_voucher_id);

			shop_detail_imageurl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pircture_loading));
			ImageLoader.getInstance().displayImage("http://images.example/" + voucherMap.get("imageUrl").toString(), shop_detail_imageurl);
			shop_detail_shopname.setText(voucherMap.get("goodsName").toString());
			shop_detail_goodsprice.setText("￥" + voucherMap.get("goodsPrice").toString());
			shop_detail_originalprice.setText("￥" + voucherMap.get("original_Price").toString());
			shop_detail_number.setText("已售" + voucherMap.get("sellNum").toString());

			// The goodsId is kept in the tag so the click listener can read it back from the
			// clicked view.
			shop_detail_voucher_id.setTag(voucherMap.get("goodsId").toString());
			shop_detail_voucher_id.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String goodsId = (String) v.getTag();
					Intent i = new Intent(ShopDetailActivity.this, VouCherActivity.class);
					i.putExtra("goodsId", goodsId);
					startActivity(i);

				}
			});
			return view;
		}

		// Inflates one comment row; star_num must hold text that Float.parseFloat accepts.
		private View initCommentView(HashMap<String, Object> commentMap) {
			View view = inflater.inflate(R.layout.discuss, null);
			ImageView user_logo = (ImageView) view.findViewById(R.id.discuss_userlogo);
			TextView nick_name = (TextView) view.findViewById(R.id.discuss_nickname);
			TextView discuss_date = (TextView) view.findViewById(R.id.discuss_date);
			RatingBar discuss_ratingBar1 = (RatingBar) view.findViewById(R.id.discuss_ratingBar1);
			TextView discuss_content = (TextView) view.findViewById(R.id.discuss_content);
			user_logo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pircture_loading));
			ImageLoader.getInstance().displayImage("http://images.example/" + commentMap.get("small_image_url").toString(), user_logo);
			nick_name.setText(commentMap.get("nickname").toString());
			discuss_date.setText(commentMap.get("create_time").toString());
			discuss_ratingBar1.setRating(Float.parseFloat(commentMap.get("star_num").toString()));
			discuss_content.setText(commentMap.get("content").toString());
			return view;
		}
	};

	/**
	 * Wires the description WebView's page events to the progress dialog and keeps navigation
	 * inside the view.
	 */
	private void initWebUrl() {
		shop_detail_description.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				closeProgress();
			}

			// Sending the resend message re-posts the form data; the default handling does not
			// resend it.
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				resend.sendToTarget();
			}

			// Every link is loaded in this same WebView, and returning true marks the navigation
			// as handled here.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// closeProgress does nothing when no dialog exists, so this call and the one in
				// the HTTP callback can both run.
				closeProgress();
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail);
		Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		leftBtn.setOnClickListener(this);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.back_while);
		title.setText("商家详情");
		// Order matters: views must be bound before the handler touches them, and shopId must be
		// read before the request sends it.
		initView();
		initData();
		loadVoucherDataV6();

	}

	private void initData() {
		shopId = getIntent().getStringExtra("shopId");

	}

	private void initView() {
		inflater = getLayoutInflater();
		shop_detail_imageurl = (ImageView) findViewById(R.id.shop_detail_imageurl);
		shop_detail_name = (TextView) findViewById(R.id.shop_detail_name);
		shop_detail_ratingBar1 = (RatingBar) findViewById(R.id.shop_detail_ratingBar1);
		shop_detail_fenshu = (TextView) findViewById(R.id.shop_detail_fenshu);
		shop_detail_peoplenum = (TextView) findViewById(R.id.shop_detail_peoplenum);
		shop_detail_address = (TextView) findViewById(R.id.shop_detail_address);
		shop_detail_phone = (TextView) findViewById(R.id.shop_detail_phone);
		shop_detail_vouchernum = (TextView) findViewById(R.id.shop_detail_vouchernum);
		shop_detail_description = (WebView) findViewById(R.id.shop_detail_description);
		shop_detail_voucherlist = (LinearLayout) findViewById(R.id.shop_detail_voucherlist);
		shop_detail_discusslist = (LinearLayout) findViewById(R.id.shop_detail_discusslist);
		load_more_comment = (LinearLayout) findViewById(R.id.load_more_comment);
		load_more_voucher = (LinearLayout) findViewById(R.id.load_more_voucher);

	}

	/**
	 * Posts the shop id and, on code 200, parses every returned item, then hands rendering to the
	 * handler with message 1.
	 */
	private void loadVoucherDataV6() {
		showProgress();
		HttpClientManager.postRequest(ShopDetailActivity.this, "", new HttpClientHandler(new ShopInfoEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// Dismissing first ends the dialog for every result code, including errors.
				closeProgress();
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					if (data != null) {
						// Scalar fields are overwritten per item, so the last item's values win,
						// while comments and vouchers from all items pile up in the lists.
						for (int i = 0; i < data.size(); i++) {
							try {
								ShopInfoEntity object = (ShopInfoEntity) data.get(i);
								shop_imageurl = object.getImages() == null ? "" : object.getImages();
								shop_name = object.getShopname() == null ? "" : object.getShopname();
								shop_fenshu = object.getStar() == null ? "" : object.getStar();
								shop_peoplenum = object.getCount() == null ? "" : object.getCount();
								shop_address = object.getAddress() == null ? "" : object.getAddress();
								shop_phone = object.getMobile() == null ? "" : object.getMobile();
								shop_vouchernum = object.getVouchercount() == null ? "" : object.getVouchercount();
								shop_description = object.getDescription() == null ? "" : object.getDescription();
								// new JSONArray throws JSONException when the text is not a JSON
								// array, which skips straight to the catch below.
								JSONArray commentJsonArray = new JSONArray(object.getCommentlist());
								JSONArray voucherJsonArray = new JSONArray(object.getVoucherList());
								if (commentJsonArray != null) {
									for (int j = 0; j < commentJsonArray.length(); j++) {
										HashMap<String, Object> commentMap = new HashMap<String, Object>();
										JSONObject comment = commentJsonArray.getJSONObject(j);
										commentMap.put("small_image_url", comment.getString("small_image_url"));
										commentMap.put("user_id", comment.getString("user_id"));
										commentMap.put("nickname", comment.getString("nickname"));
										// create_time is an object whose "time" field holds a
										// long, converted to display text by Utils.jsonTimeToDate.
										JSONObject create_time = comment.getJSONObject("create_time");
										commentMap.put("create_time", Utils.jsonTimeToDate(create_time.getLong("time")));
										commentMap.put("star_num", comment.getString("star_num"));
										commentMap.put("content", comment.getString("content"));
										commentMap.put("comment_id", comment.getString("comment_id"));
										commentMap.put("object_id", comment.getString("object_id"));

										// each image entry is keyed by its own index
										JSONArray imgUrlArray = comment.getJSONArray("image");
										List<String> imgList = new ArrayList<String>();
										if (imgUrlArray != null) {
											for (int k = 0; k < imgUrlArray.length(); k++) {
												JSONObject img = imgUrlArray.getJSONObject(k);
												// For example, the element at index 1 looks like
												// {"1": url}, so the key is the loop index as a
												// string.
												imgList.add(img.getString(k + ""));
											}
										}
										// The image list is stored under "imgUrlMap" even though
										// its value is a List of strings.
										commentMap.put("imgUrlMap", imgList);
										commentList.add(commentMap);
									}
								}
								if (voucherJsonArray != null) {
									for (int j = 0; j < voucherJsonArray.length(); j++) {
										HashMap<String, Object> voucherMap = new HashMap<String, Object>();
										JSONObject voucher = voucherJsonArray.getJSONObject(j);
										voucherMap.put("imageUrl", voucher.getString("imageUrl") == null ? "" : voucher.getString("imageUrl"));
										voucherMap.put("goodsName", voucher.getString("goodsName") == null ? "" : voucher.getString("goodsName"));
										voucherMap.put("goodsPrice", voucher.getString("goodsPrice") == null ? "" : voucher.getString("goodsPrice"));
										voucherMap.put("original_Price", voucher.getString("original_Price") == null ? "" : voucher.getString("original_Price"));
										voucherMap.put("sellNum", voucher.getString("sellNum") == null ? "" : voucher.getString("sellNum"));
										voucherMap.put("goodsId", voucher.getString("goodsId") == null ? "" : voucher.getString("goodsId"));

										voucherList.add(voucherMap);
									}
								}
							} catch (JSONException e) {
								// A parse failure abandons the rest of that item, keeping anything
								// already added to the lists, and the loop moves on to the next
								// item.
								e.printStackTrace();
							}
						}
						// Message 1 is sent once, after every item has been tried, even if some of
						// them failed to parse.
						android.os.Message msg = new android.os.Message();
						msg.what = 1;
						handler.sendMessage(msg);

					}
					break;
				default:
					// For any other code the server's result message is shown in a dialog and no
					// message reaches the handler, so the views keep their layout defaults.
					MessageDialog.show(ShopDetailActivity.this, message.getResultMsg());
					break;
				}
			}
		}, new String[] { "shopId", shopId });
	}

	/**
	 * Creates a dialog only when none is open; an existing dialog keeps its current message.
	 */
	public void showProgress() {
		if (null == mCustomProgress) {
			mCustomProgress = CustomProgress.show(this, null, false, null);
		}
	}

	/**
	 * Unlike the no-argument version, this one updates and re-shows a dialog that is already open.
	 */
	public void showProgress(String message) {
		if (null == mCustomProgress) {
			mCustomProgress = CustomProgress.show(this, message, false, null);
		} else {
			mCustomProgress.setMessage(message);
			mCustomProgress.show();
		}
	}

	public void showProgress(int resId) {
		String message = getString(resId);
		showProgress(message);
	}

	/**
	 * Clearing the field means the next showProgress call builds a fresh dialog.
	 */
	public void closeProgress() {
		if (null != mCustomProgress) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	@Override
	public void onClick(View v)
    {
		// Only the action bar's left button is handled here; it closes the screen.
		int id = v.getId();
		switch (id)
        {
        case R.id.actionbar_left:
            finish();
            break;
        }
	}
}
