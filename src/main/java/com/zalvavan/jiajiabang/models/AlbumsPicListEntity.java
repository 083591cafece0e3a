/*
 * Parses one page of an album's pictures into two optional views: homeTimeList from "recordInfo",
 * one AlbumsPicHomeTimeEntity per record, and photoWallList from "picList", one
 * AlbumsPicPhotoWallEntity per image. The two arrays are read independently, so either list can be
 * present without the other.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsPicListEntity extends BaseEntity {

    private static final long serialVersionUID = -5431985589764792135L;

    /** 照片总数 */
    public int total;

    /**
     * Null unless "recordInfo" holds at least one element; if it has elements but none of them are
     * objects, this is an empty list instead of null.
     */
    public ArrayList<AlbumsPicHomeTimeEntity> homeTimeList;

    /**
     * Follows the same null and empty rules as homeTimeList, applied to "picList".
     */
    public ArrayList<AlbumsPicPhotoWallEntity> photoWallList;

    @Override
    public void initWithJson(JSONObject jsonObject) {
        // Copied as sent instead of being derived from either list, so it need not match their
        // sizes.
        total = jsonObject.optInt("total");
        JSONArray homeTimeJSONArray = jsonObject.optJSONArray("recordInfo");
        if (homeTimeJSONArray != null) {
            int size = homeTimeJSONArray.length();
            if (size != 0) {
                homeTimeList = new ArrayList<AlbumsPicHomeTimeEntity>();
                for (int index = 0; index < size; index++) {
                    JSONObject homeTimeJSONObject = homeTimeJSONArray.optJSONObject(index);
                    if (homeTimeJSONObject != null) {
                        AlbumsPicHomeTimeEntity homeTimEntity = new AlbumsPicHomeTimeEntity();
                        homeTimEntity.initWithJson(homeTimeJSONObject);
                        homeTimeList.add(homeTimEntity);
                    }
                }
            }
        }
        JSONArray phtoWallJSONArray = jsonObject.optJSONArray("picList");
        if (phtoWallJSONArray != null) {
            int size = phtoWallJSONArray.length();
            if (size != 0) {
                photoWallList = new ArrayList<AlbumsPicPhotoWallEntity>();
                for (int index = 0; index < size; index++) {
                    JSONObject phtoWallJSONObject = phtoWallJSONArray.optJSONObject(index);
                    if (phtoWallJSONObject != null) {
                        AlbumsPicPhotoWallEntity photoWallEntity = new AlbumsPicPhotoWallEntity();
                        photoWallEntity.initWithJson(phtoWallJSONObject);
                        photoWallList.add(photoWallEntity);
                    }
                }
            }
        }
    }
}
