/*
 * Pairs a found user's JSON text with the isFav flag, which is a String, so callers compare text
 * rather than test a boolean.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 查到的用户及是否为家人; user 为 JSON 对象文本
 */
public class UserIfoEntity extends HttpHandlerMessageBaseEntity {
    private String isFav;
    private String user;

    public String getIsFav() {
        return isFav;
    }

    public String getUser() {
        return user;
    }
}
