/*
 * An empty BaseHttpClient subclass that inherits its static get, post and getToken.
 */
package com.zalvavan.jiajiabang.http;

public class OrderHttpClient extends BaseHttpClient {
}
