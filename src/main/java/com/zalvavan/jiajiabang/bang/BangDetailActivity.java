/*
 * Shows the detail page of one group's shop from the BangInfoEntity passed as the intent's
 * bangInfo extra. onCreate binds the views, puts a rounded default logo in place, fills texts, tag
 * labels, the intro page and images from the entity, then makes the phone number dial on tap;
 * views must be bound first because every later step writes to them. Without the extra the page
 * keeps the default logo and empty fields, and tapping the number does nothing because telStr
 * stays null.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.entity.BangInfoEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangDetailActivity extends ActionBarFragmentActivity {
	private ImageView bangLogo, face;
	private TextView bangName, name, address, type, tel;
	private LinearLayout tags;
	private BangInfoEntity bangInfo;
	private WebView webView;
	/**
	 * Number used by the dial listener; set in initData only when bangInfo exists.
	 */
	private String telStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initView, because findViewById finds nothing until the content
		// view exists.
		setContentView(R.layout.bang_detail_layout, 4);
		title.setText("帮详情");
		bangInfo = (BangInfoEntity) getIntent().getSerializableExtra("bangInfo");
		initView();
		setDefalutLOGO();
		initData();
		initListener();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		bangLogo = (ImageView) findViewById(R.id.bang_image);
		bangName = (TextView) findViewById(R.id.bang_name);
		face = (ImageView) findViewById(R.id.face);
		name = (TextView) findViewById(R.id.name);
		address = (TextView) findViewById(R.id.address);
		type = (TextView) findViewById(R.id.bang_type);
		tel = (TextView) findViewById(R.id.tel);
		tags = (LinearLayout) findViewById(R.id.tags);
		webView = (WebView) findViewById(R.id.webView);
	}

	/**
	 * Decodes the bundled default picture and rounds it with CuttingBitmap.fillet so the logo slot
	 * shows something until the shop logo arrives.
	 */
	private void setDefalutLOGO() {
		Bitmap defalutImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.normalbj1);
		Bitmap roundBitmap = CuttingBitmap.fillet(BangDetailActivity.this,
				347120, defalutImage, 6);
		bangLogo.setImageBitmap(roundBitmap);
	}

	private void initData() {
		if (bangInfo != null) {
			// The logo is fetched only when a name is given, and on success replaces the default
			// with a circular crop from toRoundBitmap.
			if (!TextUtils.isEmpty(bangInfo.getShopLogo())) {
				ImageLoader.getInstance().displayImage(
						Constants.getOriginalImage(bangInfo.getShopLogo()),
						bangLogo, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
									((ImageView) view).setImageBitmap(roundBitmap);
								}

							}
						});
			}
			bangName.setText(bangInfo.getShopName());
			address.setText(bangInfo.getShopAddress());
			type.setText(bangInfo.getTribeName());
			tel.setText(bangInfo.getShopMobile());
			name.setText(bangInfo.getNickname());
			// Tags arrive as a JSON array of objects with tagsName and tagsColor; each becomes a
			// TextView appended in order, with a 10-pixel left margin on all but the first.
			String tagsJson = bangInfo.getTagsList();
			try {
				JSONArray tagsArray = new JSONArray(tagsJson);
				for (int i = 0; i < tagsArray.length(); i++) {
					JSONObject json = tagsArray.getJSONObject(i);
					String tagName = json.getString("tagsName");
					String color = json.getString("tagsColor");
					TextView tagText = new TextView(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					if (i > 0) {
						params.leftMargin = 10;
					}
					tagText.setLayoutParams(params);
					tagText.setText(tagName);
					tagText.setTextSize(15);
					// A colour string Color.parseColor rejects falls back to red_title instead of
					// dropping the tag.
					try {
						tagText.setTextColor(Color.parseColor(color));
					} catch (Exception e) {
						tagText.setTextColor(getResources().getColor(
								R.color.red_title));
					}
					tags.addView(tagText);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			telStr = bangInfo.getShopMobile();
			// The intro is inserted as-is into a page that links css/bng.css; loading with a base
			// URL lets that relative stylesheet path resolve against it.
			String shopInfoHtml = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no'/><link href='css/bng.css' rel='stylesheet' type='text/css' /></head><body >"
					+ "<div class='bng_index_box5'><div class='bng_index_right_t12'>"
					+ bangInfo.getShopIntro()
					+ "</div></div></body></html>";
			webView.loadDataWithBaseURL("http://203.0.113.9/ibsApp/page/bngapp/", shopInfoHtml, "text/html", "utf-8", null);
			// The owner's face is loaded only when named and shown as a circular crop.
			if (!TextUtils.isEmpty(bangInfo.getFace())) {
				ImageLoader.getInstance().displayImage(
						Constants.getUserPhoto_xxx(bangInfo.getFace()), face,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									Bitmap roundBitmap = CuttingBitmap
											.toRoundBitmap(loadedImage);
									((ImageView) view)
											.setImageBitmap(roundBitmap);
								}

							}
						});
			}
		}
	}

	private void initListener() {
		tel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				if (!TextUtils.isEmpty(telStr)) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + telStr));
					startActivity(intent);
				}

			}
		});
	}
}
