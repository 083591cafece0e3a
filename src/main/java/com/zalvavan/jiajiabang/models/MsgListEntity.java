/*
 * Parses a message total and builds one MsgEntity per object element of the "mesList" array into
 * msgList.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息列表信息
 *
 */
public class MsgListEntity extends BaseEntity {

	private static final long	serialVersionUID	= -7400736572317730521L;

	public int					total;														//总数       		

	public ArrayList<MsgEntity>	msgList				= new ArrayList<MsgEntity>();				//信息列表

	@Override
	public void initWithJson(JSONObject json) {

		total = json.optInt("total");

		// The key is "mesList", not "msgList"; a missing array leaves msgList empty, and
		// non-object elements are skipped, so the list size may not match total.
		JSONArray mesJson = json.optJSONArray("mesList");
		if (mesJson != null) {
			for (int i = 0; i < mesJson.length(); i++) {
				JSONObject picJson = mesJson.optJSONObject(i);
				if (picJson != null) {
					MsgEntity pe = new MsgEntity();
					pe.initWithJson(picJson);
					msgList.add(pe);
				}
			}
		}

	}

}
