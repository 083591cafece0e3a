/*
 * Sends every POST through one shared static client with a 15-second timeout, adding the logged-in
 * user's token as a header and building the URL from the method name. Callers pass parameters as
 * alternating name and value strings. Building them doubles as a login gate: outside the exempt
 * methods, an empty userid or userId starts a tourist login on a new thread and cancels the
 * request. paramsToJson repeats that gate and feeds both the request log and the
 * encrypt-plus-CRC32 string. Cookies can be shared through a persistent cookie store or a WebView
 * session cookie.
 */
package com.zalvavan.jiajiabang.asynchttp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.DesUtil;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * 说明	http post请求返回工具类 , 注意：必须添加网络权限 android.permission.INTERNET
 */
public final class HttpClientManager {
	/** 
	 * 发起网络请求客户端，请使用此实例进行请求
	 */
	private static AsyncHttpClient httpClient = new PerRequestContextClient();
	/** 不需要用户登录的接口 */
	private static Set<String> noFilterSet = new HashSet<>();

	static {
		// 15 * 1000 ms is 15 seconds, applied to every request made through this shared client.
		httpClient.setTimeout(15 * 1000);
		// Methods named here skip the empty-userid check in getRequestParams and paramsToJson.
		noFilterSet.add("getFrontPageInfoV2"); // 首页
		noFilterSet.add("getTribeInfo");
		noFilterSet.add("getAttentionTribeList");
		noFilterSet.add("getTagsInterAction");
		noFilterSet.add("countLifeCircleNew");
		noFilterSet.add("getMoreTribe");
		noFilterSet.add("getGoodsInfoV2");
		noFilterSet.add("getCouldUseBangBiCountV2");
		noFilterSet.add("getActivityListV6");
	}
	
	/**
	 * 
	 * @param myCookieStore  共享 webview cookie Store
	 */
	public static void setPersistentCookieStore(PersistentCookieStore myCookieStore){
		// Because the client is static, this store applies to every later request in the process.
		httpClient.setCookieStore(myCookieStore); 
	}
	
	/**
	 * All three overloads go to request; the overload is chosen at compile time from the handler's
	 * declared type.
	 */
	public static void postRequest(Context context, String method, HttpClientHandler responseHandler, String... param){
		request(context, method, responseHandler, param);
	}
	
	public static void postRequest(Context context, String method, HttpGsonHandler responseHandler, String... param){
		request(context, method, responseHandler, param);
	}
	
	public static void postRequest(Context context, String method, AsyncHttpResponseHandler responseHandler, String... param){
		request(context, method, responseHandler, param);
	}
	
	private static void request(Context context, String method,AsyncHttpResponseHandler responseHandler, String... param){

		// Null means the login gate fired; the request is dropped and the handler never gets a
		// callback.
		RequestParams params = getRequestParams(context, method, param);
		if(params == null){
			return;
		}
		
		// getToken casts the context to Activity, so a non-Activity context throws here.
		String token = getToken(context);
		Header[] headers={new BasicHeader("X-DJT-TOKEN", token)}; // 未登录时 token 为 null
	
		final String url = Constants.server("http://203.0.113.9/ibsApp/ibs/" + method);
		Log.i(HttpClientManager.class.getName(), "请求地址："+url+",参数:"+ paramsToJson(context,method,param));
		httpClient.post(context, url, headers, params, null,
				responseHandler);
	}
	
	/**
	 * 获取请求参数
	 * @param context
	 * @param method
	 * @param params 参数名与参数值交替排列
	 * @return 请求参数；需要登录而 userid 为空时返回 null
	 */
	public static RequestParams getRequestParams(final Context context,String method,
			String... params){
		RequestParams para = new RequestParams();
		try {
			if (params != null && params.length > 1) { // 添加参数
				// Walks pairs from the end: for ("a","1","b","2"), i=3 puts b=2, then i=1 puts
				// a=1.
				for (int i = params.length - 1; i >= 0; i = i - 2) {
					String paramName = params[i - 1];
					String paramValue = params[i];
					para.put(paramName,paramValue);

					// The exemption only skips the user check; the parameter was already added.
					if(noFilterSet.contains(method)){
						Log.i(HttpClientManager.class.getName(),"不需要用户登录接口："+ method);
						continue;
					}
					// userid、userId 为空时进行游客登录，并终止本次请求
					if("userid".equals(paramName) || "userId".equals(paramName)){
						// TextUtils.isEmpty is true for both null and "", so either triggers
						// tourist login on a background thread.
						if(TextUtils.isEmpty(paramValue)){
							new Thread(new Runnable() {
								@Override
								public void run() {
									ExitAppUtil.touristLogin((Activity)context);
								}
							}).start();
							return null; // 执行结束
						}
					}
				}
			}
		} catch (Exception e) {
			// On an exception the parameters added so far are still returned.
			e.printStackTrace();
			Log.e("HttpClientManager","  getRequestParams  error  : "+e.getMessage());
		}

		return para;
	}
	
