/*
 * Turns raw HTTP replies into typed callbacks. sendSuccessMessage parses the body and posts it as
 * a message, handleMessage unpacks it, and handleSuccessJsonMessage sends a JSON object to
 * onSuccess(int, JSONObject). That method either builds an instance of T with its no-argument
 * constructor and initWithJson, or reports an ErrorEntity. Replies that are not objects go to
 * onFailure(Object), and parse errors end in handleFailureMessage, which wraps them in an
 * ErrorEntity with code 500 or 400. Subclasses receive results by overriding the empty onSuccess
 * and onFailure methods.
 */
package com.zalvavan.jiajiabang.http;

import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalvavan.jiajiabang.models.BaseEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.utils.SLog;

import java.lang.reflect.ParameterizedType;
import java.net.UnknownHostException;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommunityHttpResponseHandler<T  extends BaseEntity> extends AsyncHttpResponseHandler {

	/**
	 * The concrete entity class, fixed at construction and instantiated afresh for each successful
	 * reply.
	 */
	private Class<T> type;
	/**
	 * The message code for parsed successes; handleMessage consumes it and passes every other code
	 * to the superclass.
	 */
	protected static final int SUCCESS_JSON_MESSAGE = 100;

	public CommunityHttpResponseHandler() {
		super();
		// Reads T from the declared superclass of the runtime class, so the handler must be
		// created as a subclass, such as an anonymous class, that names a concrete T; created
		// directly, its superclass is not parameterized and this cast fails.
		type = (Class<T>) ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	/**
	 * 接口呼叫成功，返回数据为BaseEntity数据类型
	 * @param response 服务端返回数据的BaseEntity子类实例
	 */
	public void onSuccess(T response) {

	}
	
	/**
	 * 接口呼叫成功，返回数据为String类型，一般是非json数据类型
	 * @param response 服务端返回String类型数据
	 */
	@Override
	public void onSuccess(String response) {

	}

	/**
	 * 接口呼叫成功，返回数据为JSONObject类型
	 * @param statusCode statusCode
	 * @param response   JSONObject
	 */
	public void onSuccess(int statusCode, JSONObject response) {
		// Set once a callback has been chosen, so an exception thrown inside onSuccess or
		// onFailure is only printed and is not reported a second time as a failure.
		boolean parsed = false;
		try {
			ErrorEntity errorInfo = new ErrorEntity(response);
			if (!errorInfo.hasError()) {
				T baseEntity = type.newInstance();
				SLog.i(" baseEntity =====", baseEntity.toString());
				baseEntity.initWithJson(response);
				parsed = true;
				onSuccess(baseEntity);
			} else {
				parsed = true;
				onFailure(errorInfo);
				SLog.i(" errorInfo =====", errorInfo.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only errors before that point, such as newInstance or initWithJson throwing, reach
			// handleFailureMessage, and since they are not UnknownHostException they map to code
			// 400.
			if (!parsed) {
				handleFailureMessage(e, String.valueOf(response));
			}
		}
	}

	/**
	 * 操作失败，网络或者服务端返回失败信息
	 *
	 * @param errorInfo Error实例
	 */
	public void onFailure(ErrorEntity errorInfo) {

	}

	/**
	 * 操作失败，网络或者服务端返回失败信息
	 *
	 * @param errorInfo 返回错误
	 */
	public void onFailure(Object errorInfo) {

	}

	@Override
	protected void sendSuccessMessage(int statusCode, String responseString) {
		// 204状态返回空的JSONObject
		if (statusCode != HttpStatus.SC_NO_CONTENT) {
			try {
				// Malformed JSON that starts with { or [ throws here and is turned into a failure
				// message instead of a success.
				Object jsonResponse = parseResponse(responseString);
				sendMessage(obtainMessage(SUCCESS_JSON_MESSAGE, new Object[]{statusCode, jsonResponse}));
			} catch (JSONException e) {
				sendFailureMessage(e, responseString);
			}
		} else {
			sendMessage(obtainMessage(SUCCESS_JSON_MESSAGE, new Object[]{statusCode, new JSONObject()}));
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		Object[] response;
		switch (msg.what) {
		case SUCCESS_JSON_MESSAGE:
			response = (Object[]) msg.obj;
			handleSuccessJsonMessage((Integer) response[0], response[1]);
			break;

		default:
			super.handleMessage(msg);
		}
	}

	protected void handleSuccessJsonMessage(int statusCode, Object jsonResponse) {
		// A JSON array such as [1,2], or plain text such as OK passed back by parseResponse, is
		// not a JSONObject, so it goes to onFailure(Object) as the raw value.
		if (jsonResponse instanceof JSONObject) {
			onSuccess(statusCode, (JSONObject)jsonResponse);
			Log.i("handleSuccessJsonMessage","statusCode=="+statusCode+"jsonResponse=="+ jsonResponse.toString());
		} else {
			onFailure(jsonResponse);
			Log.i("handleSuccessJsonMessage__onFailure","statusCode=="+statusCode+"jsonResponse=="+ jsonResponse.toString());
		}
	}

	/*
	 * @see com.loopj.android.http.AsyncHttpResponseHandler#handleFailureMessage(java.lang.Throwable, java.lang.String)
	 */
	@Override
	protected void handleFailureMessage(Throwable throwable, String responseBody) {
		Log.i("handleFailureMessage","responseBody=="+ responseBody);
		ErrorEntity errorInfo = new ErrorEntity();
		// Compares exact classes, so only UnknownHostException itself gets 500; its subclasses and
		// every other error get 400.
		if(throwable.getClass()==UnknownHostException.class){
			errorInfo.errCode = "500";//表示不能联网
			errorInfo.errMsg = "您的网络似乎不给力，请检查网络配置";
		}else{
			errorInfo.errCode = "400";//表示无法得到联网结果
			errorInfo.errMsg = "网络错误,请稍后再试!";
		}
		onFailure(errorInfo);
	}

	protected Object parseResponse(String responseBody) throws JSONException {
		Object result = null;
		// trim the string to prevent start with blank; only text starting
		// with '{' or '[' is parsed as JSON, otherwise the trimmed string
		// itself is returned
		responseBody = responseBody.trim();
		if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
			result = new JSONTokener(responseBody).nextValue();
		}
		if (result == null) {
			result = responseBody;
		}
		return result;
	}

}
