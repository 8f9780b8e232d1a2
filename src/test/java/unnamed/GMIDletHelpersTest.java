/*
 * Tests GMIDlet's static readers and drawers on data built here: strings, single images, frame
 * sets stored as a base PNG plus byte patches, sound tables and sequence data. It also covers
 * tile, region and number drawing, and the audio-option, playback and vibration gates. Each stream
 * is written through a DataOutputStream and read back with written(), and most end with 12345 so a
 * test can prove the reader took exactly its entry. Audio statics are reset before each test, and
 * the player and device are swapped for reflective proxies that record their calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * GMIDlet's static asset, drawing and audio helpers on data built here. MicroEmulator runs a
 * MIDlet to bring up the device that images need; the helpers' statics are this class loader's.
 */
public class GMIDletHelpersTest {

    /**
     * BASE colours a frame set's base frame, and RED, GREEN and BLUE its patched frames. WHITE is
     * what an untouched pixel of a new mutable image reads.
     */
    private static final int BASE = 0x102030, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    @BeforeClass
    public static void bringUpTheDevice() {
        // Images need the emulator's device, which only a running MIDlet brings up. Waiting for
        // the demo's first line makes sure the device exists.
        Emulator.start("com.norbelio.pas.test.RecordStoreDemo");
        Emulator.waitFor("Next Record ID = 1\n");
    }

    @Before
    public void resetAudio() {
        // 63 sets bits 0 to 5. Putting every audio static back stops one test's changes from
        // gating the next.
        GMIDlet.soundFlags = 63;
        GMIDlet.soundEnabled = true;
        GMIDlet.currentSound = -1;
        GameCanvas.musicMode = 0;
    }

