/*
 * Read-only holder for one join request, with six string fields and getters only. It carries the
 * requester (userid, username, nickname, face) and the target room id.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 一条申请加入群的请求
 */
public class AskMemberInfoEntity extends HttpHandlerMessageBaseEntity {
    private String face;
    private String nickname;
    /**
     * Free text supplied with the request. It may be empty or null, and nothing here checks it.
     */
    private String reason;
    private String roomid;
    private String userid;
    private String username;

    public String getFace() {
        return face;
    }

    public String getNickname() {
        return nickname;
    }

    public String getReason() {
        return reason;
    }

    public String getRoomid() {
        return roomid;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }
}
