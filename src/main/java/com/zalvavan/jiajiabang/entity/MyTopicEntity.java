/*
 * Inherits every post-row field and getter from BangHuDongEntity, so changes there reach this
 * class too.
 */
package com.zalvavan.jiajiabang.entity;

/**
 * 我在帮中发的一个话题: 帮互动列表的一行, 另有内容和 images (JSON 文本)
 */
public class MyTopicEntity extends BangHuDongEntity {
    private String contentInfo;
    private String images;

    public String getContentInfo() {
        return contentInfo;
    }

    public String getImages() {
        return images;
    }
}
