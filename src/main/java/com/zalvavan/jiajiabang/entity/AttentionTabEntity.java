/*
 * Holds both tag lists as raw text. Callers must parse each string as JSON before use, and neither
 * string is checked here.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 用户已关注的标签和其他标签, 均为 JSON 数组文本 [{tagsId,tagsName,tagsColor}]
 */
public class AttentionTabEntity extends HttpHandlerMessageBaseEntity {
    private String attentionList;
    private String noAttentionList;

    public String getAttentionList() {
        return attentionList;
    }

    public String getNoAttentionList() {
        return noAttentionList;
    }
}
