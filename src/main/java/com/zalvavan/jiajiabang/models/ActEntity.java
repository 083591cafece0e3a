/*
 * Holds one row of the act_info table: string constants name its columns, and public fields of
 * matching names carry the values, with no parsing or other logic of its own.
 */
package com.zalvavan.jiajiabang.models;

public class ActEntity {
    public static final String TABLE_NAME = "act_info";
    public static final String ID = "id";
    /** 活动id */
    public static final String ACT_ID = "actid";
    /** 图片名字 */
    public static final String IMAGE_NAME = "imagename";
    /** 地址 */
    public static final String ADDRESS = "address";
    /** 金额 */
    public static final String MONEY = "money";
    /** 活动名称 */
    public static final String TITLE = "title";
    /** 开始时间 */
    public static final String BEGIN_TIME = "begintime";
    /** 截止时间 */
    public static final String END_TIME = "endtime";
    /** 类型 */
    public static final String TYPE = "type";
    /** 用户id */
    public static final String USER_ID = "userid";

    /**
     * Lists the nine value columns in declaration order and leaves out ID, so callers can walk
     * every column except the row key.
     */
    public static final String[] fields = {ACT_ID, IMAGE_NAME, ADDRESS, MONEY, TITLE, BEGIN_TIME,
        END_TIME, TYPE, USER_ID};

    public int id;

    public String actid;

    public String imagename;

    public String address;

    public String money;

    public String title;

    public String begintime;

    public String endtime;

    public String type;

    /**
     * Spelled userId here, while its column constant USER_ID is "userid".
     */
    public String userId;
}
