/*
 * Parses a JSON object into a gift count and a list, building one GiftEntity per object element of
 * the "giftList" array and appending it to giftList.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftListEntity extends BaseEntity {

	private static final long	serialVersionUID	= 409008244242428068L;

	public int					total;

	public ArrayList<GiftEntity>	giftList			= new ArrayList<GiftEntity>();

	@Override
	public void initWithJson(JSONObject json) {

		total = json.optInt("total");

		// A missing "giftList" array leaves the list empty, and non-object elements are skipped,
		// so giftList.size() can differ from total.
		JSONArray jsonArray = json.optJSONArray("giftList");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject gift = jsonArray.optJSONObject(i);
				if (gift != null) {
					GiftEntity giftEntity = new GiftEntity();
					giftEntity.initWithJson(gift);
					giftList.add(giftEntity);
				}
			}
		}

	}

}
