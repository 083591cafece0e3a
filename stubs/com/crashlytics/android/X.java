/*
 * Stand-in for the Crashlytics SDK 1.x class X: the texts of the "send crash report?" prompt.
 */
package com.crashlytics.android;

class X {

    String a() {
        return "Send crash report?";
    }

    String b() {
        return "The app stopped unexpectedly. Send a report about it?";
    }

    String c() {
        return "Send";
    }

    String d() {
        return "Always send";
    }

    String e() {
        return "Don't send";
    }
}
