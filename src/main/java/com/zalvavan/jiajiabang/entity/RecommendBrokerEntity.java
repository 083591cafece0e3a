/*
 * Read-only application record with three strings and getters only. status is text, and this class
 * defines no set of allowed values for it.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 用户的经纪人申请: 姓名、身份证号、状态
 */
public class RecommendBrokerEntity extends HttpHandlerMessageBaseEntity {
    private String brokerName;
    private String cardId;
    private String status;

    public String getBrokerName() {
        return brokerName;
    }

    public String getCardId() {
        return cardId;
    }

    public String getStatus() {
        return status;
    }
}
