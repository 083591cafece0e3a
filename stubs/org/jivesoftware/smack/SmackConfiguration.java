/*
 * Stand-in for aSmack's org.jivesoftware.smack.SmackConfiguration. It replaces smack 3.2.1's class
 * of the same name (the stubs come first on the class path) and keeps every member that smack and
 * smackx 3.2.1 call, with their behaviour: it reads META-INF/smack-config.xml from the class path
 * as smack does (timeouts, sizes, local SOCKS5 proxy, and the startup classes it loads). It adds the
 * two aSmack setters that messages/XHelper calls.
 */
package org.jivesoftware.smack;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every setting is static and is filled once, when the class is initialised: the field defaults
 * come first, then each META-INF/smack-config.xml seen by this class's loader or the thread's
 * context loader, a later file overriding an earlier one. A value that is not a number keeps the
 * value before it. A file that fails to open or parse is logged, and the loop goes on with the
 * next one.
 */
public final class SmackConfiguration {

    private static final String SMACK_VERSION = "3.2.1";

    private static int packetReplyTimeout = 5000;
    private static int keepAliveInterval = 30000;
    private static boolean localSocks5ProxyEnabled = true;
    private static int localSocks5ProxyPort = 7778;
    private static int packetCollectorSize = 5000;

    // smack 3.2.1 has no ping manager and no entity caps: nothing reads these two
    private static int defaultPingInterval;
    private static boolean autoEnableEntityCaps;

    private SmackConfiguration() {
    }

    static {
        try {
            for (ClassLoader classLoader : getClassLoaders()) {
                Enumeration<URL> configs = classLoader.getResources("META-INF/smack-config.xml");
                while (configs.hasMoreElements()) {
                    InputStream stream = null;
                    try {
                        stream = configs.nextElement().openStream();
                        XmlPullParser parser = new MXParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                        parser.setInput(stream, "UTF-8");
                        int eventType = parser.getEventType();
                        do {
                            if (eventType == XmlPullParser.START_TAG) {
                                String name = parser.getName();
                                // A className tag loads its class right away, in tag order, so
                                // that class's static setup runs inside this class's own
                                // initialisation.
                                if (name.equals("className")) {
                                    parseClassToLoad(parser);
                                } else if (name.equals("packetReplyTimeout")) {
                                    packetReplyTimeout = parseIntProperty(parser, packetReplyTimeout);
                                } else if (name.equals("keepAliveInterval")) {
                                    keepAliveInterval = parseIntProperty(parser, keepAliveInterval);
                                } else if (name.equals("localSocks5ProxyEnabled")) {
                                    localSocks5ProxyEnabled = Boolean.parseBoolean(parser.nextText());
                                } else if (name.equals("localSocks5ProxyPort")) {
                                    localSocks5ProxyPort = parseIntProperty(parser, localSocks5ProxyPort);
                                } else if (name.equals("packetCollectorSize")) {
                                    packetCollectorSize = parseIntProperty(parser, packetCollectorSize);
                                }
                            }
                            eventType = parser.next();
                        } while (eventType != XmlPullParser.END_DOCUMENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getVersion() {
        return SMACK_VERSION;
    }

    public static int getPacketReplyTimeout() {
        if (packetReplyTimeout <= 0) {
            packetReplyTimeout = 5000;
        }
        return packetReplyTimeout;
    }

    public static void setPacketReplyTimeout(int timeout) {
        if (timeout <= 0) {
            throw new IllegalArgumentException();
        }
        packetReplyTimeout = timeout;
    }

    public static int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public static int getPacketCollectorSize() {
        return packetCollectorSize;
    }

    public static boolean isLocalSocks5ProxyEnabled() {
        return localSocks5ProxyEnabled;
    }

    public static int getLocalSocks5ProxyPort() {
        return localSocks5ProxyPort;
    }

    public static void setDefaultPingInterval(int seconds) {
        defaultPingInterval = seconds;
    }

    public static void setAutoEnableEntityCaps(boolean autoEnable) {
        autoEnableEntityCaps = autoEnable;
    }

    // A startup class is loaded (and so initialised) by name.
    private static void parseClassToLoad(XmlPullParser parser) throws Exception {
        String className = parser.nextText();
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            System.err.println("Error! A startup class specified in smack-config.xml could not be loaded: " + className);
        }
    }

    private static int parseIntProperty(XmlPullParser parser, int defaultValue) throws Exception {
        try {
            return Integer.parseInt(parser.nextText());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    // This class's loader and the thread's context loader, as smack looks in both.
    private static ClassLoader[] getClassLoaders() {
        ClassLoader[] classLoaders = { SmackConfiguration.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader() };
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        for (ClassLoader classLoader : classLoaders) {
            if (classLoader != null) {
                loaders.add(classLoader);
            }
        }
        return loaders.toArray(new ClassLoader[loaders.size()]);
    }
}
