/*
 * Holds one shop with its voucher goods as six read-only Strings. The counts and star rating are
 * text, and the reader must parse the goods list before it can be shown.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 一个商铺及其代金券; goods 为 JSON 数组文本
 */
public class VoucherListEntity extends HttpHandlerMessageBaseEntity {
    private String count;
    private String goods;
    private String shopid;
    private String shopname;
    private String star;
    private String vouchercount;

    public String getCount() {
        return count;
    }

    public String getGoods() {
        return goods;
    }

    public String getShopid() {
        return shopid;
    }

    public String getShopname() {
        return shopname;
    }

    public String getStar() {
        return star;
    }

    public String getVouchercount() {
        return vouchercount;
    }
}
