package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Game MIDlet that holds static image, sound and audio-option state, and whose running flag
 * follows the activation state.
 */
public final class GMIDlet extends MIDlet implements PlayerListener {

    /**
     * This flag is cleared while the product is activated and set again when it is not. Other code
     * is expected to read it.
     */
    static public boolean running = true;

    public int statusIndex = 3;

    public PaActivationManager activation = null;

    public MenuController menuController = null;

    public static Graphics graphics;
    public static Display display;
    public static GameCanvas canvas;
    public static int imageCount = Integer.MAX_VALUE;
    private static GMIDlet instance;
    public static boolean soundEnabled = false;
    public static Image[] images;
    public static byte[] imageFlags;
    /**
     * Volume percentages for the levels 1..3 held in bits 0-1 of soundFlags. Level 0 means off and
     * has no entry.
     */
    public static final byte[] volumeLevels = new byte[] {
        33, 66, 100};

    /**
     * Audio option bits: bits 0-1 hold the volume level (0 = off),
     * bit 2 enables vibration, bit 4 enables the menu track.
     */
    public static byte soundFlags = 63;
    /**
     * Entries are either byte[] streams whose last byte indexes mimeTypes, or short[3] tones. See
     * readSounds.
     */
    public static Object[] sounds;

    private final static String[] mimeTypes = {
        "midi",
        "x-wav",
        "mpeg",
        "basic",
        "x-tone-seq",
        "x-mid",
        "x-smaf",
        "amr",
        "amr-wb"
    };

    private static Player currentPlayer;

    public static int currentSound = -1;

    public static byte[] sequenceData;

