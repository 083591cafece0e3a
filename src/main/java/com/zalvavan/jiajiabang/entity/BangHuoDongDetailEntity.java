/*
 * Read-only detail of one activity: fourteen string fields with getters only. They cover the
 * activity itself (title, content, times, status, counters), its applicants, and shop fields.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮活动的详情; activityApplyList 为 JSON 数组文本 [{face}]
 */
public class BangHuoDongDetailEntity extends HttpHandlerMessageBaseEntity {
    private String activityApplyList;
    private String activityStatus;
    private String address;
    private String content;
    /**
     * startTime and endTime are plain strings, and this class fixes no format for them. Other
     * entities here instead store a {"time":...} object.
     */
    private String endTime;
    private String hitNum;
    private String image;
    /**
     * joinNum is stored text and is not computed from activityApplyList, so the two can disagree.
     */
    private String joinNum;
    private String phone;
    private String shopId;
    private String shopImages;
    private String shopName;
    private String startTime;
    private String title;

    public String getActivityApplyList() {
        return activityApplyList;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getHitNum() {
        return hitNum;
    }

    public String getImage() {
        return image;
    }

    public String getJoinNum() {
        return joinNum;
    }

    public String getPhone() {
        return phone;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopImages() {
        return shopImages;
    }

    public String getShopName() {
        return shopName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }
}
