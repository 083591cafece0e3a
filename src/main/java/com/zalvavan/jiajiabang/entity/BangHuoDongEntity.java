/*
 * Read-only row for one activity in a list: nine string fields with getters only. activityId
 * identifies the row and shopId links it to a shop. HomeBangHuoDongEntity extends this class, so
 * adding or renaming a field here changes that type too.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮活动列表的一行
 */
public class BangHuoDongEntity extends HttpHandlerMessageBaseEntity {
    private String activityId;
    private String activityStatus;
    private String content;
    private String hitNum;
    private String image;
    private String isTop;
    private String replyNum;
    private String shopId;
    private String title;

    public String getActivityId() {
        return activityId;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public String getContent() {
        return content;
    }

    public String getHitNum() {
        return hitNum;
    }

    public String getImage() {
        return image;
    }

    public String getIsTop() {
        return isTop;
    }

    public String getReplyNum() {
        return replyNum;
    }

    public String getShopId() {
        return shopId;
    }

    public String getTitle() {
        return title;
    }
}
