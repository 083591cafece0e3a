/*
 * Single-field holder; the content string is returned exactly as stored.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 邀请短信的内容
 */
public class InviteInfoSMSEntity extends HttpHandlerMessageBaseEntity {
    private String content;

    public String getContent() {
        return content;
    }
}
