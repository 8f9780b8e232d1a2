/*
 * Drives TestMidlet on a relaunch through an SMS payment and checks the HTTP activation request as
 * the server side prints it: path, phone number, fee and fields. It then checks that the Retry
 * screen follows and the manager still reports itself unactivated.
 */
package com.norbelio.pas.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.call;
import static unnamed.Emulator.display;
import static unnamed.Emulator.field;
import static unnamed.Emulator.midlet;
import static unnamed.Emulator.output;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.waitFor;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.Emulator;

public class TestMidletHttpTest {

    private static final String REQUEST = "PAS stand-in received HTTP ";

    @Test
    public void activationOverHttpReachesTheServerAndIsRefused() throws Exception {
        Emulator.startOnPhoneAgain("com.norbelio.pas.test.TestMidlet");
        display().commandAction(List.SELECT_COMMAND, screen("Product Not Activated"));
        Emulator.payBySms();

        waitFor(REQUEST);
        int at = output().indexOf(REQUEST);
        // The request is the printed line that runs from the marker to the next newline.
        String request = output().substring(at, output().indexOf('\n', at));
        assertTrue(request, request.indexOf("/smspa2/pa_request2.jsp?PNUM=98765432&AID=") > 0);
        String[] fields = {"&FEE=0100&", "&TIME=", "&AREQ=", "&MI="};
        for (int i = 0; i < fields.length; i++) {
            assertTrue(request, request.indexOf(fields[i]) > 0);
        }
        int mi = request.indexOf("&MI=") + "&MI=".length();
        // The MI value, the text between "&MI=" and "&PTCNO=", must be exactly 32 characters long.
        assertEquals(32, request.indexOf("&PTCNO=") - mi);
        screen("Retry");
        // isActivated is called by reflection because the manager belongs to the MIDlet's class
        // loader.
        assertEquals(Boolean.FALSE, call(field(midlet(), "activation"), "isActivated"));
    }
}
