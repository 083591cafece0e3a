/*
 * Holds one shared asynchronous client and sends get and post requests through it, each with the
 * caller's token in an X-DJT-TOKEN header and with the path passed through Constants.server.
 * Subclasses call these static methods and use getToken to read the token from the application's
 * logged-in user. A cookie store set through setPersistentCookieStore applies to every later
 * request, because the client is a single static instance.
 */
package com.zalvavan.jiajiabang.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.asynchttp.PerRequestContextClient;
import com.zalvavan.jiajiabang.utils.Constants;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class BaseHttpClient {

	/**
	 * Shared by every subclass; replies come back only through the handler passed to each call,
	 * never as return values.
	 */
	private static AsyncHttpClient client = new PerRequestContextClient();
	private static HttpClient hclient = new DefaultHttpClient();

	public static void setPersistentCookieStore(PersistentCookieStore myCookieStore) {
		client.setCookieStore(myCookieStore);
	}

	public static void get(Context context, String url, RequestParams params, String token,
			AsyncHttpResponseHandler responseHandler) {

		// A fresh one-element array per call, so the token is the only extra header sent.
		Header[] headers = new Header[] { new BasicHeader("X-DJT-TOKEN", token) };
		client.get(context, Constants.server(url), headers, params, responseHandler);

		Log.i("get-----info", "url+" + url + "?" + params + "params===" + params);
	}

	public static void post(Context context, String url, RequestParams params, String token,
			AsyncHttpResponseHandler responseHandler) {

		Header[] headers = new Header[] { new BasicHeader("X-DJT-TOKEN", token) };
		Log.i("post--request", "url+" + url + "?" + params + "  headers==" + headers + "  params===" + params);
		client.post(context, Constants.server(url), headers, params, null, responseHandler);
	}

	// Only logs the request; nothing is sent
	public static void hpost(Context context, String url, RequestParams params, String token,
			AsyncHttpResponseHandler responseHandler) {

		Header[] headers = new Header[] { new BasicHeader("X-DJT-TOKEN", token) };
		Log.i("post--request", "url+" + url + "?" + params + "  headers==" + headers + "  params===" + params);
	}

	protected static String getToken(Context context) {
		CustomApplication application = (CustomApplication) context.getApplicationContext();
		String token = null;
		// Returns null when no user is logged in or the user's token is empty, so requests then go
		// out with a null token.
		if (application.user != null && !TextUtils.isEmpty(application.user.token)) {
			token = application.user.token;
		}
		return token;
	}

}
