/*
 * Describes one group-room row as six text fields behind getters, with the member count kept as a
 * String rather than a number.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 群列表的一行; name 也被直接读取, 故为 public
 */
public class RoomListEntity extends HttpHandlerMessageBaseEntity {
    private String count;
    private String description;
    private String groupLogo;
    /**
     * Because name is public, it can be read or overwritten directly, bypassing getName, which
     * returns the same field.
     */
    public String name;
    private String naturalName;
    private String roomID;

    public String getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupLogo() {
        return groupLogo;
    }

    public String getName() {
        return name;
    }

    public String getNaturalName() {
        return naturalName;
    }

    public String getRoomID() {
        return roomID;
    }
}
