/*
 * Holds mucOwners and mucMembers as two strings on top of HttpHandlerMessageBaseEntity. The
 * accessors pass values through unchanged and return null until set.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class RommMeberEntity extends HttpHandlerMessageBaseEntity {

    /**
     * Each is one string, and no splitting into entries happens here.
     */
    private String mucOwners;

    private String mucMembers;

    public String getMucOwners() {
        return mucOwners;

    }

    public void setMucOwners(String mucOwners) {
        this.mucOwners = mucOwners;

    }

    public String getMucMembers() {
        return mucMembers;

    }

    public void setMucMembers(String mucMembers) {
        this.mucMembers = mucMembers;

    }
}
