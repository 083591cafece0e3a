/*
 * Holds one voucher's detail record as fourteen read-only Strings, covering the goods, its prices,
 * the issuing shop and its rating; no field is parsed or validated here.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 代金券详情; commentlist 为 JSON 数组文本
 */
public class VoucherInfoEntity extends HttpHandlerMessageBaseEntity {
    private String address;
    private String commentlist;
    private String count;
    /**
     * Field names mix snake_case (goods_id, sell_num) with joined lowercase (goodsimages,
     * shopname), and each getter keeps the same spelling, so callers must match it exactly.
     */
    private String goods_id;
    private String goods_intro;
    private String goods_name;
    /**
     * goods_price and original_price are both text, so working out a discount or comparing them
     * requires parsing each one first.
     */
    private String goods_price;
    private String goodsimages;
    private String mobile;
    private String original_price;
    private String sell_num;
    private String shop_id;
    private String shopname;
    private String star;

    public String getAddress() {
        return address;
    }

    public String getCommentlist() {
        return commentlist;
    }

    public String getCount() {
        return count;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getGoods_intro() {
        return goods_intro;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public String getGoodsimages() {
        return goodsimages;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOriginal_price() {
        return original_price;
    }

    public String getSell_num() {
        return sell_num;
    }

    public String getShop_id() {
        return shop_id;
    }

    public String getShopname() {
        return shopname;
    }

    public String getStar() {
        return star;
    }
}
