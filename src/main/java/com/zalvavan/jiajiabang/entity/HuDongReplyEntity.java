/*
 * Read-only comment row with getters only for the author, the text, the discussId that identifies
 * it, and the raw replies text. Its face, nickname, createTime and contentInfo fields match those
 * in BangHuDongDetailEntity, so reading the date works the same way for both.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮帖子下的一条评论及其回复; createTime 为 {"time":毫秒}, replyList 为 JSON 数组文本
 */
public class HuDongReplyEntity extends HttpHandlerMessageBaseEntity {
    private String face;
    private String nickname;
    private String createTime;
    private String contentInfo;
    private String discussId;
    private String replyList;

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

    public String getDiscussId() {
        return discussId;
    }

    public String getReplyList() {
        return replyList;
    }
}
