/*
 * Shows a goods purchase screen and can start a payment for a fixed order through PayJiaJiaBang,
 * with this activity as the listener. When the payment result comes back as code 9000 or 8000, it
 * posts the order details to the "payGoodsOrderForm" request and shows a dialog once that request
 * answers. Any other result code does nothing.
 */
package com.zalvavan.jiajiabang.buy;

import android.os.Bundle;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.alipay.PayJiaJiaBang;
import com.zalvavan.jiajiabang.alipay.PayOrderInfo;
import com.zalvavan.jiajiabang.alipay.PayResult;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;

public class GoodsInfoActivity extends ActionBarFragmentActivity implements PayJiaJiaBang.PayJiaJiaBangListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs, and the extra argument is passed to the
        // base activity as is.
        setContentView(R.layout.goods_info_buy, 1);
        super.onCreate(savedInstanceState);
    }


    /**
     * Builds the order with its code, description, name and a total fee of 0.01, then hands it to
     * PayJiaJiaBang with this activity as both context and listener.
     */
    private void pay() {
        PayOrderInfo order = new PayOrderInfo("0424133254-1867");
        order.setGoodsDes("2015年春季最新款衬衫");
        order.setGoodsName("2015年春季最新款衬衫");
        order.setTotalFee(0.01f);

        PayJiaJiaBang pay = new PayJiaJiaBang(order, this, this);
        pay.pay();
    }

    @Override
    public void payResult(PayResult result) {
        int payCode = result.getResult();

        // 9000: paid, 8000: still processing
        if (payCode == 9000 || payCode == 8000) {
            // The status sent is "9000" for both accepted codes.
            String code = "9000";

            // Parameters are passed as alternating key and value strings. payMoney is built by
            // concatenating the double 0.01 onto an empty string, which gives "0.01".
            HttpClientManager.postRequest(this, "payGoodsOrderForm", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
                @Override
                protected void handleMessage(final HttpHandlerMessageBaseEntity rmsg) {
                    // The reply in rmsg is not read, so any message that reaches this handler
                    // brings up the success dialog.
                    MessageDialog.show(GoodsInfoActivity.this, "支付成功");
                }
            }, "orderCode", "0424133254-1867", "buyGoodsId", "1", "buyNumber", "2", "status", code,
                    "payMoney", ""+0.01, "isBb", "1", "buyBbTotal", "161", "content", "");

        }
    }
}
