/*
 * Read-only item summary: id, name, price, image URL and shop name, all strings with getters only.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮币商品
 */
public class GoodsInfoEntity extends HttpHandlerMessageBaseEntity {
    private String goodsId;
    private String goodsName;
    /**
     * Price is text; parse it before any arithmetic.
     */
    private String goodsPrice;
    private String imageUrl;
    private String shopName;

    public String getGoodsId() {
        return goodsId;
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

    public String getShopName() {
        return shopName;
    }
}
