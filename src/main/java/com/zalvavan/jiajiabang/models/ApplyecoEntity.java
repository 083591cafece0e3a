/*
 * Plain holder for an application's fields, all strings, with a getter and setter for each; it has
 * no initWithJson, so it is filled only through its setters or its public fields.
 */
package com.zalvavan.jiajiabang.models;

/**
 * The fields are public as well as wrapped by accessors, so a write through either path is seen by
 * the other.
 */
public class ApplyecoEntity {
    public String applyname;
    public String applyphone;
    public String applycard;
    public String applycardname;
    /**
     * Every value here, applynum included, is a string; nothing in this class checks or converts
     * its format.
     */
    public String applynum;
    public String imgurlz;
    public String imgurlf;
    public String status;
    
    public String getApplyname() {
        return applyname;
    }
    public void setApplyname(String applyname) {
        this.applyname = applyname;
    }
    public String getApplyphone() {
        return applyphone;
    }
    public void setApplyphone(String applyphone) {
        this.applyphone = applyphone;
    }
    public String getApplycard() {
        return applycard;
    }
    public void setApplycard(String applycard) {
        this.applycard = applycard;
    }
    public String getApplycardname() {
        return applycardname;
    }
    public void setApplycardname(String applycardname) {
        this.applycardname = applycardname;
    }
    public String getApplynum() {
        return applynum;
    }
    public void setApplynum(String applynum) {
        this.applynum = applynum;
    }
    public String getImgurlz() {
        return imgurlz;
    }
    public void setImgurlz(String imgurlz) {
        this.imgurlz = imgurlz;
    }
    public String getImgurlf() {
        return imgurlf;
    }
    public void setImgurlf(String imgurlf) {
        this.imgurlf = imgurlf;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    
}
