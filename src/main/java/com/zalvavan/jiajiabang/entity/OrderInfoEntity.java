/*
 * Read-only order-confirmation data with eight string fields and getters only.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 确认订单的数据: 商品与买家; sumPrise 为余额
 */
public class OrderInfoEntity extends HttpHandlerMessageBaseEntity {
    private String address;
    private String goodsName;
    private String goodsPrice;
    private String imageUrl;
    private String nickname;
    private String shopId;
    /**
     * Both the balance and goodsPrice are text. Checking that the balance covers the price needs
     * both parsed to numbers first, because comparing the strings puts "10" before "9".
     */
    private String sumPrise;
    private String username;

    public String getAddress() {
        return address;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getShopId() {
        return shopId;
    }

    public String getSumPrise() {
        return sumPrise;
    }

    public String getUsername() {
        return username;
    }
}
