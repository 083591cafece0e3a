/*
 * Holds a shop's detail record as ten String fields exposed read-only. No method here parses or
 * assigns them, so turning the list texts into objects is left to the reader.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 商铺详情; commentlist 与 voucherList 为 JSON 数组文本
 */
public class ShopInfoEntity extends HttpHandlerMessageBaseEntity {
    private String address;
    private String commentlist;
    /**
     * count, star and vouchercount are Strings, so any arithmetic, comparison or star rendering
     * needs its own parse and must cope with non-numeric text.
     */
    private String count;
    private String description;
    private String images;
    private String mobile;
    private String shopname;
    private String star;
    private String voucherList;
    private String vouchercount;

    public String getAddress() {
        return address;
    }

    public String getCommentlist() {
        return commentlist;
    }

    public String getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getImages() {
        return images;
    }

    public String getMobile() {
        return mobile;
    }

    public String getShopname() {
        return shopname;
    }

    public String getStar() {
        return star;
    }

    public String getVoucherList() {
        return voucherList;
    }

    public String getVouchercount() {
        return vouchercount;
    }
}
