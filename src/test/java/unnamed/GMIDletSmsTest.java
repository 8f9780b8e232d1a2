package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.call;
import static unnamed.Emulator.field;
import static unnamed.Emulator.midlet;
import static unnamed.Emulator.output;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.waitFor;

import org.junit.Test;

public class GMIDletSmsTest {

    private static final String SENT = "PAS stand-in received SMS to sms://7788: ";

    @Test
    public void payBySmsSendsTheRequestAndIsRefused() throws Exception {
        Emulator.startOnPhoneAgain("unnamed.GMIDlet");
        screen(null);
        press("Activate");
        Emulator.payBySms();

        waitFor(SENT);
        // The payload starts right after the prefix and runs to the end of that console line.
        int at = output().indexOf(SENT) + SENT.length();
        String sms = output().substring(at, output().indexOf('\n', at));
        // fee code padded to 6 and a space (protocol 2.1), 20-character AID, price, service id
        assertTrue(sms, sms.startsWith("GM0100 "));
        // The 7-character fee field plus the 20-character AID put the next 12-character field at
        // indexes 27 to 38.
        assertEquals("0100GAME0001", sms.substring(27, 39));
        assertTrue(sms, sms.endsWith("000000000000000Y"));
        assertEquals("8002", Emulator.statusRecord(8));

        screen("Retry");
        // Splitting with limit -1 gives one more piece than there are matches, so this counts SENT
        // lines: exactly one means Retry appeared without a second send.
        assertEquals(1, output().split(SENT, -1).length - 1);
        assertEquals(Boolean.FALSE, call(field(midlet(), "activation"), "isActivated"));
    }
}
