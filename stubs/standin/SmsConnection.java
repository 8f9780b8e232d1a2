package standin;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Stand-in for an SMS connection of the phone: "sms://number[:port]" sends, "sms://:port" also
 * receives what SmsRadio delivers to its port.
 */
public class SmsConnection implements MessageConnection {

    private final String url;
    private final Vector queue = new Vector();
    private MessageListener listener;
    private boolean closed;

    SmsConnection(String url) {
        this.url = url;
    }

    /** The port of an sms:// address, "" when it names none. */
    static String portOf(String address) {
        int colon = address.indexOf(':', "sms://".length());
        return colon < 0 ? "" : address.substring(colon + 1);
    }

    boolean isServer() {
        return url.startsWith("sms://:");
    }

    String getPort() {
        return portOf(url);
    }

    boolean hasPending() {
        return !queue.isEmpty();
    }

    void deliver(Message message) {
        final MessageListener notified;
        synchronized (queue) {
            queue.addElement(message);
            queue.notifyAll();
            notified = listener;
        }
        if (notified != null) {
            new Thread() {
                public void run() {
                    notified.notifyIncomingMessage(SmsConnection.this);
                }
            }.start();
        }
    }

    public Message newMessage(String type) {
        return newMessage(type, isServer() ? null : url);
    }

    public Message newMessage(String type, String address) {
        return BINARY_MESSAGE.equals(type) ? (Message) new SmsMessage.Binary(address) : new SmsMessage.Text(address);
    }

    /**
     * Always one segment whatever the payload, unlike WMA, where the count depends on the
     * message's size and encoding.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        if (!isServer()) {
            throw new IOException("client connection");
        }
        synchronized (queue) {
            while (queue.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("closed");
                }
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message message = (Message) queue.firstElement();
            queue.removeElementAt(0);
            return message;
        }
    }

    public void send(Message message) throws IOException {
        if (message.getAddress() == null) {
            throw new IllegalArgumentException("no address");
        }
        ((SmsMessage) message).sent();
        SmsRadio.send(message);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        synchronized (queue) {
            this.listener = listener;
        }
    }

    public void close() throws IOException {
        synchronized (queue) {
            closed = true;
            queue.notifyAll();
        }
        SmsRadio.close(this);
    }
}
