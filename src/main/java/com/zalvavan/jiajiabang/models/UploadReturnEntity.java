/*
 * Parses an upload reply into a list of picture ids and an AlbumsPicHomeTimeEntity built from the
 * same JSON object.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadReturnEntity extends BaseEntity {
	private static final long serialVersionUID = -3443118356202179499L;
	
	/**
	 * 从 picIds 和 pic 中收集的所有非零图片id
	 */
	public ArrayList<Integer> picIds = new ArrayList<Integer>();
	public AlbumsPicHomeTimeEntity albumsPicHomeTimeEntity;

	@Override
	public void initWithJson(JSONObject content) {
		JSONArray ids = content.optJSONArray("picIds");
		int id;
		// Ids from picIds come first, then pic_id values from pic, skipping the 0 that missing or
		// non-numeric entries give. For example, picIds [5,0] with pic [{pic_id:7},{}] gives
		// [5,7]. Duplicates are kept, and repeated calls append.
		if(ids != null) {
			for(int realIndex = 0; realIndex < ids.length(); realIndex++) {
				id = ids.optInt(realIndex);
				if(id != 0) {
					picIds.add(id);
				}
			}
		}
		
		JSONArray pic = content.optJSONArray("pic");
		if(pic != null) {
			int picSize = pic.length();
			if(picSize != 0) {
				JSONObject picItem;
				for(int i = 0; i < picSize; i++) {
					picItem = pic.optJSONObject(i);
					if(picItem != null) {
						id = picItem.optInt("pic_id");
						if(id != 0) {
							picIds.add(id);
						}
					}
				}
			}
		}
		
		albumsPicHomeTimeEntity = new AlbumsPicHomeTimeEntity();
		albumsPicHomeTimeEntity.initWithJson(content);
	}

}