    private DataInputStream written() {
        // Reads back everything written so far, starting at the first byte.
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * A 2x2 palette PNG of one colour that is not a grey (a grey one is written without a palette):
     * PNGs of other colours differ only in palette and CRC bytes.
     */
    private static byte[] png(int rgb) throws IOException {
        // The one-entry palette means every pixel of the new image, all index 0, takes this
        // colour.
        IndexColorModel palette = new IndexColorModel(8, 1, new byte[] {(byte) (rgb >> 16)},
                new byte[] {(byte) (rgb >> 8)}, new byte[] {(byte) rgb});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // All PNGs here are 2x2 with a one-entry palette, so they have the same length and
        // writePatch can compare them byte for byte.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED, palette), "png", png);
        return png.toByteArray();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB returns ARGB, so the mask drops alpha to compare with the RGB constants.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Writes a frame's patch: the bytes where frame differs from base, as (offset, value) pairs. */
    private void writePatch(byte[] base, byte[] frame, boolean longCount) throws IOException {
        List offsets = new ArrayList();
        // Only base.length bytes are compared, so frame must be at least as long as base.
        for (int i = 0; i < base.length; i++) {
            if (base[i] != frame[i]) {
                offsets.add(new Integer(i));
            }
        }
        // The long form is a zero byte followed by a short count. The short form is the count in
        // one byte. For example, three changed bytes in short form give 03, then three pairs of a
        // two-byte offset and one new byte.
        if (longCount) {
            out.writeByte(0);
            out.writeShort(offsets.size());
        } else {
            out.writeByte(offsets.size());
        }
        for (int i = 0; i < offsets.size(); i++) {
            int offset = ((Integer) offsets.get(i)).intValue();
            out.writeShort(offset);
            out.writeByte(frame[offset]);
        }
    }

    /** A set of four frames: the base, then red, green and blue; the stream ends with 12345. */
    private void writeFrameSet() throws IOException {
        byte[] base = png(BASE);
        // Type byte 0x02 starts the set. Next come the base's length and bytes, then a frame count
        // of 4 that includes the base.
        out.writeByte(0x02);
        out.writeShort(base.length);
        out.write(base);
        out.writeShort(4);
        // The first patch uses the long count form and the other two the short form, so the reader
        // is tested on both.
        writePatch(base, png(RED), true);
        writePatch(base, png(GREEN), false);
        writePatch(base, png(BLUE), false);
        // The marker follows the last patch.
        out.writeInt(12345);
    }

    @Test
    public void readsStringsAndImages() throws IOException {
        // A count of 2 followed by two UTF strings.
        out.writeShort(2);
        out.writeUTF("one");
        out.writeUTF("two");
        byte[] red = png(RED);
        // Each image entry is a type byte, a short length and that many PNG bytes. The second
        // entry, of length 0, is the empty one.
        out.writeByte(0);
        out.writeShort(red.length);
        out.write(red);
        out.writeByte(0);
        out.writeShort(0);
        DataInputStream in = written();

        assertArrayEquals(new String[] {"one", "two"}, GMIDlet.readStrings(in));
        // The assertions expect imageCount to be the first argument, and both arrays to have 2 + 1
        // = 3 slots.
        GMIDlet.initImages(2, 1);
        assertEquals(2, GMIDlet.imageCount);
        assertEquals(3, GMIDlet.images.length);
        assertEquals(3, GMIDlet.imageFlags.length);
        // Filling slot 2 first makes the clearing by the empty entry visible.
        GMIDlet.images[2] = Image.createImage(1, 1);

        // The decoded image goes into slot 1, and the same object is returned.
        assertSame(GMIDlet.readImage(in, 1), GMIDlet.images[1]);
        assertEquals(2, GMIDlet.getImageWidth(1));
        assertEquals(2, GMIDlet.getImageHeight(1));
        assertEquals(RED, pixel(GMIDlet.images[1], 1, 1));
        // an empty entry clears the slot
        assertNull(GMIDlet.readImage(in, 2));
        assertNull(GMIDlet.images[2]);
    }

    @Test
    public void readsASingleFrame() throws IOException {
        byte[] red = png(RED);
        out.writeByte(0x04);
        out.writeShort(red.length);
        out.write(red);
        out.writeInt(12345);
        DataInputStream in = written();
        GMIDlet.initImages(1, 0);

        // The single frame goes into slot 0.
        GMIDlet.readFrames(in, 0, 0, false);
        assertEquals(RED, pixel(GMIDlet.images[0], 0, 0));
        // one frame, type bit 0x4 sets 0x80
        assertEquals((byte) 0x81, GMIDlet.imageFlags[0]);
        // The marker still follows, so the reader consumed exactly one entry.
        assertEquals(12345, in.readInt());
    }

    @Test
    public void readsOneFrameOfASet() throws IOException {
        writeFrameSet();
        DataInputStream in = written();
        // Five slots leave room for slot 1 plus frame offset 2.
        GMIDlet.initImages(5, 0);

        // Slot 1, frame 2: the green frame lands in slot 1 + 2 = 3, and slot 1 only gets flag 4.
        GMIDlet.readFrames(in, 1, 2, true);
        // the frame's own slot, the base with only its patch; the other patches skipped
        assertEquals(GREEN, pixel(GMIDlet.images[3], 0, 0));
        assertNull(GMIDlet.images[1]);
        assertEquals(4, GMIDlet.imageFlags[1]);
        assertEquals(12345, in.readInt());
    }

    @Test
    public void readsAWholeSet() throws IOException {
        writeFrameSet();
        DataInputStream in = written();
        GMIDlet.initImages(4, 0);

        // Frame -1 reads all four frames into slots 0 to 3, each one the base with its own patch.
        // The pixel at (1, 0) is compared against the expected colour.
        GMIDlet.readFrames(in, 0, -1, true);
        int[] colours = {BASE, RED, GREEN, BLUE};
        for (int f = 0; f < 4; f++) {
            assertEquals("frame " + f, colours[f], pixel(GMIDlet.images[f], 1, 0));
        }
        assertEquals(12345, in.readInt());
    }

    @Test
    public void readsSoundsUntilAnUnknownType() throws IOException {
        out.writeShort(3);
        out.writeByte(4);
        out.writeShort(3);
        out.write(new byte[] {7, 8, 9, 1});
        out.writeShort(2);
        out.writeByte(0);
        out.writeByte(3);
        out.writeShort(500);
        out.writeByte(5);
        out.writeByte(60);
        out.writeShort(250);
        out.writeByte(90);
        out.writeShort(1);
        out.writeByte(5);
        out.writeShort(250);
        out.writeByte(6);
        out.writeInt(12345);
        DataInputStream in = written();

        // The table always has 16 slots. The first entry fills slots 0 and 3 with one array and
        // slot 5 gets a short array. Slot 1 is never written and stays null. Reading stops at the
        // type byte 6 and leaves the marker unread.
        GMIDlet.readSounds(in);
        assertEquals(16, GMIDlet.sounds.length);
        // a stream keeps its trailing MIME index byte
        assertArrayEquals(new byte[] {7, 8, 9, 1}, (byte[]) GMIDlet.sounds[0]);
        assertSame(GMIDlet.sounds[0], GMIDlet.sounds[3]);
        assertArrayEquals(new short[] {60, 250, 90}, (short[]) GMIDlet.sounds[5]);
        assertNull(GMIDlet.sounds[1]);
        assertEquals(12345, in.readInt());
    }

    @Test
    public void readsSequenceData() throws IOException {
        out.writeShort(3);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(10);
        out.write(new byte[] {1, 2, 3, 4});
        out.writeShort(2);
        out.writeByte(100);
        out.write(new byte[] {5, 6, 7, 8, 9, 10, 11, 12});

        // The assertion fixes the exact output: the input bytes in groups of four, each followed
        // by a value that the reader adds.
        GMIDlet.readSequenceData(written());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 54, 5, 6, 7, 8, (byte) 144, 9, 10, 11, 12, (byte) 144},
                GMIDlet.sequenceData);
    }

