/*
 * Holds one topic entry as fifteen strings on top of HttpHandlerMessageBaseEntity: reply,
 * attention and hit counts, tag name and color, shop and publisher details, topic text, type,
 * creation time, a row number and an icon URL. Each getter returns exactly what its setter stored,
 * or null until set, with no parsing or checks.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class NewTopicEntity extends HttpHandlerMessageBaseEntity {
    /**
     * replyNum, userAttentionNum and hitNum are text, so parse them before adding or comparing.
     */
    private String replyNum;
    private String userAttentionNum;
    /**
     * tagsColor and tagsName are separate strings, and nothing here pairs them or checks their
     * format.
     */
    private String tagsColor;
    private String shopId;

    private String operId;
    private String publishId;
    private String nickname;
    private String shopName;
    private String tagsName;
    private String hitNum;
    /**
     * typeId is a string, so comparing it with a number needs either parsing or a string
     * comparison.
     */
    private String typeId;


    /**
     * createTime is not converted to a date here.
     */
    private String createTime;
    private String topic;
    /**
     * rownum is text like the count fields and is null until set.
     */
    private String rownum;
    /**
     * iconUrl is stored as given and is not checked as a URL.
     */
    private String iconUrl;

    public String getReplyNum() {
        return replyNum;
    }

    public void setReplyNum(String replyNum) {
        this.replyNum = replyNum;
    }

    public String getUserAttentionNum() {
        return userAttentionNum;
    }

    public void setUserAttentionNum(String userAttentionNum) {
        this.userAttentionNum = userAttentionNum;
    }

    public String getTagsColor() {
        return tagsColor;
    }

    public void setTagsColor(String tagsColor) {
        this.tagsColor = tagsColor;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getRownum() {
        return rownum;
    }

    public void setRownum(String rownum) {
        this.rownum = rownum;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTagsName() {
        return tagsName;
    }

    public void setTagsName(String tagsName) {
        this.tagsName = tagsName;
    }

    public String getHitNum() {
        return hitNum;
    }

    public void setHitNum(String hitNum) {
        this.hitNum = hitNum;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }
}
