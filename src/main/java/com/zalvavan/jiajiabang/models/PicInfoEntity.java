/*
 * Parses one post: its id, text, time, like and comment counts, and the poster. It also builds two
 * optional lists, pictures as PicEntity and liking users as SimpleUserEntity, each holding one
 * entry per object element of its array.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条说说下面图片相关的信息
 *
 */
public class PicInfoEntity extends BaseEntity {

	private static final long				serialVersionUID	= 5809945066200732831L;

	public int								record_id;											//说说编号

	public String								content;												//说说内容

	/**
	 * Kept as the raw string, not a boolean.
	 */
	public String                               is_like ;											// 是否喜欢

	public int                               likeNum;												//本条说说的喜欢人数

	public long                              dateline ;											//时间

	public SimpleUserEntity					user;													//用户信息

	public int                              commentNum;											//评论数量

	/**
	 * Stays null, not empty, when "pic" is absent or has no elements, so check for null before
	 * iterating.
	 */
	public ArrayList<PicEntity>				picList;												// 说说图片列表

	/**
	 * Follows the same null rule, read from "recordLike".
	 */
	public ArrayList<SimpleUserEntity>      likeUserList;											// 喜欢用户名单

	@Override
	public void initWithJson(JSONObject json) {

		record_id = json.optInt("record_id");

		content = json.optString("content");

		dateline = json.optLong("dateline") ;

		commentNum = json.optInt("commentNum");

		is_like = json.optString("is_like") ;

		likeNum = json.optInt("likeNum") ;

		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			user = new SimpleUserEntity();
			user.initWithJson(userJson);
		}

		JSONArray picJson = json.optJSONArray("pic");
		if (picJson != null) {
			int length = picJson.length();
			// The list is created only for a non-empty array; non-object elements are skipped, so
			// for length 3 with one bad element picList holds 2.
			if (length > 0) {
				picList = new ArrayList<PicEntity>();
				for (int i = 0; i < length; i++) {
					JSONObject gb = picJson.optJSONObject(i);
					if (gb != null) {
						PicEntity pe = new PicEntity();
						pe.initWithJson(gb);
						picList.add(pe);
					}
				}
			}
		}

		JSONArray likeUser = json.optJSONArray("recordLike");
		if (likeUser != null) {
			int length = likeUser.length();
			if (length > 0) {
				likeUserList = new ArrayList<SimpleUserEntity>();
				for (int i = 0; i < length; i++) {
					JSONObject gb = likeUser.optJSONObject(i);
					if (gb != null) {
						SimpleUserEntity pe = new SimpleUserEntity();
						pe.initWithJson(gb);
						likeUserList.add(pe);
					}
				}
			}
		}

	}

}
