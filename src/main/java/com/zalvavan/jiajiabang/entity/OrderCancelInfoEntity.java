/*
 * Read-only cancellation record with eight string fields and getters only. It combines order
 * identifiers, payment type, status, a notice text and shop details.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 一个订单的退款/取消详情
 */
public class OrderCancelInfoEntity extends HttpHandlerMessageBaseEntity {
    /**
     * customerNum and orderNum are separate identifiers kept as text, and neither is checked here.
     */
    private String customerNum;
    private String goodsName;
    private String notice;
    private String orderNum;
    private String payType;
    private String shopImage;
    private String shopName;
    private String status;

    public String getCustomerNum() {
        return customerNum;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getNotice() {
        return notice;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getPayType() {
        return payType;
    }

    public String getShopImage() {
        return shopImage;
    }

    public String getShopName() {
        return shopName;
    }

    public String getStatus() {
        return status;
    }
}