    public final void startApp() throws MIDletStateChangeException {
        instance = this;
        // The null check makes setup run only once, so resuming after pauseApp does not create a
        // second canvas or manager.
        if (display == null) {
            display = Display.getDisplay(this);

            canvas = new GameCanvas(this);

            canvas.setFullScreenMode(true);

            canvas.initialize();

            activation = new PaActivationManager();
            activation.startWithDisplay(this, canvas, null);

            Thread t = new Thread() {

                public void run() {
                    // Polls every 500 ms until the canvas run state is -1 or the flag is cleared.
                    // Once activation clears running, the loop ends and is not started again.
                    while ( (GameCanvas.runState != -1) && running) {
                        if (activation.isActivated()) {
                            setRunning(false);

                        } else {
                            setRunning(true);
                        }

                        try {
                            sleep(500);
                        } catch (Exception ignored) {
                        }
                    }
                }
            };

            t.start();

            menuController = new MenuController(activation, display, canvas);

            display.setCurrent(canvas);

            canvas.start();
        }
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();

        }
    }

    public final void destroyApp(boolean unconditional) {
        stopGame();
        // activation is null if startApp never ran.
        if (activation != null) {
            activation.shutdown();
        }
    }

    /**Stops the gameplay, systems need to be released properly here
     */
    public final void stopGame() {
        GameCanvas.runState = -1;
        stopSound();
    }

    public final void setRunning(boolean isRunning) {

        if (isRunning) {
            running = true;

        } else {
            running = false;
        }
    }

    /**
     * Reads multiple strings from a DataInputStream
     * @param input The stream from which the strings are read
     * @return The newly created array of strings*/
    public static final String[] readStrings( DataInputStream input ) throws java.io.IOException {
        // A negative count throws NegativeArraySizeException; a zero count returns an empty array.
        short numItems = input.readShort();
        final String[] strings = new String[numItems];
        for( int i = 0;  i < numItems;  ++i ){ strings[i] = input.readUTF(); }
        return( strings );
    }

    /**Allocates space for all graphics objects to be used.
    @param  totalImages  The number of images and frames to allocate
    @param  imageSetOffset  Number of additional slots to allocate
     */
    public static final void initImages(int totalImages, int imageSetOffset) {
        imageCount = totalImages;
        // images holds totalImages plus imageSetOffset slots, and imageFlags is kept the same
        // length.
        images = new Image[totalImages + imageSetOffset];
        imageFlags = new byte[images.length];
    }

    /**Returns the raw width in pixels of the specified image
    @param  imageIndex  Image to obtain width for
    @return The width of <u>imageIndex</u> in pixels
     */
    public static final int getImageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }

    /**Returns the raw height in pixels of the specified image
     @param  imageIndex  Image to obtain height for
     @return The height of <u>imageIndex</u> in pixels
     */
    public static final int getImageHeight(int imageIndex) {
        return images[imageIndex].getHeight();
    }

    /**Reads multiple frames from a DataInputStream into the images array starting at startImg
     @param  dis  DataInputStream to read from
     @param  startImg  Index to the first image in the <u>images</u> array for this frameset
     @param  numFrames  Number of frames to read
     @param  shared  <i>true</i> if frames are to be shared, <i>false</i> if they're individual frameset
     @throws IOException
     */
    public static final void readFrames(DataInputStream dis, int startImg, int numFrames, boolean shared) throws IOException {
        readFrameInto(dis, images, imageFlags, startImg, numFrames, shared);
    }

    /**
     * Format: type byte, base length, base image bytes, an optional frame count, then per frame a
     * patch count (1 byte, or a short when that byte is 0) and that many (short offset, byte
     * value) pairs. Each patch therefore takes 3 bytes.
     */
    public static final void readFrameInto(DataInputStream dis, Image[] imgArr, byte[] flagArr, int startImg, int numFrames, boolean shared) throws IOException {
        final byte inType = dis.readByte();
        final short frameBytes = dis.readShort();
        short updateFlags = 0;
        int frameIndex = numFrames;
        byte[] basePixData = null;
        boolean singleFrame = false;

        // When type bit 0x2 is clear there is one frame, no frame count to read, and frame 0 is
        // selected.
        if ((inType & 0x2) == 0) {
            singleFrame = true;
            frameIndex = 0;

        }
        // A zero-length frameset reads nothing more and leaves the flags untouched.
        if (frameBytes == 0) {
            return;
        }
        final byte[] basePixels = new byte[frameBytes];
        dis.readFully(basePixels);
        short frameCount = 1;
        if (!singleFrame) {
            frameCount = dis.readShort();
        }
        int frame = 0;
        // A negative numFrames decodes every frame into consecutive slots. Each frame is the base
        // image plus its own patch, not a chain of earlier patches.
        if (frameIndex < 0) {
            int slot = startImg;
            basePixData = new byte[frameBytes];
            updateFlags = 0;
            // Bits from 8 upward mark the decoded frames, but flagArr is a byte, so these bits are
            // lost when they are stored below.
            for (int f = 0; f < frameCount; ++f) {
                updateFlags |= (1 << (8 + f));
                // Clone of original reference image
                System.arraycopy(basePixels, 0, basePixData, 0, basePixels.length);
                if (f > 0) {
                    int num = dis.readByte() & 0xFF;
                    num = num == 0 ? dis.readShort() : num;
                    for (int n = 0; n < num; ++n) {
                        basePixData[dis.readShort()] = dis.readByte();
                    }
                }
                // A slot that is already filled is kept, but its patch bytes were still read so
                // the stream stays in step.
                if (imgArr[slot] == null) {
                    // Create the frame image
                    imgArr[slot] =
                        Image.createImage(basePixData, 0, basePixData.length);
                    try {
                        // A short pause after each image decode, and an interrupt is ignored.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                    }
                }
                slot++;
            }
        }
        else {
            // Skip to the requested frame and apply its patch
            if (frameIndex > 0) {
                // Skips the patches of frames 1..frameIndex-1 at 3 bytes per entry. Example:
                // counts 2 and 5 skip 6 + 15 bytes.
                while (++frame < frameIndex) {
                    int num = dis.readByte() & 0xFF;
                    dis.skipBytes((num == 0 ? dis.readShort() : num) * 3);
                }
                int num = dis.readByte() & 0xFF;
                num = num == 0 ? dis.readShort() : num;
                for (int n = 0; n < num; ++n) {
                    // Patches are written into basePixels itself, so the base bytes are gone once
                    // this frame is applied.
                    basePixels[dis.readShort()] = dis.readByte();
                }
            }

            updateFlags |= (1 << (8 + frameIndex));
            // A shared frameset gives each frame its own slot; otherwise every frame shares the
            // first slot.
            if ( (shared && imgArr[startImg + frameIndex] == null) ||
                (!shared && imgArr[startImg] == null)) {
                final Image img = Image.createImage(basePixels, 0, basePixels.length);
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                }
                if (shared) {
                    imgArr[startImg + frameIndex] = img;
                }
                else {
                    imgArr[startImg] = img;
                }
            }
            // Skip the patches of the remaining frames
            while (++frame < frameCount) {
                int num = dis.readByte() & 0xFF;
                dis.skipBytes((num == 0 ? dis.readShort() : num) * 3);
            }
        }

        // The low bits hold the frame count, and bit 0x80 is set when type bit 0x4 is set.
        flagArr[startImg] = (byte) frameCount;
        flagArr[startImg] |= updateFlags;
        if ( (inType & 0x4) != 0) {
            flagArr[startImg] |= 0x80;
        }
    }
    /**Reads a single image from a DataInputStream starting at startImg
     @param  dis  DataInputStream to read from
     @param  startImg  Index to the first image in the <u>images</u> array for this frameset
     @return The newly created image
     @throws IOException
     */
    public static final Image readImage(DataInputStream dis, int startImg) throws IOException {
        Image img = null;
        if (startImg >= 0) {
            // The slot is cleared before reading, so it stays null when the image length is zero
            // or decoding fails.
            images[startImg] = null;
        }
        final byte flags = dis.readByte();
        final short totBytes = dis.readShort();
        if (totBytes > 0) {
            byte imgData[] = new byte[totBytes];
            dis.readFully(imgData, 0, totBytes);
            img = Image.createImage(imgData, 0, imgData.length);
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
            }
            if (startImg >= 0) {
                images[startImg] = img;
            }
        }
        return img;
    }
    /**Draws an image onto the screen
     @param  img  Image to draw
     @param  screenX   X coordinate of image on screen in low resolution(0..n)
     @param  screenY   Y coordinate of image on screen in low resolution(0..n)
     @param  flags  Anchor flags
     @see javax.microedition.lcdui.Graphics#drawImage
     */
    public static final void drawImage( Image img, int screenX, int screenY, int flags ) {
        graphics.drawImage( img, screenX, screenY, flags );
    }
    /**Draws a whole image at a given index onto the screen
     @param  imageIndex  Index to the image to draw
     @param  screenX   X coordinate of image on screen in low resolution(0..n)
     @param  screenY   Y coordinate of image on screen in low resolution(0..n)
     @param  flags  Anchor flags
     @see javax.microedition.lcdui.Graphics#drawImage
     */
    public static final void drawImageAt( int imageIndex, int screenX, int screenY, int flags ) {
        graphics.drawImage( images[ imageIndex ], screenX, screenY, flags );

    }

    /**Draws a tile (one of a grid of images) onto the screen
     @param  imageIndex   Index to the raw image in the images[] array. All frames use the same raw image
     @param  screenX   X coordinate of image on screen in low resolution(0..n)
     @param  screenY   Y coordinate of image on screen in low resolution(0..n)
     @param  columns  Number of columns in the grid
     @param  rows  Number of rows in the grid
     @param  tileX  Column of the tile to draw
     @param  tileY  Row of the tile to draw
     @see javax.microedition.lcdui.Graphics#drawRegion
     */
    public static final void drawTile( int imageIndex, int screenX, int screenY, int columns, int rows, int tileX, int tileY ) {
        final Image image = images[ imageIndex ];
        final int tileWidth = image.getWidth() / columns;
        final int tileHeight= image.getHeight() / rows;

        graphics.drawRegion( image, ( ( tileX) * tileWidth),
                                          ( ( tileY ) * tileHeight), tileWidth, tileHeight,
                                          0, screenX, screenY, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * The strip holds 12 equal-width glyphs: digits 0-9 at tiles 0..9, and tile 10 stands for no
     * glyph. Digits are drawn from right to left, ending just left of x.
     */
    public static final void drawNumber( int numberIndex, int numberValue, int numberCharCount, int x, int y, int spacing, boolean zeroFill, boolean rightAligned ) {
        int digit;
        int width = ( getImageWidth( numberIndex ) / 12 );
        int tempX = x - width;

        if( rightAligned ){
            // The right-aligned path draws the single tile whose index is numberValue and returns.
            drawTile( numberIndex, tempX, y, 12, 1, numberValue, 0 );
            return;
        }

        // spacing is added only after the digit 1. The extra gap appears only when this digit is 1.
        // Example: 105 with 3 places draws 5, 0 and 1 moving left, and the space left of the 1
        // gets the extra gap.
        for( int i = 0; i < numberCharCount; ++i, tempX -= (width + ((digit == 1)?spacing:0)), numberValue /= 10 ){
            if( numberValue > 0 ){
                digit = numberValue % 10;
            } else if( numberValue == 0 && (zeroFill || i == 0) ) {
                digit = 0;
            } else {
                digit = 10;
            }
            if( digit != 10 ){
                drawTile( numberIndex, tempX, y, 12, 1, digit, 0 );
            }
        }
    }//end drawNumber

    /**Draws a region of an image onto the screen
     @param  imageIndex  Index to the image to draw
     @param  x   X coordinate of image on screen in low resolution(0..n)
     @param  y   Y coordinate of image on screen in low resolution(0..n)
     @param  x1  X offset into image in low resolution(0..n)
     @param  y1  Y offset into image in low resolution(0..n)
     @param  width Width of image to draw in low resolution
     @param  height  Height of image to draw in low resolution
     @param  flags  Transform of the region
     @see javax.microedition.lcdui.Graphics#drawRegion
     */
    public static final void drawImageRegion( int imageIndex, int x, int y, int x1, int y1, int width, int height, int flags){
        final Image image = images[imageIndex];
        graphics.drawRegion( image, x1, y1, width, height, flags, x, y, Graphics.TOP | Graphics.LEFT );
    }//end drawImageRegion

    /**Sets an audio option. Only one type at a time
     @param  option Option bits to set; 3 selects the volume level
     @param  value Value to set for that option
     */
    public static final void setAudioOption(int option, int value) {
        // Records whether sound was off, so that turning the volume up from 0 can start track 0.
        final boolean wasZero = (soundFlags & 3) == 0;
        if (option != 3 && value != 0) {
            // Any other option is a flag, so a nonzero value is turned into all ones and sets
            // every bit in the option mask.
            value = -1;
        }
        // Clears the option's bits, then sets them from value. Example: flags 63, option 3, value
        // 1 gives 61.
        soundFlags = (byte) (~option & soundFlags | (option & value));
        if (option == 3) {
            if (value == 0) {
                stopSound();
            }
            else {
                VolumeControl vc;
                if (currentPlayer != null) {
                    if (currentPlayer.getState() == Player.STARTED &&
                        (vc = (VolumeControl) currentPlayer.getControl("VolumeControl")) != null) {
                        // value must be 1..3 here, or volumeLevels throws.
                        vc.setLevel(volumeLevels[value - 1]);
                    }
                }
                // Track 0 is started only when sound goes from off to on, and only when the canvas
                // has no pending track.
                if (GameCanvas.pendingTrack == null && wasZero) {
                    playSound(0);
                }
            }
        }
    }//end setAudioOption
    /**Gets an audio option. Only one type at a time
     @param  option Option bits to get; 3 returns the volume level
     @return Value of that option
     */
    public static final int getAudioOption(int option) {
        if (option == 3) {
            // Volume returns the raw level 0..3; every other option returns 0 or 1.
            return option & soundFlags;
        }
        else {
            return ( (option & soundFlags) > 0) ? 1 : 0;
        }
    }
    /**Vibrates  the phone
     @param  time  Duration to vibrate phone in ms.
     @see javax.microedition.lcdui.Display
     */
    public static final void vibrateDevice(int time) {
        if ( (soundFlags & 4) != 0) {
            display.vibrate(time);
            Thread.yield();
        }
    }

    /**Stops currently playing sound stream
     */
    public static final void stopSound() {
        // Each step is attempted even if an earlier one throws. currentSound is reset in every
        // case.
        if (currentSound >= 0 && currentPlayer != null) {
            // Tell MMAPI to stop playing, and to release any resources used by the Player
            try {
                currentPlayer.stop();
            }
            catch (Exception e) {
            }
            try {
                currentPlayer.deallocate();
            }
            catch (Exception e) {
            }
            try {
                currentPlayer.close();
            }
            catch (Exception e) {
            }

            currentPlayer = null;
        }
        currentSound = -1;
    }

    /**Plays a sound stream
     @param  index Sound index in the <i>sounds</i> array to play
     */
    public static final void playSound(int index) {

        // Nothing plays while the volume is 0 or sound is disabled.
        if ( (soundFlags & 3) == 0 || !soundEnabled) {
            return;
        }
        // With bit 0x10 set and musicMode 1, only track 1 may play. With the bit clear, track 1
        // never plays.
        if ( (soundFlags & 0x10) != 0) {
            if (GameCanvas.musicMode == 1 && index != 1) {
                return;
            }
        }
        else if (index == 1) {
            return;
        }
        try {
            InputStream is;

            if (sounds != null && index >= 0 && index < sounds.length && sounds[index] != null) {
                // Stop what Player is currently playing.  This may be null.
                if (currentSound >= 0 && currentPlayer != null) {
                    if (currentPlayer.getState() == Player.STARTED) {
                        // A looping track 0 or 1 that is already playing is not restarted.
                        if (currentSound == index && (index == 1 || index == 0)) {
                            return;
                        }
                    }
                    // A player that has finished is released too before it is replaced.
                    stopSound();
                }

                if (sounds[index] instanceof byte[]) {
                    byte[] soundData = (byte[]) sounds[index];
                    is = new ByteArrayInputStream(soundData, 0,
                                                  soundData.length - 1);
                    Player p = null;
                    try {

                        // -1 makes the player loop until it is stopped.
                        int numberOfPlaybacks = (index == 1 || index == 0) ? -1 : 1; // tracks 0 and 1 loop endlessly
                        p = Manager.createPlayer(is, "audio/" + mimeTypes[soundData[soundData.length - 1]]);
                        p.realize();
                        p.prefetch();
                        p.addPlayerListener(instance);
                        p.setLoopCount(numberOfPlaybacks);
                        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                        if (vc != null) {
                            vc.setLevel(volumeLevels[ (soundFlags & 3) - 1]);
                        }
                        p.start();
                        currentSound = index;
                        currentPlayer = p;
                    }
                    catch (Exception ex) {

                        try {
                            p.close();
                        }
                        catch (Exception e) {
                        }

                        return; // Do not leave here until the Player has been Closed!
                    }
                    finally {
                        try {
                            is.close();
                        }
                        catch (IOException ignored) {}
                    }
                }
                else {
                    // Use this low-level method to synthesize the tone for you:
                    short[] soundData = (short[]) sounds[index];
                    try {
                        // Tone entries are note, duration in ms, and volume, as read by
                        // readSounds.
                        Manager.playTone(soundData[0], soundData[1], soundData[2]);
                    }
                    catch (Exception e) {}
                }
            }
            else if (index == 1 && currentSound >= 0) {
                stopSound();
            }
        }
        catch (Exception ignored) {}

    }//end playSound
    /**Reads a set of sounds from a DataInputStream into the internal array, <i>sounds</i>
     @param  dis DataInputStream to read from
     */

    public static final void readSounds(DataInputStream dis) throws IOException {
        // There are 16 slots; a reference index outside 0..15 throws, and the catch skips the rest
        // of that entry, which puts the stream out of step.
        sounds = new Object[16];
        Object obj = null;
        short numSounds = dis.readShort();
        while ( (numSounds--) > 0) {
            try {
                switch (dis.readByte()) {
                    case 4: // audio stream; the extra last byte is the MIME type index
                        short soundLen = dis.readShort();
                        // One extra byte is read; it holds the MIME index used by playSound.
                        byte[] soundData = new byte[soundLen + 1];
                        dis.readFully(soundData);
                        obj = soundData;
                        break;
                    case 5: // tone
                        short[] arr = new short[3];
                        arr[0] = (short) dis.readByte();
                        arr[1] = dis.readShort();
                        arr[2] = (short) dis.readByte();
                        obj = arr;
                        break;
                    default:
                        // An unknown type stops reading, and the sounds loaded so far are kept.
                        return;
                }
                short numRefs = dis.readShort();
                while ( (numRefs--) > 0) {
                    sounds[dis.readByte()] = obj;
                }
                dis.readShort(); // skip duration
            }
            catch (Exception e) {
            }
        }
    }

    //PlayerListener implementation; events are ignored
    public final void playerUpdate(Player player, String evt, Object obj) {
    }
    /**Reads sequenceData from a DataInputStream
    @param  input  DataInputStream to read from
     */
    public static final void readSequenceData(DataInputStream input) throws IOException {
        // Each note takes 5 bytes: 4 bytes read from the stream, then the channel's instrument
        // byte.
        sequenceData = new byte[input.readShort() * 5];
        int offset = 0;
        short channels = input.readShort();
        while ( (channels--) > 0) {
            short len = input.readShort();
            // The instrument byte is offset by 44; the sum wraps within a byte.
            byte instrument = (byte) (input.readByte() + 44);
            while ( (len--) > 0) {
                input.readFully(sequenceData, offset, 4);
                offset += 4;
                sequenceData[offset++] = instrument;
            }
        }
    }
}
