/*
 * Read-only list row for one post: author, counters, flags and ids, all as strings with getters
 * only. MyTopicEntity extends this class, so any change here reaches that type too.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮互动列表中的一个帖子; createTime 为 {"time":毫秒}
 */
public class BangHuDongEntity extends HttpHandlerMessageBaseEntity {
    private String createTime;
    private String face;
    /**
     * Counts are strings, so parse them before adding or comparing. As text, "12" sorts before
     * "9".
     */
    private String hitNum;
    /**
     * Flags are strings, so callers test their text rather than a boolean.
     */
    private String isEssence;
    private String isTop;
    private String nickname;
    private String publishId;
    private String replyNum;
    private String topic;
    private String tribeId;
    private String userId;

    public String getCreateTime() {
        return createTime;
    }

    public String getFace() {
        return face;
    }

    public String getHitNum() {
        return hitNum;
    }

    public String getIsEssence() {
        return isEssence;
    }

    public String getIsTop() {
        return isTop;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPublishId() {
        return publishId;
    }

    public String getReplyNum() {
        return replyNum;
    }

    public String getTopic() {
        return topic;
    }

    public String getTribeId() {
        return tribeId;
    }

    public String getUserId() {
        return userId;
    }
}
