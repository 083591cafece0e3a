/*
 * Pairs a tribeId with its display tribeName for one shop category; both are read-only Strings
 * with no setters here.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 一个商铺分类
 */
public class ShopsCategoryEntity extends HttpHandlerMessageBaseEntity {
    private String tribeId;
    private String tribeName;

    public String getTribeId() {
        return tribeId;
    }

    public String getTribeName() {
        return tribeName;
    }
}
