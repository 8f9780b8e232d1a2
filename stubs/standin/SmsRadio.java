package standin;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;

import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS radio: opens sms:// connections and carries messages. A message
 * addressed to a port that a server connection ("sms://:port") listens on in this JVM is queued
 * there; every other message goes out to the activation server, here its stand-in PasStandIn.
 */
public class SmsRadio extends ConnectorAdapter {

    private static final Hashtable listeners = new Hashtable();

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        SmsConnection connection = new SmsConnection(name);
        if (connection.isServer()) {
            synchronized (listeners) {
                if (listeners.containsKey(connection.getPort())) {
                    throw new IOException(name + " already in use");
                }
                listeners.put(connection.getPort(), connection);
            }
        }
        return connection;
    }

    static void close(SmsConnection connection) {
        synchronized (listeners) {
            if (listeners.get(connection.getPort()) == connection) {
                listeners.remove(connection.getPort());
            }
        }
    }

    static boolean hasPending(String port) {
        SmsConnection connection = (SmsConnection) listeners.get(port);
        return connection != null && connection.hasPending();
    }

    static void send(Message message) {
        String port = SmsConnection.portOf(message.getAddress());
        SmsConnection connection = (SmsConnection) listeners.get(port);
        if (connection != null) {
            connection.deliver(message);
        } else {
            PasStandIn.receive(message);
        }
    }
}
