/*
 * Read-only reply record with one setter, setHitNum. The hit count is therefore the only field
 * callers can update in place.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 活动下的一条回复; createTime 为 {"time":毫秒}, imageList 与 commentList 为 JSON 数组文本
 */
public class BangHuoDongReplyEntity extends HttpHandlerMessageBaseEntity {
    private String replyId;
    private String hitNum;
    private String face;
    private String nickname;
    private String createTime;
    private String replyContent;
    private String imageList;
    /**
     * commentNum is a separate string and is not computed from commentList, so the count and the
     * list can disagree.
     */
    private String commentNum;
    private String commentList;

    public String getReplyId() {
        return replyId;
    }

    public String getHitNum() {
        return hitNum;
    }

    public void setHitNum(String hitNum) {
        this.hitNum = hitNum;
    }

    public String getFace() {
        return face;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public String getImageList() {
        return imageList;
    }

    public String getCommentNum() {
        return commentNum;
    }

    public String getCommentList() {
        return commentList;
    }
}
