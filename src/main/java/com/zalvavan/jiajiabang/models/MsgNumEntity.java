/*
 * Reads an unread count and, from an optional nested "user" object, a friend's id and face;
 * without that object uid stays 0 and face stays null.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

/**
 * 消息数量
 *
 */
public class MsgNumEntity extends BaseEntity {

	private static final long	serialVersionUID	= 5441625084215694181L;

	public String				face;												//好友头像

	public int                  uid ;											//好友ID

	public int					num;												//未查看消息数量

	@Override
	public void initWithJson(JSONObject json) {

		num = json.optInt("num");
		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			uid = userJson.optInt("uid");
			face = userJson.optString("face");
		}

	}
}
