/*
 * Holds ten text fields describing a shop entry on top of HttpHandlerMessageBaseEntity: name, id,
 * address, logo, notice, tags, several counts and an attention flag. Each field has a getter and
 * setter that store and return the value unchanged, so all are null until set.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class MoreBangEntity extends HttpHandlerMessageBaseEntity {

    /**
     * activityNum, interActionNum and attentionNum are strings, so parse them before arithmetic.
     * Integer.parseInt throws NumberFormatException on null or non-numeric text.
     */
    private String activityNum;
    private String shopName;
    private String shopId;
    private String interActionNum;
    /**
     * isAttention is a string, so any check against it is a string comparison. Its spelling
     * differs from isattention in BangInfoEntity, and each class's accessor names follow its own
     * field.
     */
    private String isAttention;
    private String shopAddress;
    /**
     * tagsStr is one string, and splitting it into tags is left to callers.
     */
    private String tagsStr;
    private String shopNotice;
    private String attentionNum;
    private String shopLogo;

    public String getActivityNum() {
        return activityNum;
    }

    public void setActivityNum(String activityNum) {
        this.activityNum = activityNum;
    }

    public String getInterActionNum() {
        return interActionNum;
    }

    public void setInterActionNum(String interActionNum) {
        this.interActionNum = interActionNum;
    }

    public String getIsAttention() {
        return isAttention;
    }

    public void setIsAttention(String isAttention) {
        this.isAttention = isAttention;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getTagsStr() {
        return tagsStr;
    }

    public void setTagsStr(String tagsStr) {
        this.tagsStr = tagsStr;
    }

    public String getShopNotice() {
        return shopNotice;
    }

    public void setShopNotice(String shopNotice) {
        this.shopNotice = shopNotice;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getAttentionNum() {
        return attentionNum;
    }

    public void setAttentionNum(String attentionNum) {
        this.attentionNum = attentionNum;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }
}
