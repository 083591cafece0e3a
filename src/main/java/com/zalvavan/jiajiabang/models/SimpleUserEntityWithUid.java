/*
 * Reads a user record plus username from JSON in initWithJson. Unlike SimpleUserEntity it uses the
 * camelCase key markName, and missing keys give empty strings or a uid of 0.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class SimpleUserEntityWithUid extends BaseEntity {
	private static final long serialVersionUID = 208450271122965472L;
	
	public String nickname;
	public String markName;
	public String face;
	public String username;
	public int uid;

	@Override
	public void initWithJson(JSONObject content) {
		this.nickname = content.optString("nickname");
		this.markName = content.optString("markName");
		this.face = content.optString("face");
		this.uid = content.optInt("uid");
		this.username = content.optString("username");
	}

}
