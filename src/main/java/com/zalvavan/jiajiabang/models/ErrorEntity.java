/*
 * Reads an error code and message from JSON, and hasError reports whether that code counts as a
 * failure.
 */
package com.zalvavan.jiajiabang.models;

import android.text.TextUtils;

import org.json.JSONObject;

public class ErrorEntity extends BaseEntity {

    private static final long serialVersionUID = 5478269796773170329L;

    public String errCode;

    public String errMsg;

    public ErrorEntity() {
    }

    /**
     * This constructor parses at once; the no-argument one leaves both fields null until
     * initWithJson runs.
     */
    public ErrorEntity(JSONObject jsonObject) {
        initWithJson(jsonObject);
    }

    /**
     * True only for a non-empty code other than "200": a missing errCode gives "" and returns
     * false, "200" returns false, and "500" returns true.
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(errCode) && !errCode.equals("200");
    }

    @Override
    public void initWithJson(JSONObject jsonObject) {
        errCode = jsonObject.optString("errCode");
        errMsg = jsonObject.optString("errMsg");
    }

    @Override
    public String toString() {
        return "error code:" + errCode + ",error:" + errMsg;
    }
}
