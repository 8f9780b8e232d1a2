package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: runs the repaint loop until runState is -1, keeps the track that
 * was playing while it is hidden, and hands key presses to the MIDlet's activation manager.
 * Full-screen, it gets the soft keys as key codes on hosts that show no commands there: the left
 * and right soft keys then fire its first and second command, the select key its third.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** -1 means stopped. */
    public static int runState;

    /** Index of the track to play again when the canvas is shown; null while no track waits. */
    public static Integer pendingTrack;

    /** 1 lets only track 1 play while audio option bit 0x10 is set. */
    public static int musicMode;

    /**
     * When full-screen, the soft keys arrive as these key codes; each one picks the command added
     * at position 0, 1 or 2.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private static final int SELECT_KEY = -5;

    private final GMIDlet midlet;
    /**
     * Commands are kept in the order addCommand got them, because Canvas gives no public way to
     * read them back.
     */
    private final Vector commands = new Vector();
    private CommandListener listener;

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * These are statics, so a second canvas in the same class loader would otherwise start with
     * the last one's values.
     */
    public final void initialize() {
        runState = 0;
        pendingTrack = null;
        musicMode = 0;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        // At most one repaint every 50 ms, about 20 a second; runState is only checked between
        // frames.
        while (runState != -1) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected final void paint(Graphics g) {
        // Kept for GMIDlet's drawing helpers, which draw through this static.
        GMIDlet.graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public final void hideNotify() {
        // Below 0 no track plays, so nothing is saved and a track saved earlier stays pending.
        if (GMIDlet.currentSound >= 0) {
            pendingTrack = new Integer(GMIDlet.currentSound);
        }
        GMIDlet.stopSound();
    }

    protected final void showNotify() {
        if (pendingTrack != null) {
            int track = pendingTrack.intValue();
            // Cleared first, so the track plays once per return to the screen.
            pendingTrack = null;
            GMIDlet.playSound(track);
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
        commands.addElement(command);
    }

    public final void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    protected final void keyPressed(int keyCode) {
        // The manager sees every key, soft keys included, before a soft key fires its command.
        midlet.activation.onKeyPressed(keyCode);
        int soft = keyCode == LEFT_SOFT_KEY ? 0 : keyCode == RIGHT_SOFT_KEY ? 1
            : keyCode == SELECT_KEY ? 2 : -1;
        // A soft key at a position with no command, or a canvas with no listener, does nothing
        // more.
        if (soft >= 0 && soft < commands.size() && listener != null) {
            listener.commandAction((Command) commands.elementAt(soft), this);
        }
    }
}
