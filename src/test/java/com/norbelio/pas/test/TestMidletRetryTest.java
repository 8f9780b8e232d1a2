package com.norbelio.pas.test;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.display;
import static unnamed.Emulator.output;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.waitFor;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.Emulator;

public class TestMidletRetryTest {

    private static final String REQUEST = "PAS stand-in received HTTP ";

    @Test
    public void okSendsTheRequestAgainAndCancelShowsTheProblem() throws Exception {
        Emulator.startOnPhoneAgain("com.norbelio.pas.test.TestMidlet");
        display().commandAction(List.SELECT_COMMAND, screen("Product Not Activated"));
        Emulator.payBySms();
        screen("Retry");

        press("OK");
        // The old Retry form may still be current for a moment: wait for the timer that the second
        // request schedules to show Retry again.
        waitFor("resendAttampe:2");
        screen("Retry");
        // Limit -1 keeps a trailing empty piece, so a request printed last still counts: "aRbR"
        // split on R gives three pieces, which means two requests.
        assertEquals(2, output().split(REQUEST, -1).length - 1);

        press("Cancel");
        screen("Activation problem");
        // Cancel leaves "8001" in status record 8, as a wrong code does.
        assertEquals("8001", Emulator.statusRecord(8));
    }
}
