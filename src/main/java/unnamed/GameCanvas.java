package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: runs the repaint loop until runState is -1, keeps the track that
 * was playing while it is hidden, and hands key presses to the MIDlet's activation manager.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** -1 means stopped. */
    public static int runState;

    /** Index of the track to play again when the canvas is shown; null while no track waits. */
    public static Integer pendingTrack;

    /** 1 lets only track 1 play while audio option bit 0x10 is set. */
    public static int musicMode;

    private final GMIDlet midlet;

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void initialize() {
        runState = 0;
        pendingTrack = null;
        musicMode = 0;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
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
        GMIDlet.graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public final void hideNotify() {
        if (GMIDlet.currentSound >= 0) {
            pendingTrack = new Integer(GMIDlet.currentSound);
        }
        GMIDlet.stopSound();
    }

    protected final void showNotify() {
        if (pendingTrack != null) {
            int track = pendingTrack.intValue();
            pendingTrack = null;
            GMIDlet.playSound(track);
        }
    }

    protected final void keyPressed(int keyCode) {
        midlet.activation.onKeyPressed(keyCode);
    }
}
