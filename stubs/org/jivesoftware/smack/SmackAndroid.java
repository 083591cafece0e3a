/*
 * Stand-in for aSmack's SmackAndroid. Where aSmack sets Smack up for Android, this installs, once,
 * the three fixes smack 3.2.1 needs against ejabberd: PlainNoAuthzidMechanism (SASL PLAIN without
 * authzid), OfflineIqTypeFix (offline-message deletion as IQ set) and MucStatus201Provider (MUC
 * create() sees status 201); and it names aSmack's debugger (debugger/AndroidDebugger, logging to
 * android.util.Log) for connections with debugging on. AndroidConnectionConfiguration installs them too, because
 * XHelperService can connect before any screen has called init.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid instance;
    private static boolean fixesInstalled;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        installFixes();
        if (instance == null) {
            instance = new SmackAndroid();
        }
        return instance;
    }

    // Nothing to release: the stand-in registers no receiver.
    public void onDestroy() {
    }

    static synchronized void installFixes() {
        if (fixesInstalled) {
            return;
        }
        SASLAuthentication.registerSASLMechanism("PLAIN", PlainNoAuthzidMechanism.class);
        OfflineIqTypeFix.install();
        MucStatus201Provider.install();
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.AndroidDebugger");
        fixesInstalled = true;
    }
}