    /** A strip of 12 one-pixel glyphs, glyph i of colour 0x101010 * (i + 1). */
    private static Image strip() {
        // Glyph 0 is 0x101010 and glyph 11 is 0xC0C0C0, so every glyph's colour is distinct.
        int[] rgb = new int[12];
        for (int i = 0; i < 12; i++) {
            rgb[i] = 0x101010 * (i + 1);
        }
        return Image.createRGBImage(rgb, 12, 1, false);
    }

    private static Image canvas(int width) {
        Image screen = Image.createImage(width, 4);
        // The drawing helpers paint through GMIDlet.graphics. Pointing it at a mutable image lets
        // the test read back drawn pixels.
        GMIDlet.graphics = screen.getGraphics();
        return screen;
    }

    @Test
    public void drawsImagesTilesAndRegions() {
        GMIDlet.initImages(1, 0);
        GMIDlet.images[0] = strip();
        Image screen = canvas(20);

        // The whole 12-pixel strip is drawn from (2, 1), putting glyph 0 at x 2 and glyph 11 at x
        // 13.
        GMIDlet.drawImageAt(0, 2, 1, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x101010, pixel(screen, 2, 1));
        assertEquals(0xC0C0C0, pixel(screen, 13, 1));

        // Tile 2, three pixels wide, drawn at (5, 3).
        GMIDlet.drawTile(0, 5, 3, 4, 1, 2, 0);
        // tiles of 3 pixels: tile 2 holds glyphs 6..8
        assertEquals(0x707070, pixel(screen, 5, 3));
        assertEquals(0x909090, pixel(screen, 7, 3));
        // x 8 stays white, so only the tile's width is drawn.
        assertEquals(WHITE, pixel(screen, 8, 3));

        // Source x 4, width 2, drawn at (0, 0): glyphs 4 and 5.
        GMIDlet.drawImageRegion(0, 0, 0, 4, 0, 2, 1, 0);
        assertEquals(0x505050, pixel(screen, 0, 0));
        assertEquals(0x606060, pixel(screen, 1, 0));
    }

    @Test
    public void drawsNumbersRightToLeft() {
        GMIDlet.initImages(1, 0);
        GMIDlet.images[0] = strip();
        Image screen = canvas(12);

        // 105 in 4 places, zero filled, ending left of x = 10; a 1 adds the spacing of 2 after it
        GMIDlet.drawNumber(0, 105, 4, 10, 0, 2, true, false);
        // Right to left, digit d uses glyph d: 5 (0x606060) at x 9, 0 at x 8 and 1 at x 7. The
        // spacing then skips x 6 and 5, and the fill zero lands at x 4.
        int[] expected = {WHITE, WHITE, WHITE, WHITE, 0x101010, WHITE, WHITE, 0x202020, 0x101010, 0x606060, WHITE};
        for (int x = 0; x < expected.length; x++) {
            assertEquals("x " + x, expected[x], pixel(screen, x, 0));
        }

        // without zero fill the places left of the number get the blank glyph; 0 is drawn once
        screen = canvas(12);
        GMIDlet.drawNumber(0, 0, 3, 10, 0, 2, false, false);
        for (int x = 0; x < 11; x++) {
            // Only x 9 holds glyph 0. The blank places to its left leave the canvas white.
            assertEquals("x " + x, x == 9 ? 0x101010 : WHITE, pixel(screen, x, 0));
        }
    }

