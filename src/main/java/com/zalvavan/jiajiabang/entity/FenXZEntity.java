/*
 * Holds eleven text fields on top of HttpHandlerMessageBaseEntity: cent and money figures, a logo
 * image, a share id, a title, a user id, a limit and an end time. Each has a getter and setter
 * that store and return the value unchanged, so every field is null until set and no value is
 * checked or converted.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class FenXZEntity extends HttpHandlerMessageBaseEntity {
    /**
     * myCent, readerCent and their Money counterparts are independent strings, and nothing here
     * keeps them consistent with each other or with sumMoney.
     */
    private String myCent;
    private String logoImg;
    private String sumMoney;
    private String readerCentMoney;
    private String shareId;
    private String title;
    private String myCentMoney;
    private String userId;
    private String readerCent;
    /**
     * limitNum is text, so a caller comparing it with a count must parse it first.
     * Integer.parseInt throws NumberFormatException on a null or non-numeric value.
     */
    private String limitNum;
    /**
     * endTimeStr stays a string, and no date parsing happens in this class.
     */
    private String endTimeStr;

    public String getLimitNum() {
        return limitNum;
    }

    public void setLimitNum(String limitNum) {
        this.limitNum = limitNum;
    }

    public String getEndTimeStr() {
        return endTimeStr;
    }

    public void setEndTimeStr(String endTimeStr) {
        this.endTimeStr = endTimeStr;
    }

    public String getLogoImg() {
        return logoImg;
    }

    public void setLogoImg(String logoImg) {
        this.logoImg = logoImg;
    }

    public String getMyCent() {
        return myCent;
    }

    public void setMyCent(String myCent) {
        this.myCent = myCent;
    }

    public String getMyCentMoney() {
        return myCentMoney;
    }

    public void setMyCentMoney(String myCentMoney) {
        this.myCentMoney = myCentMoney;
    }

    public String getReaderCent() {
        return readerCent;
    }

    public void setReaderCent(String readerCent) {
        this.readerCent = readerCent;
    }

    public String getReaderCentMoney() {
        return readerCentMoney;
    }

    public void setReaderCentMoney(String readerCentMoney) {
        this.readerCentMoney = readerCentMoney;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getSumMoney() {
        return sumMoney;
    }

    public void setSumMoney(String sumMoney) {
        this.sumMoney = sumMoney;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
