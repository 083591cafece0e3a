/*
 * Holds one recommended project's id, name, address, image URL and retateMoney as read-only
 * Strings; the money value is text, so any sum or comparison needs a parse first.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 推荐赚的一个楼盘项目及其佣金
 */
public class TuiJZEntity extends HttpHandlerMessageBaseEntity {
    private String imageUrl;
    private String projectAddress;
    private String projectId;
    private String projectName;
    private String retateMoney;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getProjectAddress() {
        return projectAddress;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getRetateMoney() {
        return retateMoney;
    }
}
