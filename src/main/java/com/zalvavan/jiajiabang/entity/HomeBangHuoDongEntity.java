package com.zalvavan.jiajiabang.entity;

/**
 * 首页的活动卡片: 字段为帮活动列表的子集, 故沿用 BangHuoDongEntity
 */
public class HomeBangHuoDongEntity extends BangHuoDongEntity {
}
