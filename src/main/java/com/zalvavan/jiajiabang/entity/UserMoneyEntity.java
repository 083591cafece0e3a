/*
 * Wraps a single balance value, sumPrise, kept as a String so a display can show it verbatim.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 用户的余额
 */
public class UserMoneyEntity extends HttpHandlerMessageBaseEntity {
    private String sumPrise;

    public String getSumPrise() {
        return sumPrise;
    }
}
