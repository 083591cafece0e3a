/*
 * Parses one photo-wall image from a flat JSON object; a missing number becomes 0 and a missing
 * string becomes empty, following org.json's opt methods.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class AlbumsPicPhotoWallEntity extends BaseEntity {

    private static final long serialVersionUID = -6743766660855382039L;

    public String imgUrl;

    public int pic_id;

    public int record_id;

    /**
     * Width and height are copied as sent, with no check that they are positive.
     */
    public int width;

    public int height;

    public long dateline;

    public String nickname;

    @Override
    public void initWithJson(JSONObject jsonObject) {
        pic_id = jsonObject.optInt("pic_id");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
        dateline = jsonObject.optLong("dateline");
        record_id = jsonObject.optInt("record_id");
        nickname = jsonObject.optString("nickname");
        imgUrl = jsonObject.optString("imgUrl");
    }
}
