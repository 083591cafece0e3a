/*
 * Parses one gift item from a flat JSON object into public fields, where a missing int or long
 * becomes 0 and a missing string becomes empty.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class GiftEntity extends BaseEntity {

    private static final long serialVersionUID = -9138781594558853340L;

    public int id;

    public int num;

    public int sort_id;

    public String imgurl;

    public double price;

    public String gifturl;

    public String order;

    public long dateline;

    public String name;

    @Override
    public void initWithJson(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        num = jsonObject.optInt("num");
        sort_id = jsonObject.optInt("sort_id");
        imgurl = jsonObject.optString("imgurl");
        // optDouble returns NaN rather than 0 when "price" is missing or not numeric, and NaN
        // compares false with every number.
        price = jsonObject.optDouble("price");
        gifturl = jsonObject.optString("gifturl");
        // Read as a string, not a number.
        order = jsonObject.optString("order");
        dateline = jsonObject.optLong("dateline");
        name = jsonObject.optString("name");
    }
}
