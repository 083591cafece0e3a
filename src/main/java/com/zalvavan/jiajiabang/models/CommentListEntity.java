package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 照片评论列表的一页: 从 commentList 数组解析出的评论
 */
public class CommentListEntity extends BaseEntity {

	private static final long	serialVersionUID	= -2906183373467164617L;

	public ArrayList<CommentEntity>	commentList			= new ArrayList<CommentEntity>();

	@Override
	public void initWithJson(JSONObject json) {

		JSONArray jsonArray = json.optJSONArray("commentList");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject comment = jsonArray.optJSONObject(i);
				if (comment != null) {
					CommentEntity commentEntity = new CommentEntity();
					commentEntity.initWithJson(comment);
					commentList.add(commentEntity);
				}
			}
		}

	}

}
