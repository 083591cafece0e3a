/*
 * Reads a lightweight user record from JSON in initWithJson, using the underscore key mark_name;
 * missing keys leave empty strings, and a missing or non-numeric uid gives 0.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class SimpleUserEntity extends BaseEntity {
	private static final long serialVersionUID = 1445212840706687335L;
	
	public String nickname;
	public String mark_name;
	public String face;
	public int uid;

	@Override
	public void initWithJson(JSONObject content) {
		this.nickname = content.optString("nickname");
		this.mark_name = content.optString("mark_name");
		this.face = content.optString("face");
		this.uid = content.optInt("uid");
	}

}
