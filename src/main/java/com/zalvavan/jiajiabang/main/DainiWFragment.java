/*
 * Hosts a web page of activities for the logged-in user in a WebView and routes the page's
 * navigation into native screens. Link taps never load inside this WebView: server URLs open in
 * WebViewActivity, and any other URL opens in the external browser. Script calls through the
 * myJsAndroid bridge and load errors reach the fragment as messages to handler. Codes 0 and 100
 * open a title/URL pair, 2 shows progress, and 1002 swaps in a bundled error page.
 */
package com.zalvavan.jiajiabang.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.models.TitleUrlEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.SLog;

/**
 * 嘚你玩
 */
@SuppressLint("HandlerLeak")
public class DainiWFragment extends BaseFragment{
	private String tag = "DainiWFragment";
	private WebView dnwwebView;
	
	// 返回视图
	private View mBaseView;
	
	private String url ;
	
	private String title;
	private Context mContext ;

	private String userId ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		mBaseView = inflater.inflate(R.layout.fragment_bannig, null);
		findView();
		init();
		return mBaseView;
	}

	/**
	 * 绑定视图
	 */
	private void findView() {

		// Must run before init, which configures and loads this WebView.
		dnwwebView = (WebView) mBaseView.findViewById(R.id.bng_content);

	}
	/**
	 * 初始化
	 */
	private void init() {
		/**
		 * 初始化URL地址
		 */
		CustomApplication customApplication = (CustomApplication) this.getActivity().getApplication();
		UserEntity user = customApplication.user;
		// Reads the user without a null check, so this screen assumes a logged-in user with its
		// uid set.
		userId = user.uid;
		
		url = "http://203.0.113.10/ibsApp/page/activity/index.html?userId=" + userId;
		dnwwebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		dnwwebView.getSettings().setSupportZoom(true);
		dnwwebView.getSettings().setBuiltInZoomControls(true);
		dnwwebView.getSettings().setJavaScriptEnabled(true);
		// The bridge object gets the fragment and handler, so calls made from page script reach
		// handleMessage as messages.
		final JavaScriptObjectBase jsObject = new JavaScriptObjectBase(this,handler);
		jsObject.mActivity = getActivity();
		dnwwebView.addJavascriptInterface(jsObject, "myJsAndroid");
		dnwwebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Message message = new Message();
					message.what = 1002;
					// Code 1002 makes handler load the local error page in place of the failed
					// one.
					handler.sendMessage(message);
					closeProgress();
					Toast.makeText(mContext, "网络连接失败 ,请连接网络。",
							Toast.LENGTH_SHORT).show();
				}
	
				public void onPageFinished(WebView view, String url) {
					closeProgress();
					super.onPageFinished(view, url);
					
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true in both branches keeps this WebView on its current page; only
					// pages passed by Constants.isServerUrl open in WebViewActivity.
					if (!Constants.isServerUrl(url)) { // 不在带 myJsAndroid 的 WebViewActivity 里打开
						Constants.openInBrowser(DainiWFragment.this.getActivity(), url);
						return true;
					}
					Intent intent = new Intent(DainiWFragment.this.getActivity(), WebViewActivity.class);
					intent.putExtra("url",url);
					intent.putExtra("title", "活动详情");
					DainiWFragment.this.getActivity().startActivity(intent);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url,
						android.graphics.Bitmap favicon) {
					showProgress(R.string.loading);
					super.onPageStarted(view, url, favicon);
				}
			});
		dnwwebView.loadUrl(Constants.server(url));
		SLog.i(tag, url.toString());
	}
	

	/**
	 * Runs on the thread that created it, so script-bridge calls can change views and start
	 * activities through it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			TitleUrlEntity titleUrl = null;
			switch (msg.what) {
			case 0:
				if(msg.obj != null){
					 titleUrl = (TitleUrlEntity)msg.obj;
				}
				getIntent(titleUrl);
				break;
				
			case 2:
				showProgress(R.string.loading);
				break;
			case 100:
				if(msg.obj != null){
					 titleUrl = (TitleUrlEntity)msg.obj;
				}
				getIntent(titleUrl);
				break;
			case 1002:
				dnwwebView.loadUrl("file:///android_asset/error/error.html");
				break;
			}
			super.handleMessage(msg);
		}
	};
	public void getIntent(TitleUrlEntity titleUrl){
		Intent intent = new Intent(mContext, WebViewActivity.class);
		String cerrUrls;
		// 相对地址补全为服务器地址
		if(titleUrl.getUrl().startsWith("http://") || titleUrl.getUrl().startsWith("https://")){
			cerrUrls = titleUrl.getUrl();
		}else{
			cerrUrls = "http://203.0.113.10/ibsApp" + titleUrl.getUrl();
		}
		intent.putExtra("url",cerrUrls );
		String cerTitle = titleUrl.getTitle();
		intent.putExtra("title", cerTitle);
		startActivity(intent);
	}

}
