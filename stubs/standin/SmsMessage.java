package standin;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

/** Stand-in for the phone's SMS messages: an address, a payload and the time it was sent. */
abstract class SmsMessage implements Message {

    private String address;
    private Date timestamp;

    SmsMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    void sent() {
        timestamp = new Date();
    }

    /** The payload as the activation server reads it. */
    abstract String payload();

    static final class Text extends SmsMessage implements TextMessage {
        private String text;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        String payload() {
            return text;
        }
    }

    static final class Binary extends SmsMessage implements BinaryMessage {
        private byte[] data;

        Binary(String address) {
            super(address);
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }

        String payload() {
            return data == null ? null : new String(data);
        }
    }
}
