/*
 * Holds a result string and three friend counts as strings on top of HttpHandlerMessageBaseEntity,
 * with pass-through getters and setters.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class MyFriendNumEntity extends HttpHandlerMessageBaseEntity {

    /**
     * result is a String and stays null until setResult is called.
     */
    private String result;

    /**
     * The three counts are independent strings, and nothing here sums them or checks them against
     * each other. Each needs parsing before arithmetic.
     */
    private String oneFriendNumber;

    private String twoFriendNumber;

    private String threeFriendNumber;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getOneFriendNumber() {
        return oneFriendNumber;
    }

    public void setOneFriendNumber(String oneFriendNumber) {
        this.oneFriendNumber = oneFriendNumber;
    }

    public String getTwoFriendNumber() {
        return twoFriendNumber;
    }

    public void setTwoFriendNumber(String twoFriendNumber) {
        this.twoFriendNumber = twoFriendNumber;
    }

    public String getThreeFriendNumber() {
        return threeFriendNumber;
    }

    public void setThreeFriendNumber(String threeFriendNumber) {
        this.threeFriendNumber = threeFriendNumber;
    }
}
