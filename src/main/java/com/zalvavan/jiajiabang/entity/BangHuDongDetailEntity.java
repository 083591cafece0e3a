/*
 * Read-only detail of one post, with getters for every field and a single setter for tip. That
 * makes tip the only value callers can change after the object is filled.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮互动帖子的详情; createTime 为 {"time":毫秒}, commentList 为 JSON 数组文本
 */
public class BangHuDongDetailEntity extends HttpHandlerMessageBaseEntity {
    private String face;
    private String nickname;
    /**
     * Holds the whole JSON object as text, not a number. The millisecond value must be read from
     * its "time" key before any date math.
     */
    private String createTime;
    private String contentInfo;
    private String iconUrl;
    private String publishId;
    private String userId;
    private String tip;
    private String commentList;

    public String getFace() {
        return face;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getContentInfo() {
        return contentInfo;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPublishId() {
        return publishId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getCommentList() {
        return commentList;
    }
}
