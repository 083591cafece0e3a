/*
 * Fix for smack 3.2.1 (standing in for aSmack's behaviour), from /work/shared/xmpp-recipe: SASL
 * PLAIN that sends an EMPTY authzid. Installed by SmackAndroid.
 */
package org.jivesoftware.smack;

import java.io.IOException;

import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL PLAIN for Smack 3.2.1 that sends an EMPTY authzid: "\0" + username + "\0" + password.
 * Stock Smack 3.2.1 PLAIN (javax.security.sasl) sends authzid = authcid = username; ejabberd 23.01
 * rejects that when username carries an "@domain" suffix, but strips the suffix when authzid is empty.
 * Install once, before login:
 *   SASLAuthentication.registerSASLMechanism("PLAIN", PlainNoAuthzidMechanism.class);
 */
public class PlainNoAuthzidMechanism extends SASLMechanism {
    public PlainNoAuthzidMechanism(SASLAuthentication sa) { super(sa); }

    @Override protected String getName() { return "PLAIN"; }

    @Override
    public void authenticate(String username, String host, String password) throws IOException, XMPPException {
        this.authenticationId = username;
        this.password = password;
        this.hostname = host;
        byte[] raw = ("\0" + username + "\0" + password).getBytes("UTF-8");
        getSASLAuthentication().send(new AuthMechanism(getName(), StringUtils.encodeBase64(raw, false)));
    }
}
