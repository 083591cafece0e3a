package com.zalvavan.jiajiabang.models;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * Fields only, with no JSON parsing here. It is filled elsewhere through the
 * HttpHandlerMessageBaseEntity base.
 */
public class FamilyInfoEntity extends HttpHandlerMessageBaseEntity {

    public String username;

    public String nickname;

    public String uid;

    public String address;

    public String userSex;

    public String cityName;

    /**
     * Stored as an int flag, unlike the other string fields.
     */
    public int isFav;

    public String birthday;

    public String age;

    public String face;

    public String signature;

    public String communityName;

    public String num;

    public String userNum;
}