	private static String getParams(Context context,String method,String... param)
	{
		String params = base64Nncrypt(context,method,param);
		Log.i(" HttpClientManager  "," base64Nncrypt  params = "+params);
		return params;
	}
	
	/**
	 * 加密 + CRC32
	 * @param method　方法名
	 * @param param　参数
	 * @return 加密后的param
	 */
	private static String base64Nncrypt(Context context,String method,String... param)
	{
		String _paramsStr = paramsToJson(context,method,param);
		// Null comes from the login gate and is returned unchanged.
		if(_paramsStr != null){
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("method=").append(method);
			sBuffer.append("&param=").append(_paramsStr);
			try {
				Log.i(" HttpClientManager  "," url params = "+sBuffer.toString());
				// Encrypts "method=...&param=..." with the fixed key, strips newlines, then
				// percent-escapes +, = and / so the text can sit in a query string.
				_paramsStr = DesUtil.encrypt(new String(sBuffer.toString().trim().getBytes(),"utf-8"),"YOUR_DES_KEY").replaceAll("\\n", "");
				_paramsStr=_paramsStr.replaceAll("\\+","%2B").replaceAll("\\=","%3D").replaceAll("\\/","%2F");
				CRC32 crc = new CRC32(); 
				// The CRC32 is taken over the escaped text and appended as "num"; if anything
				// throws first, the partly transformed string is returned.
				crc.update(_paramsStr.getBytes());
				long num = crc.getValue();
				_paramsStr += "&num=" + num;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("HttpClientManager","  base64Nncrypt  error  : "+e.getMessage());
			}
		}
		return _paramsStr;
		
	}

    private static String paramsToJson(final Context context,String method,String... param){
    	JSONObject jsonRequest = new JSONObject();
    	String jsonString = null;
    	try {
    		// Null or a single argument yields "{}".
    		if(param != null && param.length>1){	// 参数为 map 
    			for (int i=param.length-1;i>=0;i=i-2) {
    				String paramName = param[i-1];
    				String paramValue = param[i];
    				jsonRequest.put(paramName, paramValue);

					if(noFilterSet.contains(method)){
						Log.i(HttpClientManager.class.getName(),"不需要用户登录接口："+ method);
						continue;
					}
					// userid、userId 为空时进行游客登录，并终止本次请求
					if("userid".equals(paramName) || "userId".equals(paramName)){
						if(TextUtils.isEmpty(paramValue)){
							new Thread(new Runnable() {
								@Override
								public void run() {
									ExitAppUtil.touristLogin((Activity)context);
								}
							}).start();
							return null; // 执行结束
						}
					}
				}
    		
    		}
    	} catch (Exception e) {
			e.printStackTrace();
			Log.e("HttpClientManager","  getRequestParams  error  : "+e.getMessage());
		}

    	if (jsonRequest != null){
    		jsonString = jsonRequest.toString();
    	}
    	
    	return jsonString;
	}
    
    private static String getToken(Context context){
    	// The token lives on the application's user object, reached through the Activity.
    	CustomApplication appContext = ((CustomApplication)((Activity)context).getApplication());  
    	if(appContext.user != null && !TextUtils.isEmpty(appContext.user.token)){
    		// Newlines are removed so the token is a valid single-line header value.
    		return appContext.user.token.replaceAll("\\n", "");
    	}
    	return null ;
    }

	public static void synCookies(Activity context, String url) {
		// createInstance must run before getInstance is used for sync below.
		CookieSyncManager.createInstance(context);  
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.setAcceptCookie(true);   
		// Existing session cookies are cleared before JSESSIONID from the current user is set, so
		// user must be non-null.
		cookieManager.removeSessionCookie();

		CustomApplication customApplication = (CustomApplication) context.getApplication();
		cookieManager.setCookie(Constants.server(url), "JSESSIONID="+customApplication.user.sessionId); 

		// Flushes the cookie change so WebViews see it.
		CookieSyncManager.getInstance().sync(); // android 需要同步 
	}
}
