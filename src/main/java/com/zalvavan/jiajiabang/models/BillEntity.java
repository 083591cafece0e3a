/*
 * Parses a wallet bill page: the pay and income totals as strings, plus one BillItemEntity for
 * each object in "dayList", and each of those parses its own detail rows in turn.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 钱包账单列表实体
 */
public class BillEntity extends BaseEntity {

    private static final long serialVersionUID = 7893541695006293696L;

    /** 第一级表头支出 */
    public String countPay;

    /** 第一级表头收入 */
    public String countGet;

    /** 第二级帐单列表 */
    public ArrayList<BillItemEntity> billData = new ArrayList<BillItemEntity>();

    @Override
    public void initWithJson(JSONObject jsonObject) {
        // Totals are kept as the strings sent, so no number formatting or rounding happens here; a
        // missing key gives an empty string.
        countPay = jsonObject.optString("countPay");
        countGet = jsonObject.optString("countGet");
        JSONArray jsonArray = jsonObject.optJSONArray("dayList");
        // A missing "dayList" leaves billData empty; because the list is only appended to, a
        // second initWithJson call adds duplicates.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                if (jsonObject2 != null) {
                    BillItemEntity billItemEntity = new BillItemEntity();
                    billItemEntity.initWithJson(jsonObject2);
                    billData.add(billItemEntity);
                }
            }
        }
    }
}
