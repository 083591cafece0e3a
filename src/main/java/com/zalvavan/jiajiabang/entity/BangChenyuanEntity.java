/*
 * Read-only member record with four string fields and getters only. userId identifies the member,
 * while username and nickname are separate strings that may differ.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮的一个成员
 */
public class BangChenyuanEntity extends HttpHandlerMessageBaseEntity {
    private String face;
    private String nickname;
    private String userId;
    private String username;

    public String getFace() {
        return face;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }
}
