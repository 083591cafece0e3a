/*
 * Copies one transaction row from JSON: name, time and money as strings, and id and sort_id as
 * ints that default to 0 when absent.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

/**
 * 第三级表格交易单实体
 */
public class BillItemDetailEntity extends BaseEntity {

    private static final long serialVersionUID = -5077665985242912370L;

    public String name;

    public String time;

    public String money;

    public int id;

    public int sort_id;

    @Override
    public void initWithJson(JSONObject jsonObject) {
        name = jsonObject.optString("name");
        time = jsonObject.optString("time");
        money = jsonObject.optString("money");
        id = jsonObject.optInt("id");
        sort_id = jsonObject.optInt("sort_id");
    }
}
