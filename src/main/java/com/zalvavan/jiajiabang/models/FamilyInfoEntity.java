/*
 * Holds one family member's profile in public fields, with getters for seven of them; it extends
 * HttpHandlerMessageBaseEntity and has no parsing code of its own, so its fields are filled from
 * outside.
 */
package com.zalvavan.jiajiabang.models;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class FamilyInfoEntity extends HttpHandlerMessageBaseEntity {

    public String username;

    public String nickname;

    public String uid;

    public String address;

    public String userSex;

    public String cityName;

    /**
     * An int flag, while every other field except this one is a string.
     */
    public int isFav;

    public String birthday;

    public String age;

    public String face;

    public String signature;

    public String communityName;

    public String num;

    public String userNum;

    public String isSign; // "Y" 表示置顶

    public String markName;

    public String telNumber;

    /**
     * Only face, isSign, markName, nickname, telNumber, uid and username have getters; the other
     * fields are read directly.
     */
    public String getFace() {
        return face;
    }

    public String getIsSign() {
        return isSign;
    }

    public String getMarkName() {
        return markName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }
}
