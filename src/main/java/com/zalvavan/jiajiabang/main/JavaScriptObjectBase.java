/*
 * Bridge object exposed to a WebView's JavaScript. Most callable methods pack their arguments into
 * a Message with a numeric what code and post it to the handler supplied by the hosting fragment,
 * which decides what each code does. JsStopLoading instead cancels the optional timer and closes
 * the fragment's progress directly. toLogin also shows a dialog on the activity set through
 * setmActivity.
 */
package com.zalvavan.jiajiabang.main;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.models.TitleUrlEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.Timer;

public  class JavaScriptObjectBase {
	
	/**
	 * Receives every posted message; the what codes used are 0, 1, 2, 3, 100 and 101.
	 */
	private Handler handler ;
	Context mContxt;
	public Activity mActivity;
	BaseFragment baseFramgent;
	Timer timer;

	public JavaScriptObjectBase(BaseFragment baseFramgent, Handler handler, Timer timer) {
		this.handler = handler;
		this.baseFramgent = baseFramgent;
		this.timer = timer;
	}
	
	/**
	 * Without a timer, JsStopLoading skips the cancel step.
	 */
	public JavaScriptObjectBase(BaseFragment baseFramgent,Handler handler) {
		this.handler=handler;
		this.baseFramgent = baseFramgent;
	}

	/**
	 * Code 0 carries the title and url in a TitleUrlEntity.
	 */
	@JavascriptInterface
	  public  void funJsFromAndroid(String title, String url) {	
		TitleUrlEntity titleUrl=new TitleUrlEntity();
		titleUrl.setUrl(url);
		titleUrl.setTitle(title);
		Message message=new Message();
		message.what=0;
		message.obj=titleUrl;		
		handler.sendMessage(message);
	}

	@JavascriptInterface
	public void jsStartLoading() {
		Message message=new Message();
		message.what=2;
		handler.sendMessage(message);

	}

	@JavascriptInterface
	public void jsStartTypeLoading(String type) {
		Message message=new Message();
		message.what=3;
		message.obj=type;
		handler.sendMessage(message);
	}

	@JavascriptInterface
	public void openWebViewJsStopLoading(String title, String url) {
		TitleUrlEntity titleUrl=new TitleUrlEntity();
		titleUrl.setUrl(url);
		titleUrl.setTitle(title);
		Message message=new Message();
		message.what=100;
		message.obj=titleUrl;		
		handler.sendMessage(message);
	}
	
	@JavascriptInterface
	public void openWebViewJsStopLoading(String title, String url, String flag) {
		// Unlike the two-argument form, this sets the global center type to Family before posting
		// code 101 with the extra flag.
		Constants.centerType = Constants.CenterType.Family;
		TitleUrlEntity titleUrl=new TitleUrlEntity();
		titleUrl.setUrl(url);
		titleUrl.setTitle(title);
		titleUrl.setFlag(flag);
		Message message=new Message();
		message.what=101;
		message.obj=titleUrl;		
		handler.sendMessage(message);
	}
	
	
	@JavascriptInterface
	public void JsStopLoading() {
		Log.e("JsStopLoading================", "JsStopLoading");
		// Runs directly on the JavaScript bridge thread rather than being posted through the
		// handler.
		if(timer != null) timer.cancel();
		baseFramgent.closeProgress();
	}
	public Activity getmActivity() {
		return mActivity;
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}
	
	@JavascriptInterface
	public void toLogin() {
		Message message=new Message();
		message.what=1;
		handler.sendMessage(message);
		// mActivity must have been set through setmActivity before this call, because neither
		// constructor sets it.
		MessageDialog.show(mActivity, "调用toLogin:");
	}
}
