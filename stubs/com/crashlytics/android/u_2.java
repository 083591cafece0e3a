/*
 * Stand-in for the Crashlytics SDK 1.x class u (decompiled as u_2): holds the user's answer to the
 * crash report prompt.
 */
package com.crashlytics.android;

class u_2 {

    boolean send;

    void a(boolean send) {
        this.send = send;
    }
}
