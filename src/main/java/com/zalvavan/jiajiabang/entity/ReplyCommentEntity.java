/*
 * Carries one reply under a post as six text fields read through getters. Nothing in this class
 * assigns them, and every value, the comment time included, stays an unparsed String for the
 * caller to format.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 说说下的一条回复
 */
public class ReplyCommentEntity extends HttpHandlerMessageBaseEntity {
    private String commentTime;
    private String content;
    private String face;
    private String nickName;
    private String userId;
    private String userName;

    public String getCommentTime() {
        return commentTime;
    }

    public String getContent() {
        return content;
    }

    public String getFace() {
        return face;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
