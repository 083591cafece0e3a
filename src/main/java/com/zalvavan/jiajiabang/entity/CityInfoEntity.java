/*
 * Read-only pair of a city id and its display name, both strings with getters only.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 城市选择中的一个城市
 */
public class CityInfoEntity extends HttpHandlerMessageBaseEntity {
    private String cityId;
    private String cityName;

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }
}
