/*
 * Hosts a JavaScript-enabled WebView that shows the current user's page from the server, and
 * routes link taps to WebViewActivity or an external browser. A shared Handler does the UI work on
 * the main thread, keyed by message code: it opens pages, shows or closes the progress dialog, or
 * loads the bundled error page. The Timer and Handler are both handed to the JavaScript bridge
 * object. The timer task posts code 500, whose handling closes the progress dialog and cancels the
 * timer.
 */
package com.zalvavan.jiajiabang.main;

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
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class BanniGFragment extends BaseFragment
{

	private Context mContext;
	private WebView webView;
	private View mBaseView;
	private String userId;
	private String url;
	private String title;
	private String tag = "BanniGFragment";

	/**
	 * Once cancelled in the 500 branch or in onDestroy, java.util.Timer rejects further schedule
	 * calls with IllegalStateException, so stupTimkerShow works only once per fragment instance.
	 */
	Timer timer = new Timer();

	TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			Message message = new Message();
			message.what = 500;
			handler.sendMessage(message);
		}
	};

	public void stupTimkerShow()
	{
		// The first run comes after 1 second. It posts 500, and the handler for that code cancels
		// the timer, which drops the later 10-second repeats.
		timer.schedule(task, 1000, 10000);
	}

	/**
	 * 打开对应的网页
	 */
	public void getIntent(TitleUrlEntity entity)
	{
		Intent intent = new Intent(mContext, WebViewActivity.class);
		String cerrUrl = "";
		// Absolute http or https URLs are used unchanged. Anything else is taken as a path and
		// prefixed with the server base.
		if (entity.getUrl().startsWith("http://") || entity.getUrl().startsWith("https://"))
		{
			cerrUrl = entity.getUrl();
		}
		else
		{
			cerrUrl = "http://203.0.113.9/ibsApp" + entity.getUrl();
		}
		intent.putExtra("url", cerrUrl);
		intent.putExtra("title", entity.getTitle());
		startActivity(intent);

	}

	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			TitleUrlEntity entity = null;

			// Codes 0 and 100 both open the page described by msg.obj. Code 2 shows the loading
			// dialog, 500 closes it and stops the timer, and 1002 replaces the content with the
			// bundled error page.
			switch (msg.what)
			{
				case 500:
					closeProgress();
					timer.cancel();
					break;
				case 0:
					if (null != msg.obj)
					{
						entity = (TitleUrlEntity) msg.obj;
					}
					getIntent(entity);
					break;
				case 100:

					if (null != msg.obj)
					{
						entity = (TitleUrlEntity) msg.obj;
					}
					getIntent(entity);
					break;
				case 2:
					showProgress(R.string.loading);
					break;
				case 1002:
					webView.loadUrl("file:///android_asset/error/error.html");
					break;
			}

			super.handleMessage(msg);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = getActivity();
		mBaseView = inflater.inflate(R.layout.fragment_bannig, null);
		findView();
		init();
		return mBaseView;
	}

	private void findView()
	{
		webView = (WebView) mBaseView.findViewById(R.id.bng_content);

	}

	private void init()
	{
		CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
		UserEntity user = customApplication.user;
		userId = user.uid;
		url = "http://203.0.113.9/ibsApp/page/bngapp/qb.html?userId=" + userId;
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportZoom(true);// 可以缩放
		webView.getSettings().setBuiltInZoomControls(true);// 显示放大缩小按钮
		webView.getSettings().setJavaScriptEnabled(true);

		// The bridge receives this fragment, the handler and the timer, and is exposed to page
		// scripts as myJsAndroid. The setJavaScriptEnabled call above is needed for pages to call
		// it.
		JavaScriptObjectBase jsObject = new JavaScriptObjectBase(this, handler, timer);
		jsObject.mActivity = getActivity();
		// 为webView对象添加JavaScript接口
		webView.addJavascriptInterface(jsObject, "myJsAndroid");
		webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// The error page is loaded through the handler rather than directly inside this
				// callback.
				Message message = new Message();
				message.what = 1002;
				handler.sendMessage(message);

				closeProgress();

				Toast.makeText(mContext, "网络连接失败 ,请连接网络。", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				closeProgress();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Both branches return true, so this WebView stays on its start page. Server links
				// open in a new WebViewActivity and all others in an external browser.
				if (!Constants.isServerUrl(url)) // 不在带 myJsAndroid 的 WebViewActivity 里打开
				{
					Constants.openInBrowser(getActivity(), url);
					return true;
				}
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "商品商情");
				getActivity().startActivity(intent);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Paired with the closeProgress calls in onPageFinished and onReceivedError.
				showProgress(R.string.loading);
				super.onPageStarted(view, url, favicon);
			}
		});

		webView.loadUrl(Constants.server(url));

		SLog.i(tag, url.toString());
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here stops a pending timer run from posting to the handler after the fragment
		// is destroyed.
		timer.cancel();
		super.onDestroy();
	}

}
