/*
 * Parses a page of albums: the "total" count plus one AlbumsEntity for each object in the "album"
 * array.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsListEntity extends BaseEntity {

    private static final long serialVersionUID = 5880649431286479570L;

    /**
     * Read as sent rather than counted from the array, so it can differ from albumsList.size().
     */
    public int total;

    public ArrayList<AlbumsEntity> albumsList = new ArrayList<AlbumsEntity>();

    @Override
    public void initWithJson(JSONObject jsonObj) {
        total = jsonObj.optInt("total");
        JSONArray albumsJsonArray = jsonObj.optJSONArray("album");
        if (albumsJsonArray != null) {
            for (int index = 0; index < albumsJsonArray.length(); index++) {
                JSONObject albumsJsonObject = albumsJsonArray.optJSONObject(index);
                // Non-object elements are dropped, and a missing "album" array leaves albumsList
                // empty rather than null.
                if (albumsJsonObject != null) {
                    AlbumsEntity albumsEntity = new AlbumsEntity();
                    albumsEntity.initWithJson(albumsJsonObject);
                    albumsList.add(albumsEntity);
                }
            }
        }
    }
}
