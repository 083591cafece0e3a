/*
 * Voucher record with getters for all seven fields and a single setter, setStatus. status is
 * therefore the only value callers can change in place.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 已购买的一张代金券及其券号和密码
 */
public class MyVoucherEntity extends HttpHandlerMessageBaseEntity {
    private String goodsName;
    /**
     * Price is text; parse it before arithmetic.
     */
    private String goodsPrice;
    private String imageUrl;
    private String shopName;
    private String status;
    private String voucherNum;
    private String voucherPwd;

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShopName() {
        return shopName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public String getVoucherPwd() {
        return voucherPwd;
    }
}
