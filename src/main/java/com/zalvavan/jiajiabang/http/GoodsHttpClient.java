/*
 * An empty BaseHttpClient subclass that inherits its static get, post and getToken.
 */
package com.zalvavan.jiajiabang.http;

public class GoodsHttpClient extends BaseHttpClient {
}
