package standin;

import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Stand-in for the phone's SMS radio and push registry, plugged into MicroEmulator with
 * "--impl standin.Phone": installs the sms Connector scheme (SmsRadio) and the push registry
 * (SuitePushRegistry).
 */
public class Phone implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new SmsRadio());
        ImplFactory.register(PushRegistryDelegate.class, new SuitePushRegistry());
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
