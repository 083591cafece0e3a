/*
 * Read-only data for one friend: avatar, family-member flag, nickname and user id, all strings
 * with getters only.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 好友列表中的一个好友
 */
public class ArchiveEntity extends HttpHandlerMessageBaseEntity {
    private String face;
    /**
     * The flag is a string, not a boolean, so callers compare its text.
     */
    private String ismyfamilymember;
    private String nickname;
    private String userId;

    public String getFace() {
        return face;
    }

    public String getIsmyfamilymember() {
        return ismyfamilymember;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserId() {
        return userId;
    }
}
