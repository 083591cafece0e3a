/*
 * Holds three counts, community_count, family_count and city_count, as strings on top of
 * HttpHandlerMessageBaseEntity, each with a pass-through getter and setter.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class LiftCircleNumEntity extends HttpHandlerMessageBaseEntity {
    /**
     * Each count is text and is null until set. Integer.parseInt on it throws
     * NumberFormatException for null or non-numeric input.
     */
    private String community_count;
    private String family_count;
    private String city_count;

    public String getCommunity_count() {
        return community_count;
    }

    public void setCommunity_count(String community_count) {
        this.community_count = community_count;
    }

    public String getFamily_count() {
        return family_count;
    }

    public void setFamily_count(String family_count) {
        this.family_count = family_count;
    }

    public String getCity_count() {
        return city_count;
    }

    public void setCity_count(String city_count) {
        this.city_count = city_count;
    }
}
