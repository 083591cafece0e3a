/*
 * Parses one album summary from a JSON object into public fields through the initWithJson contract
 * of BaseEntity.
 */
package com.zalvavan.jiajiabang.models;

import org.json.JSONObject;

public class AlbumsEntity extends BaseEntity {

    private static final long serialVersionUID = 259540169926934913L;

    public int gid;

    public int creatorUid;

    public String name;

    public String cover;

    public long dateline;

    public int countMems;

    public int countDyns;

    public int countMes;

    /**
     * Never read from JSON, so it stays false until the caller sets it.
     */
    public boolean bSelected;

    @Override
    public void initWithJson(JSONObject jsonObj) {
        gid = jsonObj.optInt("gid");
        name = jsonObj.optString("name");
        dateline = jsonObj.optLong("dateline");
        cover = jsonObj.optString("cover");
        countMems = jsonObj.optInt("countMems");
        countDyns = jsonObj.optInt("countDyns");
        countMes = jsonObj.optInt("countMes");
        // The creator's uid is nested under "creator"; when that object is absent, creatorUid
        // keeps its previous value, which is 0 on a new instance.
        JSONObject creatorJSONObject = jsonObj.optJSONObject("creator");
        if (creatorJSONObject != null) {
            creatorUid = creatorJSONObject.optInt("uid");
        }
    }
}
