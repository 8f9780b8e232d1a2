package standin;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Stand-in for the phone's push registry: the connections are the running suite's
 * "MIDlet-Push-n: connection, MIDlet class, filter" application properties (its .jad).
 */
public class SuitePushRegistry implements PushRegistryDelegate, Implementation {

    private static String[] entry(String connection) {
        for (int n = 1; MIDletBridge.getAppProperty("MIDlet-Push-" + n) != null; n++) {
            String[] fields = MIDletBridge.getAppProperty("MIDlet-Push-" + n).split(",");
            if (fields[0].trim().equals(connection)) {
                return fields;
            }
        }
        return null;
    }

    public String[] listConnections(boolean available) {
        Vector result = new Vector();
        for (int n = 1; MIDletBridge.getAppProperty("MIDlet-Push-" + n) != null; n++) {
            String connection = MIDletBridge.getAppProperty("MIDlet-Push-" + n).split(",")[0].trim();
            if (!available || SmsRadio.hasPending(SmsConnection.portOf(connection))) {
                result.addElement(connection);
            }
        }
        String[] connections = new String[result.size()];
        result.copyInto(connections);
        return connections;
    }

    public String getMIDlet(String connection) {
        String[] fields = entry(connection);
        return fields == null ? null : fields[1].trim();
    }

    public String getFilter(String connection) {
        String[] fields = entry(connection);
        return fields == null ? null : fields[2].trim();
    }

    /**
     * Always refuses, unlike MIDP's PushRegistry, which registers a connection at run time, so
     * only the suite's MIDlet-Push-n entries are ever listed.
     */
    public void registerConnection(String connection, String midlet, String filter) throws IOException {
        throw new IOException("the stand-in lists only the suite's MIDlet-Push-n connections");
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException("no alarms on the stand-in");
    }
}
