/*
 * Holds a tag's id, name and colour as String fields filled by setters, and uses default Java
 * serialization.
 */
package com.zalvavan.jiajiabang.entity;

import java.io.Serializable;

/**
 * 商品或话题的一个标签; 随 GoodsEntity 一起序列化
 */
public class TagEntity implements Serializable {
    /**
     * tagsId can be set, but this class has no getter for it.
     */
    private String tagsId;
    private String tagsName;
    private String tagsColor;

    public void setTagsId(String tagsId) {
        this.tagsId = tagsId;
    }

    public String getTagsName() {
        return tagsName;
    }

    public void setTagsName(String tagsName) {
        this.tagsName = tagsName;
    }

    public String getTagsColor() {
        return tagsColor;
    }

    public void setTagsColor(String tagsColor) {
        this.tagsColor = tagsColor;
    }
}
