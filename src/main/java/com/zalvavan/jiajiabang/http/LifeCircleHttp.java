/*
 * Posts URL-encoded form pairs synchronously on the calling thread and reduces the JSON reply to a
 * string flag. addLifeCircleInfo builds a fresh client for each call, encodes the pairs as UTF-8,
 * and returns "true" or "false" read from o.result, or "fail" for any other outcome.
 */
package com.zalvavan.jiajiabang.http;

import android.content.Context;
import android.util.Log;

import com.zalvavan.jiajiabang.utils.Constants;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LifeCircleHttp {
	Context context;
	public LifeCircleHttp(Context context){
		this.context = context;
	}
	public LifeCircleHttp() {
	}
	public  String addLifeCircleInfo(String requestUrl,List<NameValuePair> params){
		// Stays "fail" on any status other than 200 or on any exception, including a reply that
		// lacks o or o.result.
		String result = "fail";
		HttpPost httpPost = new HttpPost(Constants.server(requestUrl));
		HttpEntity httpentity;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpentity = new UrlEncodedFormEntity(params,"utf-8");
			httpPost.setEntity(httpentity);
			HttpResponse httpResponse =  httpClient.execute(httpPost);
			 
			if (httpResponse.getStatusLine().getStatusCode() == 200){
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
				Log.i("http===", strResult);
				JSONObject jsonObject = new JSONObject(strResult);
				// 根据key值获得相应的对象
				JSONObject o = jsonObject.getJSONObject("o");
				// 获得对应的key值
				Boolean flag = o.getBoolean("result"); 
				// For example, a body of {"o":{"result":true}} returns "true", and
				// {"o":{"result":false}} returns "false".
				result = flag+"";
			}
		} catch (Exception e) {
			Log.e("Exception===", String.valueOf(e.getMessage()));
		} finally {
			// Runs after both success and failure and releases the connections of this call's own
			// client.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

}
