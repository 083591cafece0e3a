/*
 * Stand-in for aSmack's AndroidConnectionConfiguration: a ConnectionConfiguration for the given
 * host and port. A null service name means the host, as smack's own (host, port) constructor does.
 * It also installs SmackAndroid's smack 3.2.1 fixes, so they are in place before the connection
 * that XHelper builds from it connects.
 */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName != null ? serviceName : host);
        SmackAndroid.installFixes();
    }
}
