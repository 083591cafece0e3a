/*
 * Holds the logged-in user's profile and session values as ten read-only Strings. Nothing here
 * stores, refreshes or clears them, so their lifetime depends on whoever holds this object.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 登录返回的用户信息
 */
public class UserInfoEntity extends HttpHandlerMessageBaseEntity {
    private String userId;
    private String face;
    private String nickname;
    private String telNumber;
    private String token;
    private String username;
    private String sessionId;
    private String signature;
    /**
     * isShopManage is text, not a boolean, so any check on it must compare the string value.
     */
    private String isShopManage;
    private String shopId;

    public String getUserId() {
        return userId;
    }

    public String getFace() {
        return face;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSignature() {
        return signature;
    }

    public String getIsShopManage() {
        return isShopManage;
    }

    public String getShopId() {
        return shopId;
    }
}
