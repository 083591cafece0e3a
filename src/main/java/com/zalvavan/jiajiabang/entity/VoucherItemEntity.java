/*
 * Holds one voucher offered by a shop as six read-only Strings: id, name, current and original
 * price, image URL and sales count.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 商铺的一张代金券
 */
public class VoucherItemEntity extends HttpHandlerMessageBaseEntity {
    private String goodsId;
    private String goodsName;
    private String goodsPrice;
    private String imageUrl;
    /**
     * original_Price keeps its underscore and capital in the getter name getOriginal_Price, unlike
     * goodsPrice.
     */
    private String original_Price;
    private String sellNum;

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

    public String getOriginal_Price() {
        return original_Price;
    }

    public String getSellNum() {
        return sellNum;
    }
}
