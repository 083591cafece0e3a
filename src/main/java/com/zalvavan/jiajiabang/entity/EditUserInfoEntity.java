/*
 * Read-only profile snapshot with six string fields and getters only. cityId and communityId hold
 * ids, matching the id fields of CityInfoEntity and CommunityInfoEntity, not display names.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 修改资料后返回的个人资料
 */
public class EditUserInfoEntity extends HttpHandlerMessageBaseEntity {
    private String nickname;
    private String face;
    private String address;
    private String cityId;
    private String communityId;
    private String signature;

    public String getNickname() {
        return nickname;
    }

    public String getFace() {
        return face;
    }

    public String getAddress() {
        return address;
    }

    public String getCityId() {
        return cityId;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getSignature() {
        return signature;
    }
}
