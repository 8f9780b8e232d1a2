/*
 * Drives an activation manager from a test menu, toggling activation, feeding it simulated key
 * presses and opening its screens. startApp starts the manager, then showMainMenu builds an
 * implicit List and a status watcher thread; rebuildMenu refills that List, and commandAction maps
 * the selected index back to an action. The UI callbacks and the watcher share the fields
 * activated, running and menuList. The watcher calls rebuildMenu from its own thread whenever
 * activation.isActivated() differs from the cached flag.
 */
package com.norbelio.pas.test;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PaActivationManager;

public class TestMidlet
    extends MIDlet implements CommandListener {
    /**
     * This is the only command added to the menu, and commandAction matches it by its label "Exit"
     * rather than by identity.
     */
    public static final Command EXIT_CMD;

    static {
        new Command("Back", Command.BACK, 0);
        new Command("Main", Command.SCREEN, 1);
        EXIT_CMD = new Command("Exit", Command.STOP, 2);
        new Command("Submit", Command.OK, 3);
    }

    private Display display;

    private List menuList;
    public TextBox addressBox;
    public Ticker ticker;

    /**
     * Cached activation state. The watcher compares it with the manager's live state to detect a
     * change, and commandAction's case 0 reads it to choose between activating and deactivating.
     */
    public boolean activated;
    public String currentScreen;

    /**
     * Read by the watcher loop on each pass. destroyApp clears it so the loop ends after its
     * current sleep.
     */
    public boolean running = true;



    public PaActivationManager activation;


    public TestMidlet() {
        new Form("Today");
        new DateField("Today's date: ", DateField.DATE);

        // Created in the constructor, so the manager already exists when startApp calls start2 on
        // it.
        activation = new PaActivationManager(PaActivationManager.TRANSPORT_HTTP);

        display = Display.getDisplay(this);
    }

    public final void startApp()
        throws MIDletStateChangeException {

        // Starts the manager before the menu is built, because showMainMenu reads isActivated()
        // for the first ticker text and menu layout.
        activation.start2(this, null);

        showMainMenu();

    }

    private void updateTicker() {
        if (activation.isActivated()) {
            ticker.setString("Product was activated sucessfully");
        }
        else {
            ticker.setString("Product was not activated");
        }
    }

    private void showMainMenu() {
        activated = activation.isActivated();

        if (activated) {
            ticker = new Ticker("Product was activated sucessfully");
        }
        else {
            ticker = new Ticker("Product was not activated");
        }

        Form form = new Form("PASClient test");
        display = Display.getDisplay(this);
        // These first items are short-lived, since rebuildMenu below calls deleteAll and appends
        // its own four. Only the List object and its ticker carry over.
        menuList = new List("Product", List.IMPLICIT);

        if (!activated) {
            menuList.append("Activate product", null);
        }
        else {
            menuList.append("Deactivate", null);
        }

        menuList.append("Direct portal", null);
        menuList.append("Enter activation code", null);
        menuList.append("ShowActivationMainMenu", null);

        menuList.setTicker(ticker);

        menuList.addCommand(EXIT_CMD);
        menuList.setCommandListener(this);

        PaActivationManager.log("set MainMenu");
            // The manager receives the same List object that rebuildMenu later refills in place,
            // so this reference stays current across rebuilds.
            activation.parentMenu = menuList;
        rebuildMenu();

        // Status watcher: rebuilds the menu when the activation state changes.
        Thread t = new Thread() {
            public void run() {
                while( running) {
                    // Check to see if something in the status changed.
                    if( activated != activation.isActivated()) {
                        System.out.println("CHECK STATUS CHANGE MENU");
                        // Status has changed.
                        // Update the current activation status
                        activated = activation.isActivated();
                        // Update the menu.
                        refreshMenuOf(TestMidlet.this);
                    } else {
               // Status did not change but check again later.
               System.out.println("CHECK STATUS DO NOT CHANGE MENU");
                    }
                    // Wait for the next check.
                    try {
                        Thread.sleep(2000);
                    }  catch ( InterruptedException ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        };
        // A new watcher starts on every call, and startApp is the only caller. All of these
        // watchers stop together when running becomes false.
        t.start();
    }

    /**
     * Both branches give the same index order: 0 toggles activation, 1 is "Direct portal", 2 is
     * "Information", 3 is "ShowActivationMainMenu". The switch in commandAction depends on this
     * order.
     */
    private void rebuildMenu() {
        if (activated) {
            menuList.deleteAll();
            menuList.setTitle("Product Activated");
            menuList.append("Deactivate", null);
            menuList.append("Direct portal", null);
            menuList.append("Information", null);
            menuList.append("ShowActivationMainMenu", null);
        }
        else {
            menuList.deleteAll();
            menuList.setTitle("Product Not Activated");
            menuList.append("Activate Product", null);
            menuList.append("Direct portal", null);
            menuList.append("Information", null);
            menuList.append("ShowActivationMainMenu", null);
        }

        // Brings the menu to the front after each rebuild, so a state change seen by the watcher
        // also switches the screen back to the menu.
        display.setCurrent(menuList);
        currentScreen ="MAIN";
    }

    public final void pauseApp() {
        display = null;
        menuList = null;
        ticker = null;
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
        // Stopping the watcher before shutdown keeps it from polling a manager that is shutting
        // down. A watcher in mid-sleep can still wake once, up to 2000 ms later, before it sees
        // the flag.
        running = false;
        // Shut down framework
        activation.shutdown();
        this.notifyDestroyed();
    }

    public final void commandAction(Command com, Displayable disp) {
        String label = com.getLabel();
        List selList;
        if (label.equals("Exit")) {
            try {
                destroyApp(true);
            }
            catch (MIDletStateChangeException ex) {
                ex.printStackTrace();
            }
        }
        else if (label.equals("Back")) {
            // currentScreen is set only to "MAIN" in this class, so this condition depends on other
            // code setting it.
            if(currentScreen.equals("list") || currentScreen.equals("input")||currentScreen.equals("date")||currentScreen.equals("PAS")||currentScreen.equals("SMS")){
                rebuildMenu();
            }
        }else if (label.equals("Submit")) {
                // addressBox is never assigned in this class, so this branch throws
                // NullPointerException unless other code sets it.
                activation.resultText = addressBox.getString().trim();
                activation.log("testMidlet - testsmsAddress:"+activation.resultText);
        }else {
            // Any other label, such as the implicit List's select command, counts as a menu pick.
            // The index follows rebuildMenu's order, so "Direct portal" runs loadSampleData and
            // "Information" runs checkActivation.
            selList = (List)display.getCurrent();
            switch (selList.getSelectedIndex()) {
            case 0: {
                // Branches on the cached flag, which the status watcher keeps up to date.
                if (activated) {
                    deactivateProduct();
                }
                else {
                    activateProduct();
                }
                break;
            }
            case 1: {
                loadSampleData();
                break;
            }
            case 2: {
                checkActivation();
                break;
            }

            case 3: {
                showActivationMainMenu();
                break;
            }
            }
        }
    }

    public final void activateProduct() {
        activation.showActivationMainMenu();
        // The ticker is refreshed right away from the live state. A change that happens later is
        // picked up by the watcher's rebuild instead.
        updateTicker();
    }

    public final void loadSampleData() {
        // Pairs keys 10 through 25 with 0 through 15 in order, so that key 12 is paired with 2 and
        // key 25 with 15, before the key presses below are sent.
        activation.setKeyMapping(10, 0);
        activation.setKeyMapping(11, 1);
        activation.setKeyMapping(12, 2);
        activation.setKeyMapping(13, 3);
        activation.setKeyMapping(14, 4);
        activation.setKeyMapping(15, 5);
        activation.setKeyMapping(16, 6);
        activation.setKeyMapping(17, 7);
        activation.setKeyMapping(18, 8);
        activation.setKeyMapping(19, 9);
        activation.setKeyMapping(20, 10);
        activation.setKeyMapping(21, 11);
        activation.setKeyMapping(22, 12);
        activation.setKeyMapping(23, 13);
        activation.setKeyMapping(24, 14);
        activation.setKeyMapping(25, 15);

        // Fake the key presses.
        activation.onKeyPressed(12);
        activation.onKeyPressed(11);
        activation.onKeyPressed(11);
        activation.onKeyPressed(11);
        activation.onKeyPressed(10);
        activation.onKeyPressed(12);
        activation.onKeyPressed(11);

        // Fake the key presses.
        activation.onKeyPressed(20);
        activation.onKeyPressed(21);
        activation.onKeyPressed(22);
        activation.onKeyPressed(23);
        activation.onKeyPressed(24);
        activation.onKeyPressed(25);
    }
    public final void checkActivation() {
        // Prints the manager's activation state straight after opening the input screen, before
        // any code can be entered, so it shows the state from before that screen.
        activation.showInputActivationMenu();


        System.out.println("ACTIVATED?"+activation.isActivated());
    }

    public final void deactivateProduct() {
        activation.deactivateProduct();
    }

    public final void showActivationMainMenu() {
        activation.showActivationMainMenu();
    }

    /**
     * Called by the watcher thread, so the menu rebuild runs on that thread rather than in a UI
     * callback.
     */
    public static final void refreshMenuOf(TestMidlet midlet) {
        midlet.rebuildMenu();
    }

}
