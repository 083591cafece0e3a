/*
 * Read-only red packet record with six string fields and getters only.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 我发出/收到的红包; entryTime 为 {"time":毫秒}
 */
public class MyRedPacketInfoEntity extends HttpHandlerMessageBaseEntity {
    private String entryTime;
    private String nickName;
    /**
     * prize and totalPrize are separate text amounts. Parse both before comparing them, since
     * nothing here relates one to the other.
     */
    private String prize;
    private String totalPrize;
    private String redPacketId;
    private String userId;

    public String getEntryTime() {
        return entryTime;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPrize() {
        return prize;
    }

    public String getTotalPrize() {
        return totalPrize;
    }

    public String getRedPacketId() {
        return redPacketId;
    }

    public String getUserId() {
        return userId;
    }
}
