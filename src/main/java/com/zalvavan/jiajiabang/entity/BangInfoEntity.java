/*
 * Holds one record of text fields on top of HttpHandlerMessageBaseEntity: a follow flag, names, a
 * shop logo, an intro, an address, a phone number, tags and counts. Each field has a plain getter
 * and setter, and every value is a String that starts as null and is stored and returned
 * unchanged, with no checks. The class is marked Serializable, so instances can go through Java
 * serialization, and each field it declares is a String.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

import java.io.Serializable;

public class BangInfoEntity extends HttpHandlerMessageBaseEntity implements Serializable {

    /**
     * Kept as text, so callers must make any check against a flag value as a string comparison.
     */
    private String isattention;

    public String getIsattention() {
        return isattention;
    }

    public void setIsattention(String isattention) {
        this.isattention = isattention;
    }

    private String tribeName;
    private String nickname;
    private String shopLogo;
    private String shopIntro;
    /**
     * Count-like fields such as attentionNum are held as strings, so they need parsing before
     * arithmetic. Integer.parseInt throws NumberFormatException on a null or non-numeric value.
     */
    private String attentionNum;
    private String face;
    private String shopName;
    private String shopId;
    private String shopAddress;
    /**
     * tagsList is a single String, not a collection, and whatever list form it carries stays
     * unparsed here.
     */
    private String tagsList;
    private String shopMobile;

    public String getShopMobile() {
        return shopMobile;
    }

    public void setShopMobile(String shopMobile) {
        this.shopMobile = shopMobile;
    }

    public String getTagsList() {
        return tagsList;
    }

    public void setTagsList(String tagsList) {
        this.tagsList = tagsList;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getTribeName() {
        return tribeName;
    }

    public void setTribeName(String tribeName) {
        this.tribeName = tribeName;
    }

    public String getShopIntro() {
        return shopIntro;
    }

    public void setShopIntro(String shopIntro) {
        this.shopIntro = shopIntro;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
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
