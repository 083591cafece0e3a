/*
 * Ties a WebViewActivity's loading dialog to WebView events: page start calls initDialog and page
 * finish calls closeDialog. Every navigation is loaded inside the same WebView. On a load error it
 * shows a network message and swaps in a bundled asset error page.
 */
package com.zalvavan.jiajiabang.main;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvavan.jiajiabang.views.MessageDialog;

public class WebViewClientLoadingStop  extends WebViewClient {
	private WebViewActivity activity;
	private String tag="webview";
	public WebViewClientLoadingStop(WebViewActivity view) {
		this.activity = view;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		MessageDialog.show(activity, "网络连接失败 ,请连接网络。");
		view.loadUrl("file:///android_asset/error/error.html");
	};

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true after loading the URL here keeps link navigation inside this WebView
		// rather than leaving it to the system.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.closeDialog();
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		activity.initDialog();
		super.onPageStarted(view, url, favicon);
	}

	
}
