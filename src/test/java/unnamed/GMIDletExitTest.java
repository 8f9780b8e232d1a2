package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.midlet;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.waitFor;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GMIDletExitTest {

    @Test
    public void exitStopsTheGameLoopAndClosesThePushConnection() throws Exception {
        Emulator.startOnPhone("unnamed.GMIDlet");
        screen(null);
        // Loaded through the MIDlet's class loader, because the test's own GameCanvas class has
        // separate statics.
        Class canvas = midlet().getClass().getClassLoader().loadClass("unnamed.GameCanvas");

        // Ends the MIDlet unconditionally, as the platform would.
        MIDletBridge.getMIDletAccess().destroyApp(true);

        assertEquals(-1, canvas.getField("runState").getInt(null));
        // nothing listens on the push port any more: the radio hands the SMS on to the server
        Emulator.sendSms("sms://5550100:16016", "after exit");
        waitFor("PAS stand-in received SMS to sms://5550100:16016: after exit");
    }
}
