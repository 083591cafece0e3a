/*
 * Holds myProfit, parentProfit and regUrl as strings on top of HttpHandlerMessageBaseEntity, with
 * getters and setters that pass values through unchanged.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class YyzRuleEntity extends HttpHandlerMessageBaseEntity {
    /**
     * The profit fields are text and need parsing before arithmetic. regUrl is stored as given and
     * is not checked as a URL.
     */
    private String myProfit;
    private String parentProfit;
    private String regUrl;

    public String getMyProfit() {
        return myProfit;
    }

    public void setMyProfit(String myProfit) {
        this.myProfit = myProfit;
    }

    public String getParentProfit() {
        return parentProfit;
    }

    public void setParentProfit(String parentProfit) {
        this.parentProfit = parentProfit;
    }

    public String getRegUrl() {
        return regUrl;
    }

    public void setRegUrl(String regUrl) {
        this.regUrl = regUrl;
    }
}
