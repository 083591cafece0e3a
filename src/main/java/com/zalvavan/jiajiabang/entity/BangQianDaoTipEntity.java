/*
 * Holds priceTotal, flag and signMoney as plain strings on top of HttpHandlerMessageBaseEntity,
 * each with a getter and setter that pass values through unchanged.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class BangQianDaoTipEntity extends HttpHandlerMessageBaseEntity {


    /**
     * Amounts are text, so parse them before adding or comparing, and expect null when a value was
     * never set.
     */
    private String priceTotal;
    /**
     * flag is a string, so callers compare it as text.
     */
    private String flag;
    private String signMoney;

    public String getPriceTotal() {
        return priceTotal;
    }

    public void setPriceTotal(String priceTotal) {
        this.priceTotal = priceTotal;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getSignMoney() {
        return signMoney;
    }

    public void setSignMoney(String signMoney) {
        this.signMoney = signMoney;
    }
}
