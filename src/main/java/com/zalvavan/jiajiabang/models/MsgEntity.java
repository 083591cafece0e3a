/*
 * Parses one notification: scalar fields from the top level, a nested "user" object into a
 * SimpleUserEntity, and the reply text and id from a nested "comment" object.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

/**
 * 消息
 *
 */
public class MsgEntity extends BaseEntity {

	private static final long	serialVersionUID	= -5628624285213717L;

	public int					id;															//通知编号

	public int					type;														//类型编号

	public long					dateline;													//时间

	public int					recordId;													//说说编号

	public String				imgUrl;													//说说缩略图

	public SimpleUserEntity		user;														//用户信息

	public String				content ;													//评论内容

	public int                  commentID ;												//回复编号

	@Override
	public void initWithJson(JSONObject json) {
		id = json.optInt("id");
		type = json.optInt("type");
		imgUrl = json.optString("imgUrl");
		dateline = json.optLong("dateline");
		recordId = json.optInt("recordId");

		// user stays null when "user" is absent, so callers must check it before use.
		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			user = new SimpleUserEntity();
			user.initWithJson(userJson);
		}
		// Without a "comment" object, content stays null and commentID stays 0; note that
		// commentID comes from the comment's "id", not the top-level one.
		JSONObject commentJson = json.optJSONObject("comment") ;
		if(commentJson != null )
		{
		    content = commentJson.optString("content") ;
		    commentID = commentJson.optInt("id") ;
		}
	}
}
