/*
 * Holds one post row from a talk list as nine read-only Strings. The reader must parse both the
 * time and the image list before display, and nothing here checks their format.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 说说列表的一行; createTime 为 {"time":毫秒}, image 为 JSON 数组文本 [{imageName}]
 */
public class TalkListEntity extends HttpHandlerMessageBaseEntity {
    private String createTime;
    private String hitNu;
    private String image;
    private String messageInfo;
    private String nickname;
    /**
     * replyCommentNumber and hitNu are held as Strings, so any numeric use needs a parse.
     */
    private String replyCommentNumber;
    private String talkId;
    private String userLogo;
    private String userName;

    public String getCreateTime() {
        return createTime;
    }

    public String getHitNu() {
        return hitNu;
    }

    public String getImage() {
        return image;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public String getNickname() {
        return nickname;
    }

    public String getReplyCommentNumber() {
        return replyCommentNumber;
    }

    public String getTalkId() {
        return talkId;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserName() {
        return userName;
    }
}
