/*
 * Fix for smack 3.2.1 (standing in for aSmack's behaviour), from /work/shared/xmpp-recipe: MUC
 * create() sees status 201 when ejabberd sends 201 and 110. Installed by SmackAndroid.
 */
package org.jivesoftware.smack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack 3.2.1's MUCUser keeps only ONE &lt;status/&gt; (the last one parsed). ejabberd 23.01 answers a
 * room-creating join with &lt;status code='201'/&gt;&lt;status code='110'/&gt;, so MultiUserChat.create()
 * sees only 110 and fails with "Creation failed - Missing acknowledge of room creation".
 * This wrapper runs the stock provider and, if a 201 was among the status codes, keeps 201.
 * Install once: MucStatus201Provider.install();
 */
public class MucStatus201Provider implements PacketExtensionProvider {
    private final MUCUserProvider delegate = new MUCUserProvider();

    public static void install() {
        ProviderManager.getInstance().addExtensionProvider("x", "http://jabber.org/protocol/muc#user",
                new MucStatus201Provider());
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        final boolean[] saw201 = {false};
        XmlPullParser spy = (XmlPullParser) Proxy.newProxyInstance(XmlPullParser.class.getClassLoader(),
                new Class<?>[] {XmlPullParser.class}, (proxy, m, args) -> {
                    Object r;
                    try { r = m.invoke(parser, args); }
                    catch (InvocationTargetException e) { throw e.getCause(); }
                    if ("getAttributeValue".equals(m.getName()) && "201".equals(r)
                            && "status".equals(parser.getName())) saw201[0] = true;
                    return r;
                });
        MUCUser x = (MUCUser) delegate.parseExtension(spy);
        if (saw201[0]) x.setStatus(new MUCUser.Status("201"));
        return x;
    }
}
