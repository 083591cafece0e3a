/*
 * Holds one review of a voucher as nine read-only Strings. The reader must parse createTime and
 * imageUrl before use, and starNum is also text.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 代金券的一条评论; createTime 为 {"time":毫秒}, imageUrl 为 JSON 数组文本
 */
public class VoucherDiscussEntity extends HttpHandlerMessageBaseEntity {
    private String commentId;
    private String content;
    private String createTime;
    private String imageUrl;
    private String nickname;
    private String objectId;
    /**
     * smallImageUrl is stored separately from imageUrl; nothing here links the two or checks that
     * they hold the same number of entries.
     */
    private String smallImageUrl;
    private String starNum;
    private String type;

    public String getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public String getStarNum() {
        return starNum;
    }

    public String getType() {
        return type;
    }
}
