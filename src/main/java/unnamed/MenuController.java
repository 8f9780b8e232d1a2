package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Puts the activation manager's screens on the game canvas: the activation menu, the product
 * status and the direct portal, the three choices of the manager's own main menu.
 */
public final class MenuController implements CommandListener {

    private final PaActivationManager activation;
    private final Command activateCommand = new Command("Activate", Command.SCREEN, 1);
    private final Command statusCommand = new Command("Status", Command.SCREEN, 2);
    private final Command portalCommand = new Command("Portal", Command.SCREEN, 3);

    public MenuController(PaActivationManager activation, Display display, Displayable canvas) {
        this.activation = activation;
        // Added in this order so that GameCanvas maps the left soft key to Activate, the right one
        // to Status and select to Portal.
        canvas.addCommand(activateCommand);
        canvas.addCommand(statusCommand);
        canvas.addCommand(portalCommand);
        canvas.setCommandListener(this);
    }

    /**
     * Commands are matched by identity; commands from any other source are ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == activateCommand) {
            activation.showActivationMainMenu();
        } else if (c == statusCommand) {
            activation.showProductStatusMenu();
        } else if (c == portalCommand) {
            activation.openDirectUrl();
        }
    }
}
