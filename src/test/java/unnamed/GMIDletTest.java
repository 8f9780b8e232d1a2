package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.current;
import static unnamed.Emulator.display;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GMIDletTest {

    @Test
    public void startsOnItsCanvasWhichReachesTheActivation() {
        Emulator.start("unnamed.GMIDlet");
        screen(null);
        assertEquals("unnamed.GameCanvas", current().getClass().getName());

        display().keyPressed(Canvas.KEY_NUM5);
        waitFor("keyInput:53");
        waitFor("checkKeySequence:");

        press("Activate");
        // the first launch after install asks for a restart before any payment
        screen("Restart");
    }
}
