/*
 * Holds market_name, money, total_time and face as strings on top of HttpHandlerMessageBaseEntity.
 * The getters and setters keep the underscore spelling and pass values through unchanged,
 * returning null until set.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class GGZUserInfoEntity extends HttpHandlerMessageBaseEntity {
    private String market_name;
    /**
     * money and total_time are text, so parse them before adding or comparing.
     */
    private String money;
    private String total_time;
    private String face;

    public String getMarket_name() {
        return market_name;
    }

    public void setMarket_name(String market_name) {
        this.market_name = market_name;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTotal_time() {
        return total_time;
    }

    public void setTotal_time(String total_time) {
        this.total_time = total_time;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }
}
