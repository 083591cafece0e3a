/*
 * Read-only row with five string fields and getters only: group id, image URL, two name fields,
 * and a red packet count stored as text.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 关联群的一行
 */
public class RelationGroupEntity extends HttpHandlerMessageBaseEntity {
    private String groupId;
    private String groupImageUrl;
    private String groupName;
    private String name;
    /**
     * The count is kept as a string; parse it before arithmetic.
     */
    private String redPacketNumber;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupImageUrl() {
        return groupImageUrl;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getName() {
        return name;
    }

    public String getRedPacketNumber() {
        return redPacketNumber;
    }
}
