/*
 * Subclasses BaseHttpClient, adding only a private static boolean flag initialised to false.
 */
package com.zalvavan.jiajiabang.http;

public class RoomHttpClient extends BaseHttpClient {

    private static boolean flag = false;

  }
