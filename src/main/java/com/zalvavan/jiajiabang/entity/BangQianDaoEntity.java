/*
 * Holds two text fields, signPrice and signMessage, on top of HttpHandlerMessageBaseEntity.
 * Setters store values as given, and getters return them, or null until set.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class BangQianDaoEntity extends HttpHandlerMessageBaseEntity {
    /**
     * signPrice is a String, so it needs parsing before any arithmetic.
     */
    private String signPrice;
    private String signMessage;

    public String getSignMessage() {
        return signMessage;
    }

    public void setSignMessage(String signMessage) {
        this.signMessage = signMessage;
    }

    public String getSignPrice() {
        return signPrice;
    }

    public void setSignPrice(String signPrice) {
        this.signPrice = signPrice;
    }
}
