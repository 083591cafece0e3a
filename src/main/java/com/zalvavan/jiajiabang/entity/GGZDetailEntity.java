/*
 * Holds money, on_line_time and create_time as strings on top of HttpHandlerMessageBaseEntity. The
 * accessors follow the fields' underscore spelling and pass values through unchanged.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class GGZDetailEntity extends HttpHandlerMessageBaseEntity {
    /**
     * money is text and must be parsed before arithmetic. The time fields are likewise not
     * converted to dates here.
     */
    private String money;
    private String on_line_time;
    private String create_time;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getOn_line_time() {
        return on_line_time;
    }

    public void setOn_line_time(String on_line_time) {
        this.on_line_time = on_line_time;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
