package com.zalvavan.jiajiabang.messages;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

/**
 * 新闻消息里的文章链接: 用 WebView 打开 EXTRA_MESSAGE_URL, 标题栏的返回键关闭。
 */
public class NewsWebActivity extends ActionBarFragmentActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_news_web, 4);
		title.setText("新闻");

		webView = (WebView) findViewById(R.id.news_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 文章里的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("EXTRA_MESSAGE_URL"));
	}
}
