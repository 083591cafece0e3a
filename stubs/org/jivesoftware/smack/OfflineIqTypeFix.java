/*
 * Fix for smack 3.2.1 (standing in for aSmack's behaviour), from /work/shared/xmpp-recipe:
 * offline-message deletion goes out as IQ set. Installed by SmackAndroid.
 */
package org.jivesoftware.smack;

import java.util.Iterator;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;

/**
 * Smack 3.2.1 OfflineMessageManager.deleteMessages() / deleteMessages(nodes) send
 * &lt;purge/&gt; / &lt;item action='remove'/&gt; in an IQ of type "get"; XEP-0013 says "set", and
 * ejabberd 23.01 answers bad-request / internal-server-error. This interceptor rewrites the type
 * for every connection created afterwards. Install once: OfflineIqTypeFix.install();
 */
public final class OfflineIqTypeFix {
    private OfflineIqTypeFix() { }

    public static void install() {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(Connection c) {
                c.addPacketInterceptor(p -> {
                    OfflineMessageRequest r = (OfflineMessageRequest) p;
                    boolean remove = r.isPurge();
                    for (Iterator<?> it = r.getItems(); it.hasNext();) {
                        if ("remove".equals(((OfflineMessageRequest.Item) it.next()).getAction())) remove = true;
                    }
                    if (remove) r.setType(IQ.Type.SET);
                }, new PacketTypeFilter(OfflineMessageRequest.class));
            }
        });
    }
}
