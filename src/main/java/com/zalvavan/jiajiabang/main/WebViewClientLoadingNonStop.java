/*
 * Behaves exactly like WebViewClientLoadingStop, because its only override just delegates to the
 * parent's onPageFinished.
 */
package com.zalvavan.jiajiabang.main;

import android.webkit.WebView;

public class WebViewClientLoadingNonStop extends WebViewClientLoadingStop {
	
	public WebViewClientLoadingNonStop(WebViewActivity view) {
		super(view);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

}
