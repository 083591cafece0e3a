/*
 * Parses one bill group from JSON: its pay and income amounts and times as strings, plus one
 * BillItemDetailEntity for each object in "detail", forming the level between BillEntity and the
 * detail rows.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 第二级帐单实体
 */
public class BillItemEntity extends BaseEntity {

    private static final long serialVersionUID = 3151952618509613526L;

    public String pay;

    public String get;

    public String dateline;

    public String countTime;

    /**
     * Starts empty and is only appended to; a missing "detail" array leaves it empty, and
     * non-object elements are skipped, so repeated parsing adds duplicates.
     */
    public ArrayList<BillItemDetailEntity> billItemDetailData = new ArrayList<BillItemDetailEntity>();

    @Override
    public void initWithJson(JSONObject jsonObject) {
        pay = jsonObject.optString("pay");
        get = jsonObject.optString("get");
        dateline = jsonObject.optString("dateline");
        countTime = jsonObject.optString("countTime");
        JSONArray jsonArray = jsonObject.optJSONArray("detail");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                if (jsonObject2 != null) {
                    BillItemDetailEntity billItemDetailEntity = new BillItemDetailEntity();
                    billItemDetailEntity.initWithJson(jsonObject2);
                    billItemDetailData.add(billItemDetailEntity);
                }
            }
        }
    }
}
