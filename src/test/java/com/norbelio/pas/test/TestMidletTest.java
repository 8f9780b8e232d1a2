/*
 * Checks TestMidlet's first launch on a fresh phone home: the four-item menu, the status watcher's
 * line, the Restart prompt that the first selection brings before any payment, and Exit ending the
 * MIDlet.
 */
package com.norbelio.pas.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.Emulator.display;
import static unnamed.Emulator.midlet;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.Emulator;

public class TestMidletTest {

    @Test
    public void startsOnTheMenuAsksForARestartAtFirstAndExitEndsIt() throws Exception {
        Emulator.startOnPhone("com.norbelio.pas.test.TestMidlet");
        List menu = (List) screen("Product Not Activated");
        assertEquals(4, menu.size());
        assertEquals("Activate Product", menu.getString(0));
        assertEquals("Direct portal", menu.getString(1));
        assertEquals("Information", menu.getString(2));
        assertEquals("ShowActivationMainMenu", menu.getString(3));
        // the status watcher runs
        Emulator.waitFor("CHECK STATUS DO NOT CHANGE MENU");

        // the first launch after install asks for a restart before it offers any payment
        display().commandAction(List.SELECT_COMMAND, menu);
        screen("Restart");
        press("OK");
        // After OK the menu comes back instead of a payment screen.
        screen("Product Not Activated");

        press("Exit");
        // After Exit, the emulator's current MIDlet is no longer TestMidlet, which is how the test
        // tells that it ended.
        assertNotEquals("com.norbelio.pas.test.TestMidlet", midlet().getClass().getName());
    }
}
