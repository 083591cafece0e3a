/*
 * Turns the "o" array into a list of string maps, one per object element, keyed face,
 * ismyfamilymember, nickname and userId.
 */
package com.zalvavan.jiajiabang.models;

import com.zalvavan.jiajiabang.utils.SLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendsEntity extends BaseEntity {

	private static final long	serialVersionUID	= -6863718631657843252L;


	public ArrayList<HashMap<String, String>>	fmList				= new ArrayList<HashMap<String, String>>();



	@Override
	public void initWithJson(JSONObject json) {

		JSONArray jsonArray = json.optJSONArray("o");
		SLog.i("jsonArray=======", String.valueOf(jsonArray));
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject user = jsonArray.optJSONObject(i);
				if (user != null) {
					HashMap<String, String> userItem = new HashMap<String, String>();
					// getString and getInt throw on a missing or wrongly typed key; the catch ends
					// the puts at that key, so the map keeps only the entries before it, yet it is
					// still added to fmList.
					try {						
						userItem.put("face", user.getString("face"));
						// The int is stored as its decimal text, e.g. 1 becomes "1".
						userItem.put("ismyfamilymember", user.getInt("ismyfamilymember")+"");
						userItem.put("nickname", user.getString("nickname"));
						userItem.put("userId", user.getString("userId"));						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					fmList.add(userItem);
				}
			}
		}

	}

}
