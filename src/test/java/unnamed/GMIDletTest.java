package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.call;
import static unnamed.Emulator.current;
import static unnamed.Emulator.display;
import static unnamed.Emulator.field;
import static unnamed.Emulator.midlet;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class GMIDletTest {

    /**
     * Kept from startup so that a later test can bring the canvas back after another test leaves a
     * different screen current.
     */
    private static Displayable canvas;

    @BeforeClass
    public static void install() throws Exception {
        Emulator.startOnPhone("unnamed.GMIDlet");
        canvas = screen(null);
    }

    @Test
    public void startsOnItsCanvasWhichReachesTheActivation() {
        assertEquals("unnamed.GameCanvas", current().getClass().getName());

        display().keyPressed(Canvas.KEY_NUM5);
        // 53 is the value of KEY_NUM5, the character code of '5'.
        waitFor("keyInput:53");
        waitFor("checkKeySequence:");

        // full-screen, the left soft key fires the first command: MenuController's activation menu
        display().keyPressed(-6);
        // the first launch after install asks for a restart before any payment
        screen("Restart");
    }

    @Test
    public void theSelectKeyAsksThePhoneToOpenThePortal() {
        // JUnit fixes no test order, so the first test may have left the Restart screen current.
        Display.getDisplay((MIDlet) midlet()).setCurrent(canvas);
        screen(null);

        // full-screen, the select key fires the third command: config line 7's URL goes to the phone
        display().keyPressed(-5);
        waitFor("MIDlet requests that the device handle the following URL: http://server.example/portal/");
    }

    @Test
    public void anSmsOnThePushPortIsCountedAndDoesNotActivate() throws Exception {
        Emulator.sendSms("sms://5550100:16016", "not an activation");
        waitFor("notifyIncomingMessage - end");
        assertEquals("1", Emulator.statusRecord(5));
        assertEquals(Boolean.FALSE, call(field(midlet(), "activation"), "isActivated"));
    }
}
