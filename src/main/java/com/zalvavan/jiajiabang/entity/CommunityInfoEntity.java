/*
 * Read-only pair of a community id and its display name, both strings with getters only, parallel
 * to CityInfoEntity.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 小区选择中的一个小区
 */
public class CommunityInfoEntity extends HttpHandlerMessageBaseEntity {
    private String communityId;
    private String communityName;

    public String getCommunityId() {
        return communityId;
    }

    public String getCommunityName() {
        return communityName;
    }
}
