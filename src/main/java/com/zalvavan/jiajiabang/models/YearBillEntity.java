/*
 * Parses the yearly totals as strings and turns each object in monthList into a BillItemEntity
 * appended to billData.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全年账户流水实体类
 */
public class YearBillEntity extends BaseEntity{

	private static final long serialVersionUID = -2061521927904235547L;
	
	public String countPay;
	public String countGet;
	
	public ArrayList<BillItemEntity> billData = new ArrayList<BillItemEntity>();

	@Override
	public void initWithJson(JSONObject content) {
		countPay = content.optString("countPay");
		countGet = content.optString("countGet");
		
		JSONArray array = content.optJSONArray("monthList");
		if(array != null) {
			int size = array.length();
			JSONObject record;
			BillItemEntity tempEntity;
			for(int i = 0; i < size; i++) {
				record = array.optJSONObject(i);
				// Non-object entries are skipped, and a missing monthList leaves billData as it
				// was, empty on a new object; repeated calls append.
				if(record != null) {
					tempEntity = new BillItemEntity();
					tempEntity.initWithJson(record);
					billData.add(tempEntity);
				}
			}
		}
	}

}
