/*
 * Stores two strings, yrel and norel, on top of HttpHandlerMessageBaseEntity. The accessors pass
 * values through unchanged and return null until set.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class ContactsInfoEntity extends HttpHandlerMessageBaseEntity {
    private String yrel;
    private String norel;

    public String getNorel() {
        return norel;
    }

    public void setNorel(String norel) {
        this.norel = norel;
    }

    public String getYrel() {
        return yrel;
    }

    public void setYrel(String yrel) {
        this.yrel = yrel;
    }
}
