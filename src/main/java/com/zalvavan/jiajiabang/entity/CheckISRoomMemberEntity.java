/*
 * Single-field holder. result stays a string, so callers compare text rather than read a boolean,
 * and they must handle null.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 用户是否在群中: 仅 "true" 表示是
 */
public class CheckISRoomMemberEntity extends HttpHandlerMessageBaseEntity {
    private String result;

    public String getResult() {
        return result;
    }
}
