/*
 * Parses one comment from JSON: its id, text and time, plus two optional users, one under "user"
 * and one under "com_user", each built as a SimpleUserEntity.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class CommentEntity extends BaseEntity {

    private static final long serialVersionUID = -1107216861909295178L;

    public int id;

    public SimpleUserEntity user;

    public SimpleUserEntity commentUser;

    public String content;

    public long dateline;

    @Override
    public void initWithJson(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        content = jsonObject.optString("content");
        dateline = jsonObject.optLong("dateline");
        JSONObject jsonObject2 = jsonObject.optJSONObject("user");
        if (jsonObject2 != null) {
            user = new SimpleUserEntity();
            user.initWithJson(jsonObject2);
        }
        // The same variable is reused for the second lookup; either user stays null when its key
        // is missing or is not an object.
        jsonObject2 = jsonObject.optJSONObject("com_user");
        if (jsonObject2 != null) {
            commentUser = new SimpleUserEntity();
            commentUser.initWithJson(jsonObject2);
        }
    }
}
