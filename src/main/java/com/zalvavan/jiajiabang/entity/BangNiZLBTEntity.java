/*
 * Holds one carousel image: imgUrl is what to show, and objectId with type says what to act on.
 * All three are strings with getters only.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 帮你赚页面的一张轮播图; type 决定打开哪个网页
 */
public class BangNiZLBTEntity extends HttpHandlerMessageBaseEntity {
    private String imgUrl;
    private String objectId;
    private String type;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getType() {
        return type;
    }
}
