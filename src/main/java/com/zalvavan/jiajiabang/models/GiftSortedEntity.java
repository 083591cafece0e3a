/*
 * Reads a gift category's image URL, sort id and name from JSON; optString gives a non-null
 * default for absent keys.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class GiftSortedEntity extends BaseEntity {

	private static final long	serialVersionUID	= -4144120704784311263L;

	public String				imgUrl;

	public String				sortId;

	public String				name;

	@Override
	public void initWithJson(JSONObject json) {
		imgUrl = json.optString("imgUrl");
		sortId = json.optString("sortId");
		name = json.optString("name");
	}

}
