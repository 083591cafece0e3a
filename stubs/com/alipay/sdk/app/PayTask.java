/*
 * Stand-in for the Alipay mobile SDK's PayTask: a billing stand-in that never takes money. pay()
 * always answers as if the user had cancelled (resultStatus 6001), in the raw result format that
 * alipay/PayResult parses. Only test code may make it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
