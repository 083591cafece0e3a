/*
 * Shows a server web page inside a WebView and lets the page's JavaScript drive the app. onCreate
 * reads the current user and the intent extras, findView wires the title bar and an optional
 * detail button, and init builds the user-tagged URL, configures the WebView and loads it. Page
 * scripts call JavaScriptObject, registered as "myJsAndroid"; most of its methods post a numbered
 * Message to handler, which then opens pages, finishes the activity, shows progress, exits the app
 * or starts the scanner. The back key either walks the WebView history or returns to HomeActivity,
 * depending on flagType.
 */
package com.zalvavan.jiajiabang.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.models.TitleUrlEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.utils.ShareUtil;
import com.zbar.lib.CaptureActivity;

/**
 * Suppresses lint warnings for enabling JavaScript and for exposing a Java object to page scripts.
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class fpWebViewActivity  extends ActionBarFragmentActivity{

	private String url, title;
	private WebView webView;
	private String tag ="webview";
	private TextView titleView;
	private String userId;
	// When Flag equals "zqmx", findView adds a detail button to the action bar.
	private String Flag;
	// Any non-null flagType makes the back key leave for HomeActivity instead of going back in the
	// page history.
	private String flagType;
	Dialog dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview, 4);
		// Needs a logged-in user on the application; a null user throws here before any view is
		// set up.
		UserEntity user = ((CustomApplication)getApplication()).user;
		userId = user.uid;
		flagType = getIntent().getStringExtra("flagType");
		Flag = getIntent().getStringExtra("Flag");
		// findView must run before init, because init writes the title into titleView.
		findView();
		init();
		CloseMe.add(this);
		
	}

	private void init() {
		// Adds the user id unless it is already there: "a.html" becomes "a.html?userId=7", and
		// "a.html?x=1" becomes "a.html?x=1&userId=7". A query that contains the text "userId"
		// anywhere is left unchanged.
		url=getIntent().getStringExtra("url");	
		// append the user id unless the url already carries one
		if(url.indexOf("?")==-1){
			url= url+"?userId="+userId;
		}else{
			if(url.indexOf("userId")!=-1){
				url =url;
			}else{
				url = url+"&userId="+userId;
			}
		}
		// The progress indicator stays up until onPageFinished or a script call to JsStopLoading
		// closes it.
		showProgress("载入中");
		title= getIntent().getStringExtra("title");
		titleView.setText(title);
		WebSettings ws = webView.getSettings();
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);		
		JavaScriptObject myJavaScriptInterface = new JavaScriptObject(this);
		myJavaScriptInterface.mActivity = this;
		// Page scripts reach the bridge under the name "myJsAndroid", for example
		// myJsAndroid.relogin().
		webView.addJavascriptInterface(myJavaScriptInterface, "myJsAndroid");
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				Toast.makeText(fpWebViewActivity.this, "网络连接失败 ,请连接网络。",
						Toast.LENGTH_LONG).show();
			}

			
			// A URL that contains "tel:" anywhere opens the dialer. Other non-server URLs open in
			// the external browser. Server URLs load in this WebView with a progress indicator.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.indexOf("tel:")<0){
					if(!Constants.isServerUrl(url)){
						Constants.openInBrowser(fpWebViewActivity.this, url);
						return true;
					}
					// Returning false while the activity is finishing lets the WebView load the
					// URL itself, without showing progress.
					if (isFinishing())
						return false;
					showProgress(R.string.loading);
					view.loadUrl(url);
					SLog.e(tag, url.toString());
				}else{
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				}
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

		// Copies the HTTP client's cookies into the WebView first, so the page load carries the
		// app's session.
		HttpClientManager.synCookies(this, url);
		webView.loadUrl(Constants.server(url));
		SLog.i(tag, url.toString());
	}

	private void findView() {
		webView = (WebView) findViewById(R.id.webView);
		titleView = super.title;
		if(Flag != null){
			if(Flag.equals("zqmx")){
				// Clicking the detail button opens another instance of this activity on the user's
				// earnings detail page.
				action.setVisibility(View.VISIBLE);
				action.setText("明细");
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(fpWebViewActivity.this, fpWebViewActivity.class);
						String urlS="http://203.0.113.9/ibsApp/page/activity/myzqjl.html?userId="+userId;
						intent.putExtra("url", urlS);
						intent.putExtra("title", "我的赚钱明细");
						startActivity(intent);
					}
				});
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With flagType set, back goes to HomeActivity with index "4", finishes this activity and
		// still passes the key to super.
		if (flagType != null && keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("index", "4");
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Otherwise, back steps through the WebView history before falling through to the
			// default handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Bridge methods are called on a WebView background thread, so most of them hand their work to
	// handler instead of touching views directly.
	public class JavaScriptObject {
		Context mContxt;
		public Activity mActivity;

		/** Instantiate the interface and set the context. */
		public JavaScriptObject(Context c) {
			mContxt = c;
		}
		@JavascriptInterface
		public void toLogin() {
		}

		@JavascriptInterface
		public void openWebViewJsStopLoading(String title, String url) {
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message handlerMesger = new Message();
			handlerMesger.what = 100;
			handlerMesger.obj = titleUrl;
			handler.sendMessage(handlerMesger);
		}

		@JavascriptInterface
		public void jsStartLoading() {
			Message handlerMesger = new Message();
			handlerMesger.what = 2;
			handler.sendMessage(handlerMesger);
		}

		@JavascriptInterface
		public void openWebHomeViewJsStopLoading(String flag) {
			String temp = flag;
			int x = Integer.valueOf(temp);
			switch (x){
				case 1:
					Constants.centerType = Constants.CenterType.Family;
					break;
				case 2:
					Constants.centerType = Constants.CenterType.Near;
					break;
				case 3:
					Constants.centerType = Constants.CenterType.City;
					break;
			}

			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setFlag(flag);

			Message handlerMesger = new Message();
			handlerMesger.what = 103;
			handlerMesger.obj = titleUrl;
			handler.sendMessage(handlerMesger);
		}

		@JavascriptInterface
		public void JsStopLoading() {
			closeProgress();
		}

		@JavascriptInterface
		public void relogin() {
			Message message = new Message();
			message.what = 30005;
			handler.sendMessage(message);
		}
		@JavascriptInterface
		public void shareDetail(String shareTitle,String shareContent,String shareUrl,String shareImage) {
			// ShareUtil takes its arguments in a different order from this method: title, URL,
			// image, then content.
			ShareUtil.showShareUI(mActivity,shareTitle, shareUrl,shareImage,shareContent,2);
		}

		public Activity getmActivity() {
			return mActivity;
		}

		public void setmActivity(Activity mActivity) {
			this.mActivity = mActivity;
		}

		@JavascriptInterface
		public void openWebViewJsSysLoading() {
			Message message = new Message();
			message.what = 105;
			handler.sendMessage(message);
		}

	}

	// Builds an absolute URL: a value without an http or https scheme is appended to the server's
	// base path, so "/page/a.html" becomes that base plus "/page/a.html". A non-empty flag is
	// passed on under the key "flag".
	public void getIntent(TitleUrlEntity titleUrl) {
		Intent intent = new Intent(this, fpWebViewActivity.class);
		String cerrUrl = "";
		if (titleUrl.getUrl().startsWith("http://") || titleUrl.getUrl().startsWith("https://")) {
			cerrUrl = titleUrl.getUrl();
		} else {
			cerrUrl = "http://203.0.113.9/ibsApp" + titleUrl.getUrl();
		}
		intent.putExtra("url", cerrUrl);
		intent.putExtra("title", titleUrl.getTitle());
		if(titleUrl.getFlag() != null && titleUrl.getFlag().length()>0){
			intent.putExtra("flag", titleUrl.getFlag());
		}
		startActivity(intent);
	}

	// This field is initialised while the activity is being constructed on the main thread, so
	// messages are handled there and may safely touch views.
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 100:
					// Acts only once findView has set titleView.
					if (titleView != null) {
						TitleUrlEntity titleUrl = null;
						if (msg.obj != null) {
							titleUrl = (TitleUrlEntity) msg.obj;
						}
						getIntent(titleUrl);

					}
					break;
				case 103:
					if (titleView != null) {
						TitleUrlEntity titleUrl = null;
						if (msg.obj != null) {
							titleUrl = (TitleUrlEntity) msg.obj;
						}
						finish();


					}
					break;
				case 2:
					// Skips showing progress when the activity is already closing.
					if (isFinishing())
						return;
					showProgress(R.string.loading);
					break;
				case 30005:
					ExitAppUtil.exitApp(getApplication(),2);
					break;
				case 105:
					Intent i = new Intent(fpWebViewActivity.this,CaptureActivity.class);
					i.putExtra("come_from_community",true);
					startActivity(i);
					break;
			}
		}
	};
}
