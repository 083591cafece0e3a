package com.zalvavan.jiajiabang.asynchttp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The AsyncHttpClient of android-async-http 1.4.3 runs all its requests in one HttpContext, where
 * concurrent requests overwrite each other's connection: a request could read one that another
 * had just released, throw IllegalStateException on its pool thread and end with neither a reply
 * nor a callback. Each request here runs in a context of its own over the shared one, which keeps
 * the cookie store.
 */
public class PerRequestContextClient extends AsyncHttpClient {

	@Override
	protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, AsyncHttpResponseHandler responseHandler, Context context) {
		super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
	}
}
