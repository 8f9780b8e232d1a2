/*
 * Walks TestMidlet's menu on a relaunch, so that the first launch's restart prompt is already
 * past. The paths are the payment list and its Cancel, the point card number check, the activation
 * code screen with a wrong and an empty code, and the sample key sequence. Helpers pick menu and
 * list entries by index and press soft keys by label. The code and key paths end by checking
 * through reflection that the manager still reports itself unactivated.
 */
package com.norbelio.pas.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.call;
import static unnamed.Emulator.display;
import static unnamed.Emulator.field;
import static unnamed.Emulator.midlet;
import static unnamed.Emulator.output;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.statusRecord;
import static unnamed.Emulator.text;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

/** TestMidlet's menu after the first launch; each test starts and ends on the menu. */
public class TestMidletScreensTest {

    private static final String MENU = "Product Not Activated";

    @BeforeClass
    public static void launchAgain() throws Exception {
        Emulator.startOnPhoneAgain("com.norbelio.pas.test.TestMidlet");
        screen(MENU);
    }

    private static void choose(int item) {
        List menu = (List) screen(MENU);
        // The List's implicit select command is fired on the chosen index, as a select key press
        // on that item would.
        menu.setSelectedIndex(item, true);
        display().commandAction(List.SELECT_COMMAND, menu);
    }

    private static List paymentList(int selected) {
        // Menu item 3 opens the payment list. Selecting an entry there does nothing until a soft
        // key is pressed, so callers choose OK or Cancel.
        choose(3);
        List payment = (List) screen("Choose payment");
        payment.setSelectedIndex(selected, true);
        return payment;
    }

    private static void assertNotActivated() {
        assertEquals(Boolean.FALSE, call(field(midlet(), "activation"), "isActivated"));
    }

    @Test
    public void thePaymentListOffersThreeWaysAndCancelReturnsToTheMenu() {
        List payment = paymentList(0);
        assertEquals(Arrays.asList("Pay by SMS", "Pay by point card", "Enter activation code"),
                Arrays.asList(payment.getString(0), payment.getString(1), payment.getString(2)));
        press("Cancel");
        screen(MENU);
    }

    private static Form pointCard(String imei) {
        paymentList(1);
        press("OK");
        Form form = (Form) screen("Point card");
        // The form must hold a ChoiceGroup at item 2. The number is typed into the TextField at
        // item 1.
        assertTrue(form.get(2) instanceof ChoiceGroup);
        ((TextField) form.get(1)).setString(imei);
        press("OK");
        return form;
    }

    @Test
    public void aPointCardNumberOf15DigitsLeadsToTheTermsAndOthersToThePrompt() {
        pointCard("123456789012345");
        screen("Before you start");
        press("Back");
        screen(MENU);

        // One digit short, 14 digits, gives the "Invalid number" prompt instead of the terms.
        pointCard("12345678901234");
        screen("Invalid number");
        press("OK");
        screen(MENU);
    }

    private static void enterCode(String code) throws Exception {
        Form form = (Form) screen("Activation code");
        // The two lines must appear, in this order, before the code is typed into item 3.
        assertTrue(text(form).indexOf("98765432109876543\nGAME0001\n") > 0);
        ((TextField) form.get(3)).setString(code);
        press("OK");
        screen("Wrong code");
        // After a refused code, status record 8 must read "8001".
        assertEquals("8001", statusRecord(8));
        assertNotActivated();
        press("Close");
        screen(MENU);
    }

    @Test
    public void aWrongOrEmptyActivationCodeIsRefused() throws Exception {
        choose(2);
        enterCode("WRONGCODE");

        // The second pass reaches the same screen through payment entry 2 instead of menu item 2.
        paymentList(2);
        press("OK");
        enterCode("");
    }

    @Test
    public void theSampleKeysAreMappedAndDoNotUnlock() {
        // Output from before the choice is skipped, so only key lines printed by this path are
        // counted.
        int from = output().length();
        choose(1);
        // "keyInput:15" is the last expected line, so once it appears the whole sequence has been
        // printed.
        Emulator.waitFor("keyInput:15");
        ArrayList keys = new ArrayList();
        String[] lines = output().substring(from).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("keyInput:")) {
                keys.add(lines[i].substring("keyInput:".length()));
            }
        }
        assertEquals(Arrays.asList("2", "1", "1", "1", "0", "2", "1", "10", "11", "12", "13", "14", "15"), keys);
        // No unlock message may appear among the lines.
        assertTrue(output().indexOf("magic key ok") < 0);
        assertNotActivated();
    }
}
