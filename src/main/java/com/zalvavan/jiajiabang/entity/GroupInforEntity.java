/*
 * Read-only group record with nine string fields and getters only. The same type serves both kinds
 * of row the class note describes. Callers must rely on a row's position, not its type, to tell
 * the group apart from its owners.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 群信息: 第一行是群, 其后各行是群主
 */
public class GroupInforEntity extends HttpHandlerMessageBaseEntity {
    private String naturalName;
    private String roomID;
    /**
     * count and memberNumber are separate strings, and nothing here ties one to the other.
     */
    private String count;
    private String description;
    private String group_image_url;
    private String memberNumber;
    /**
     * Kept as text in whatever form the data supplies it; no parsing happens here.
     */
    private String creationDate;
    private String applyNumer;
    private String name;

    public String getNaturalName() {
        return naturalName;
    }

    public String getRoomID() {
        return roomID;
    }

    public String getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getGroup_image_url() {
        return group_image_url;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getApplyNumer() {
        return applyNumer;
    }

    public String getName() {
        return name;
    }
}
