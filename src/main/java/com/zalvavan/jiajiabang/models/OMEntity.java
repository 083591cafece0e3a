/*
 * Holds one row of an order list as seventeen String fields, each with only a getter and no
 * setter, so values arrive by code outside this class writing the private fields. Prices, totals
 * and status flags all stay text here, and callers must parse them before doing arithmetic or
 * comparisons.
 */
package com.zalvavan.jiajiabang.models;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 我的订单列表的一行; iscomment 为 "1"/"0"
 */
public class OMEntity extends HttpHandlerMessageBaseEntity {
    private String buyBbTotal;
    private String checkCode;
    private String couldReturn;
    private String goodsId;
    private String goodsPrice;
    private String goodsTitle;
    private String goodsname;
    private String imagename;
    private String iscomment;
    private String leaveWords;
    private String orderId;
    private String orderNum;
    /**
     * Kept as text next to goodsPrice and totalPrice, so comparing or summing them means parsing
     * each one first.
     */
    private String originalPrice;
    private String payStatus;
    private String shopId;
    private String shopname;
    private String totalPrice;

    public String getBuyBbTotal() {
        return buyBbTotal;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public String getCouldReturn() {
        return couldReturn;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public String getGoodsTitle() {
        return goodsTitle;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public String getImagename() {
        return imagename;
    }

    public String getIscomment() {
        return iscomment;
    }

    public String getLeaveWords() {
        return leaveWords;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    /**
     * Returned exactly as stored; any meaning of its values is decided by the caller.
     */
    public String getPayStatus() {
        return payStatus;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopname() {
        return shopname;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    @Override
    public String toString() {
        // Prints only six of the seventeen fields, so prices, shop and comment state are left out
        // of logs, and any field still unset shows as "null".
        return "OMEntity [orderId=" + orderId + ", orderNum=" + orderNum + ", goodsId=" + goodsId
                + ", goodsname=" + goodsname + ", payStatus=" + payStatus + ", totalPrice=" + totalPrice + "]";
    }
}
