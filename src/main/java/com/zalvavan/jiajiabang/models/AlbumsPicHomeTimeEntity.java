/*
 * Parses one timeline record of an album from JSON: its counts, text and time, the pictures from
 * "pic" built as PicEntity objects, and the posting user from "user" built as a SimpleUserEntity.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsPicHomeTimeEntity extends BaseEntity {

    private static final long serialVersionUID = 2227853812432631367L;

    public int commentNum;

    public int likeNum;

    public int record_id;

    public String content;

    public long dateline;

    /**
     * Stays null unless "pic" has at least one element, so callers must test for null, not only
     * for an empty list.
     */
    public ArrayList<PicEntity> picData;

    public SimpleUserEntity simpleUser;

    @Override
    public void initWithJson(JSONObject jsonObject) {
        commentNum = jsonObject.optInt("commentNum");
        likeNum = jsonObject.optInt("likeNum");
        record_id = jsonObject.optInt("record_id");
        content = jsonObject.optString("content");
        dateline = jsonObject.optLong("dateline");
        JSONArray picJsonArray = jsonObject.optJSONArray("pic");
        if (picJsonArray != null) {
            int size = picJsonArray.length();
            // For example, "pic": [] leaves picData null, while "pic": [{...}, 5] gives a list of
            // one entry because the non-object element is skipped.
            if (size != 0) {
                picData = new ArrayList<PicEntity>();
                for (int index = 0; index < size; index++) {
                    JSONObject jsonObject2 = picJsonArray.optJSONObject(index);
                    if (jsonObject2 != null) {
                        PicEntity picEntity = new PicEntity();
                        picEntity.initWithJson(jsonObject2);
                        picData.add(picEntity);
                    }
                }
            }
        }
        // simpleUser stays null when "user" is missing or is not an object.
        JSONObject userJSONObject = jsonObject.optJSONObject("user");
        if (userJSONObject != null) {
            simpleUser = new SimpleUserEntity();
            simpleUser.initWithJson(userJSONObject);
        }
    }
}
