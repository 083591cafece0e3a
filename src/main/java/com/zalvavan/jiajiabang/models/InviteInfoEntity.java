/*
 * Reads the "content" string from JSON into one field; an absent key gives a non-null default.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class InviteInfoEntity extends BaseEntity {

	private static final long	serialVersionUID	= -4499058811320212522L;

	public String				content;

	@Override
	public void initWithJson(JSONObject json) {

		content = json.optString("content");

	}
}