    /** A player in the given state that records what it is asked to do. */
    private static Player player(final List calls, final int state) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        // getState reports the given state. Every other Player method returns
                        // null, which suits the void ones, and each call's name is added in order.
                        return method.getName().equals("getState") ? new Integer(state) : null;
                    }
                });
    }

    private static void setPlayer(Player player) throws Exception {
        // currentPlayer is private, so it is set by reflection.
        Field current = GMIDlet.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        current.set(null, player);
    }

    @Test
    public void setsAndGetsAudioOptions() throws Exception {
        // From 63 this clears only the bit of value 2, giving 61, and option 3 then reads 1.
        GMIDlet.setAudioOption(3, 1);
        assertEquals(61, GMIDlet.soundFlags);
        assertEquals(1, GMIDlet.getAudioOption(3));

        GMIDlet.soundFlags = 3;
        GMIDlet.setAudioOption(0x14, 2);
        // a flag value sets every bit of its mask
        assertEquals(0x17, GMIDlet.soundFlags);
        // With mask 0x14 set, option 4 reads 1. Value 0 then clears it.
        assertEquals(1, GMIDlet.getAudioOption(4));
        GMIDlet.setAudioOption(4, 0);
        assertEquals(0, GMIDlet.getAudioOption(4));

        // volume 0 stops the sound: the player is stopped and closed, currentSound reset
        List calls = new ArrayList();
        // A STARTED player must be stopped, deallocated and closed in that order, without being
        // asked its state.
        setPlayer(player(calls, Player.STARTED));
        GMIDlet.currentSound = 2;
        GMIDlet.setAudioOption(3, 0);
        assertEquals(-1, GMIDlet.currentSound);
        assertEquals(0, GMIDlet.getAudioOption(3));
        assertEquals("[stop, deallocate, close]", calls.toString());
    }

    /** Whether playSound(index) gets past its gates: it then stops the track that plays. */
    private static boolean plays(int index) throws Exception {
        GMIDlet.sounds = new Object[16];
        GMIDlet.sounds[index] = new byte[] {0, 99};
        setPlayer(player(new ArrayList(), Player.STARTED));
        GMIDlet.currentSound = 7;
        GMIDlet.playSound(index);
        // currentSound changes from 7 only if the gates were passed.
        return GMIDlet.currentSound != 7;
    }

    @Test
    public void playSoundKeepsToItsGates() throws Exception {
        assertEquals(true, plays(2));
        // 60 is 63 with bits 0 and 1 cleared, which the assertion below calls volume 0.
        GMIDlet.soundFlags = 60;
        assertEquals("volume 0", false, plays(2));
        GMIDlet.soundFlags = 63;
        GMIDlet.soundEnabled = false;
        assertEquals("sound not enabled", false, plays(2));
        GMIDlet.soundEnabled = true;

        // With musicMode 1 and bit 0x10 set, only track 1 plays. Clearing 0x10 blocks track 1 as
        // well.
        GameCanvas.musicMode = 1;
        assertEquals("menu track bit and music mode 1", false, plays(2));
        assertEquals(true, plays(1));
        GMIDlet.soundFlags = 63 & ~0x10;
        assertEquals("track 1 without the menu track bit", false, plays(1));
    }

    @Test
    public void playSoundReleasesAOneShotSoundThatHasFinished() throws Exception {
        // a one-shot sound that played to its end is back in PREFETCHED
        List calls = new ArrayList();
        GMIDlet.sounds = new Object[16];
        GMIDlet.sounds[3] = new byte[] {0, 99};
        // For a PREFETCHED player, its state is read first and only then is it stopped and
        // released.
        setPlayer(player(calls, Player.PREFETCHED));
        GMIDlet.currentSound = 2;
        GMIDlet.playSound(3);
        assertEquals("[getState, stop, deallocate, close]", calls.toString());
    }

    @Test
    public void vibratesOnlyWithItsBitSet() throws Exception {
        final List calls = new ArrayList();
        Field deviceField = DeviceFactory.class.getDeclaredField("device");
        deviceField.setAccessible(true);
        final Device device = DeviceFactory.getDevice();
        // A proxy replaces DeviceFactory's private device field. It records each vibrate duration
        // and passes every other call on to the real device.
        deviceField.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("vibrate")) {
                            calls.add(args[0]);
                            return Boolean.TRUE;
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            // GMIDlet.display is pointed at the running MIDlet's Display before vibrating.
            GMIDlet.display = javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) Emulator.midlet());
            // With the bit of value 4 cleared, the 100 ms call must not reach the device.
            GMIDlet.soundFlags = 63 & ~4;
            GMIDlet.vibrateDevice(100);
            GMIDlet.soundFlags = 63;
            GMIDlet.vibrateDevice(200);
        } finally {
            // Restoring the real device in finally keeps other tests off the proxy, even when a
            // call fails.
            deviceField.set(null, device);
        }
        assertEquals("[200]", calls.toString());
    }
}
