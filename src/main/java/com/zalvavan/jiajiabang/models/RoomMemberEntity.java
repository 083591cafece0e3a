/*
 * Plain holder for one group member, filled field by field through its setters. roomID and isOwner
 * can be set but have no getters, so nothing can read them back through this class.
 */
package com.zalvavan.jiajiabang.models;

/**
 * 群的一个成员, 由调用方从群成员 JSON 手工填充
 */
public class RoomMemberEntity {
    private String username;
    private String nickname;
    private String userLogo; // 头像(JSON 中的 face)
    private String user_id;
    private String signature;
    /**
     * Write-only here: setRoomID stores it, but no getter exposes it.
     */
    private String roomID;
    private String isOwner; // "1" 群主, "0" 成员

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public void setIsOwner(String isOwner) {
        this.isOwner = isOwner;
    }
}
