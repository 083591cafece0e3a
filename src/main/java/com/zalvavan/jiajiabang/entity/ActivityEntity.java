/*
 * Read-only holder for one activity row: ten string fields exposed through getters. The class has
 * no setters, so its values are put in from outside its own methods.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 活动列表的一行
 */
public class ActivityEntity extends HttpHandlerMessageBaseEntity {
    private String actId;
    private String address;
    private String beginTime;
    private String beginTimeStr;
    private String endTime;
    private String endTimeStr;
    private String imageName;
    /**
     * Kept as text like every other field, so callers must parse it before doing arithmetic.
     */
    private String money;
    private String stauts;
    private String title;

    public String getActId() {
        return actId;
    }

    public String getAddress() {
        return address;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getBeginTimeStr() {
        return beginTimeStr;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEndTimeStr() {
        return endTimeStr;
    }

    public String getImageName() {
        return imageName;
    }

    public String getMoney() {
        return money;
    }

    public String getStauts() {
        return stauts;
    }

    public String getTitle() {
        return title;
    }
}
