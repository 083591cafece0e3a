/*
 * Read-only holder for one item: id, name, title, image name and two prices, all strings with
 * getters only.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮的商铺中的一件商品
 */
public class BangGoodsEntity extends HttpHandlerMessageBaseEntity {
    private String goodsId;
    private String goodsName;
    /**
     * Both prices are text, so any comparison between goodsPrice and originalPrice needs both
     * values parsed first.
     */
    private String goodsPrice;
    private String goodsTitle;
    private String imageName;
    private String originalPrice;

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public String getGoodsTitle() {
        return goodsTitle;
    }

    public String getImageName() {
        return imageName;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }
}
