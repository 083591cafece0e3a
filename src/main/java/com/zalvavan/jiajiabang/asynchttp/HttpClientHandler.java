/*
 * Fills the message entity passed to the constructor from the server's JSON reply, then hands it
 * to the subclass through handleMessage before the library's own callback runs. On success the
 * body's own "code" field decides between loading "data" and cursors or taking the "error" text. A
 * transport failure or a parse error instead writes a fixed code and message into the entity. The
 * same entity instance is written on every callback, so it holds the outcome of the latest
 * response.
 */
package com.zalvavan.jiajiabang.asynchttp;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *          此Handler 以公司数据协议为基础进行封装  
 */
public abstract class HttpClientHandler<T extends HttpHandlerMessageBaseEntity> extends AsyncHttpResponseHandler {
	private final String TGA = HttpClientHandler.class.getName();
	
	private JSONArray jsonArray;
	
	/**
	 * Shared by both callbacks; the subclass reads results from this object rather than from a
	 * return value.
	 */
	private HttpHandlerMessageBaseEntity handlerMesssage;
	
	public HttpClientHandler(T handlerMesssage){
		this.handlerMesssage=handlerMesssage;
	}
	
	protected abstract void handleMessage(HttpHandlerMessageBaseEntity message);
	
	@Override
	protected void handleFailureMessage(Throwable e, String content) {
		// Exact class comparison, so a subclass of UnknownHostException falls into the 400 branch.
		if(e.getClass() == UnknownHostException.class){
			handlerMesssage.setResultCode(404);
			handlerMesssage.setResultMsg("您的网络似乎不给力，请检查网络配置!");
		}else{
			handlerMesssage.setResultCode(400);
			handlerMesssage.setResultMsg("网络错误,请稍后再试!");
		}
		// The subclass sees the filled entity before the base class finishes its own failure
		// handling.
		handleMessage(handlerMesssage);
		super.handleFailureMessage(e, content);
	}
	
	@Override
	protected void handleSuccessMessage(int statusCode, String content) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(content);
			// The branch follows the JSON "code", not the HTTP status; a missing "code" throws
			// JSONException and the result becomes 500.
			int code=jsonObject.getInt("code");
			handlerMesssage.setResultCode(code);
			if(code == 200){
				//处理数据
				jsonArray = jsonObject.getJSONArray("data");
				
				handlerMesssage.initData(jsonArray,handlerMesssage);
				
				// 数据列表的游标处理
				int previousCursor=jsonObject.getInt("previousCursor");
				int nextCursor=jsonObject.getInt("nextCursor");
				handlerMesssage.setPreviousCursor(previousCursor);
				handlerMesssage.setNextCursor(nextCursor);
			}else{
				// A non-200 body without an "error" string also ends up as 500.
				String error=jsonObject.getString("error");
				handlerMesssage.setResultMsg(error);
			}
			Log.i(TGA, "handleSuccessMessage data  success  : "+content);
		} catch (JSONException e) {
			Log.e(TGA, "handleSuccessMessage data  error  : "+e.getMessage());
			handlerMesssage.setResultCode(500);
			handlerMesssage.setResultMsg("数据解析格式错误!");
			e.printStackTrace();
		}
		handleMessage(handlerMesssage);
		super.handleSuccessMessage(statusCode, content);
	}
}
