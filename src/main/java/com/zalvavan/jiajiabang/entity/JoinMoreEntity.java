/*
 * Read-only participant entry holding only an avatar and a nickname, with no id. Entries cannot be
 * told apart beyond these two strings.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 更多参与者列表中的一人
 */
public class JoinMoreEntity extends HttpHandlerMessageBaseEntity {
    private String face;
    private String nickname;

    public String getFace() {
        return face;
    }

    public String getNickname() {
        return nickname;
    }
}
