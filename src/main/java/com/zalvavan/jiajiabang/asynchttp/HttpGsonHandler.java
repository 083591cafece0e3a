/*
 * Deserializes a successful response body with Gson into the class given to the constructor and
 * passes the object to the subclass. Transport failures are reported as 400 and parse errors as
 * 500 through handleErrorMessage.
 */
package com.zalvavan.jiajiabang.asynchttp;

import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 *          此Handler 以 Gson 类库进行解析
 */
public abstract class HttpGsonHandler extends AsyncHttpResponseHandler {
	private final String TGA = HttpGsonHandler.class.getName();
	private Class<Object> clas;
	
	public HttpGsonHandler(Class c){
		clas=c;
	}
	
	protected abstract void handleSuccessMessage(Object message);
	
	protected abstract void handleErrorMessage(int errorCode,String errorMsg);

	@Override
	protected void handleFailureMessage(Throwable e, String content) {
		handleErrorMessage(400, "网络错误,请稍后再试!");
		super.handleFailureMessage(e, content);
	}
	
	@Override
	protected void handleSuccessMessage(int statusCode, String content) {
		Object o=null;
		Gson gson;
		try {
			gson = new Gson();
			o=	(Object) gson.fromJson(content,clas);
		} catch (Exception e) {
			Log.e(TGA, "handleSuccessMessage data  error  : "+e.getMessage());
			e.printStackTrace();
			handleErrorMessage(500, "数据解析格式错误!");
			// Returning here skips both the subclass success callback and the base class's success
			// handling.
			return;
		}
		handleSuccessMessage(o);
		super.handleSuccessMessage(statusCode, content);
	}
}
