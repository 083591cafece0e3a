/*
 * Parses one album's details from JSON, including its members, which it builds by passing each
 * object of the "user" array to a new SimpleUserEntityWithUid's initWithJson.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsInfoEntity extends BaseEntity {

    private static final long serialVersionUID = 1479809933745246116L;

    public int gid;

    public int creatorUid;

    public String name;

    public String cover;

    public long dateline;

    /**
     * Created empty with the object and only ever appended to, so a second initWithJson call adds
     * the users again after the first set.
     */
    public ArrayList<SimpleUserEntityWithUid> userList = new ArrayList<SimpleUserEntityWithUid>();

    @Override
    public void initWithJson(JSONObject jsonObj) {
        gid = jsonObj.optInt("gid");
        name = jsonObj.optString("name");
        cover = jsonObj.optString("cover");
        dateline = jsonObj.optLong("dateline");
        JSONObject creatorJSONObject = jsonObj.optJSONObject("creator");
        if (creatorJSONObject != null) {
            creatorUid = creatorJSONObject.optInt("uid");
        }
        JSONArray jsonArray = jsonObj.optJSONArray("user");
        // A missing "user" array leaves the list empty, and elements that are not JSON objects are
        // skipped, so the list can be shorter than the array.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject userJSONObject = jsonArray.optJSONObject(i);
                if (userJSONObject != null) {
                    SimpleUserEntityWithUid simpleUserEntityWithUid = new SimpleUserEntityWithUid();
                    simpleUserEntityWithUid.initWithJson(userJSONObject);
                    userList.add(simpleUserEntityWithUid);
                }
            }
        }
    }
}
