/*
 * Every field is a String with a plain getter and setter and no validation or defaults, so any
 * field left unset reads back as null on the receiving screen after serialization.
 */
package com.zalvavan.jiajiabang.entity;

import java.io.Serializable;

/**
 * 圈子/大家聊列表中的一条说说; 由调用方手工填充, 经 putExtra 传给详情页
 */
public class TalkInfoListEntity implements Serializable {
    private String content;
    private String createTime; // 已格式化的时间
    private String face;
    /**
     * Up to three images are carried in the fixed slots imagename1 to imagename3; a slot that is
     * never set stays null and the others are not shifted to fill it.
     */
    private String imagename1;
    private String imagename2;
    private String imagename3;
    private String lifeCircleId; // 说说 id
    private String likeNum; // 赞个数
    private String nickname;
    private String phone;
    /**
     * Like likeNum, the reply count is kept as a String, so any arithmetic on it needs an explicit
     * parse that tolerates non-numeric text.
     */
    private String replyCommentNumber;
    private String userId;
    /**
     * type has only a setter in this class; it is serialized with the other fields but cannot be
     * read back through a getter here.
     */
    private String type;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getImagename1() {
        return imagename1;
    }

    public void setImagename1(String imagename1) {
        this.imagename1 = imagename1;
    }

    public String getImagename2() {
        return imagename2;
    }

    public void setImagename2(String imagename2) {
        this.imagename2 = imagename2;
    }

    public String getImagename3() {
        return imagename3;
    }

    public void setImagename3(String imagename3) {
        this.imagename3 = imagename3;
    }

    public String getLifeCircleId() {
        return lifeCircleId;
    }

    public void setLifeCircleId(String lifeCircleId) {
        this.lifeCircleId = lifeCircleId;
    }

    public String getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(String likeNum) {
        this.likeNum = likeNum;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getReplyCommentNumber() {
        return replyCommentNumber;
    }

    public void setReplyCommentNumber(String replyCommentNumber) {
        this.replyCommentNumber = replyCommentNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
