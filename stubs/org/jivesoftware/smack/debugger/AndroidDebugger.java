/*
 * Stand-in for aSmack's AndroidDebugger: the debugger that a connection with debugging on uses on
 * Android (smack's own ones open Swing windows). It logs each packet received and sent to
 * android.util.Log under the tag "SMACK". SmackAndroid names it in "smack.debuggerClass".
 */
package org.jivesoftware.smack.debugger;

import android.util.Log;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;

public class AndroidDebugger implements SmackDebugger {

    private Reader reader;
    private Writer writer;
    private final PacketListener readerListener = packet -> Log.d("SMACK", "RCV " + packet.toXML());
    private final PacketListener writerListener = packet -> Log.d("SMACK", "SENT " + packet.toXML());

    public AndroidDebugger(Connection connection, Writer writer, Reader reader) {
        this.writer = writer;
        this.reader = reader;
    }

    public Reader newConnectionReader(Reader newReader) {
        reader = newReader;
        return reader;
    }

    public Writer newConnectionWriter(Writer newWriter) {
        writer = newWriter;
        return writer;
    }

    public void userHasLogged(String user) {
        Log.d("SMACK", "logged in as " + user);
    }

    public Reader getReader() {
        return reader;
    }

    public Writer getWriter() {
        return writer;
    }

    public PacketListener getReaderListener() {
        return readerListener;
    }

    public PacketListener getWriterListener() {
        return writerListener;
    }
}
