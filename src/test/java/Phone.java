import com.bsg.bsmenu2.nokias60.MenuCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts IBP2 headless in MicroEmulator, as the phone starts it, and plays it: keys on its canvas,
 * ticks through renderFrame(null), and reads back what it paints and what saveState records.
 */
public abstract class Phone {

    static final int SOFT_KEY = -6, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    /** The row of the land levels' ground surface. */
    static final int GROUND = 7;

    static IBP2 midlet;
    static AnimalSwimCanvas canvas;
    static final Gauge gauge = new Gauge(null, false, 100, 0);

    @BeforeClass
    public static void startPhone() throws Exception {
        new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "IBP2"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof IBP2);
        midlet = (IBP2) MIDletBridge.getCurrentMIDlet();
        // IBP2's class set displayMode 3; the menu follows the load
        waitFor(() -> MenuCanvas.displayMode == 0);
        canvas = (AnimalSwimCanvas) Display.getDisplay(midlet).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        for (int tries = 0; tries < 200 && !condition.holds(); tries++) {
            Thread.sleep(50);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void type(String keys) {
        for (int idx = 0; idx < keys.length(); idx++) {
            press(keys.charAt(idx));
        }
    }

    static void tick(int ticks) {
        for (int idx = 0; idx < ticks; idx++) {
            canvas.renderFrame(null);
        }
    }

    /** Holds a key for some ticks, then lets it go. */
    static void hold(int key, int ticks) {
        canvas.keyPressed(key);
        tick(ticks);
        canvas.keyReleased(key);
    }

    /** With the game loop running: whether the player moves within three seconds of right being held. */
    static boolean movesWhenRightIsHeld() throws Exception {
        int x = save().player(Saved.X);
        canvas.keyPressed(RIGHT);
        for (int idx = 0; idx < 30 && save().player(Saved.X) == x; idx++) {
            Thread.sleep(100);
        }
        canvas.keyReleased(RIGHT);
        return save().player(Saved.X) != x;
    }

    /** Waits for the loading thread to start the game, then stops the game loop so the test ticks it. */
    static void waitForGame() throws Exception {
        waitFor(() -> MenuCanvas.displayMode == 2);
        Thread.sleep(300);
        canvas.hideNotify();
    }

    /** From the menu (leaving a game first): New game, then the difficulty. */
    static void newGame(int difficulty) throws Exception {
        while (MenuCanvas.displayMode != 0) {
            press(SOFT_KEY);
        }
        if (shows(screen(), "Continue", 0, 0, 176, 220)) {
            press(DOWN);
        }
        press(FIRE);
        for (int idx = 0; idx < difficulty; idx++) {
            press(DOWN);
        }
        press(FIRE);
        waitForGame();
    }

    /** A new game on the given level, past its banner. */
    static void play(int difficulty, int level) throws Exception {
        newGame(difficulty);
        for (int idx = 0; idx < level; idx++) {
            canvas.startLevel(gauge);
        }
        tick(16);
    }

    /** Restores the game from a changed copy of its own saved record. */
    static void restore(Saved saved) throws IOException {
        canvas.restoreState(saved.bytes(), gauge);
    }

    /** Puts the player at a place of the level, in tiles, and lets him settle. */
    static void place(int col, int row) throws IOException {
        placeAt(col * 1024, row * 1024);
    }

    static void placeAt(int x, int y) throws IOException {
        setPlayer(Saved.X, x, Saved.Y, y);
        tick(8);
    }

    /** Restores the game with some of the player's fields changed: pairs of field and value. */
    static void setPlayer(int... fieldsAndValues) throws IOException {
        Saved saved = save();
        for (int idx = 0; idx < fieldsAndValues.length; idx += 2) {
            saved.set(Saved.PLAYER + fieldsAndValues[idx], fieldsAndValues[idx + 1]);
        }
        restore(saved);
    }

    static Saved save() throws IOException {
        return new Saved(canvas.saveState(gauge));
    }

    static int[] screen() {
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int count(int[] screen, int colour) {
        int count = 0;
        for (int pixel : screen) {
            if ((pixel & 0xffffff) == colour) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether text, in the game's font, stands anywhere inside the given rectangle: dark where the
     * glyphs have ink, light around it.
     */
    static boolean shows(int[] screen, String text, int left, int top, int right, int bottom) {
        String encoded = canvas.encodeText(text, MenuCanvas.font.charset);
        int width = canvas.textWidth(encoded);
        int height = canvas.textHeight(encoded);
        boolean[] ink = new boolean[width * height];
        int x0 = 0;
        for (int idx = 0; idx < encoded.length(); idx++) {
            Image glyph = MenuCanvas.font.glyphs[encoded.charAt(idx)];
            int[] pixels = new int[glyph.getWidth() * height];
            glyph.getRGB(pixels, 0, glyph.getWidth(), 0, 0, glyph.getWidth(), height);
            for (int px = 0; px < pixels.length; px++) {
                ink[px / glyph.getWidth() * width + x0 + px % glyph.getWidth()] = pixels[px] >>> 24 != 0;
            }
            x0 += glyph.getWidth();
        }
        for (int y = top; y <= bottom - height; y++) {
            for (int x = left; x <= right - width; x++) {
                int px = 0;
                while (px < ink.length && ink[px] == dark(screen[(y + px / width) * 176 + x + px % width])) {
                    px++;
                }
                if (px == ink.length) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean dark(int colour) {
        return (colour >> 16 & 0xff) + (colour >> 8 & 0xff) + (colour & 0xff) < 3 * 128;
    }

    /** The record saveState writes: header, player, entities, tile types, then every mover field. */
    static final class Saved {
        static final int LEVEL = 0, INVULNERABLE = 4, MAX_HEALTH = 6, CAMERA_Y = 8, DIFFICULTY = 11, PLAYER = 15;
        static final int X = 0, Y = 1, VX = 2, VY = 3, HEALTH = 4, LIVES = 5, SCORE = 6, AMMO = 11;

        final int[] values = new int[PLAYER + 13];
        final List<int[]> entities = new ArrayList<>();
        final byte[] record;
        int[][] movers;

        Saved(byte[] record) throws IOException {
            this.record = record;
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
            for (int idx = 0; idx < values.length; idx++) {
                values[idx] = idx >= 1 && idx <= 4 ? (data.readBoolean() ? 1 : 0) : data.readInt();
            }
            int count = data.readInt();
            for (int idx = 0; idx < count; idx++) {
                int type = data.readInt();
                int[] fields = new int[type <= 2 ? 12 : type == 3 ? 15 : type == 5 ? 5 : 17];
                for (int field = 0; field < fields.length; field++) {
                    fields[field] = data.readInt();
                }
                int[] entity = new int[fields.length + 1];
                entity[0] = type;
                System.arraycopy(fields, 0, entity, 1, fields.length);
                entities.add(entity);
            }
            for (int count16 = 1; count16 < 60 && movers == null; count16++) {
                movers = movers(count16);
            }
        }

        /** The movers sit at the record's end: their count of fields, then (mover, field, value). */
        private int[][] movers(int count) throws IOException {
            int start = record.length - 4 - count * 16 * 12;
            if (start < 0) {
                return new int[0][];
            }
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(record, start, record.length - start));
            if (data.readInt() != count * 16) {
                return null;
            }
            int[][] movers = new int[count][16];
            for (int idx = 0; idx < count * 16; idx++) {
                if (data.readInt() != idx / 16 || data.readInt() != idx % 16) {
                    return null;
                }
                movers[idx / 16][idx % 16] = data.readInt();
            }
            return movers;
        }

        int get(int idx) {
            return values[idx];
        }

        int player(int field) {
            return values[PLAYER + field];
        }

        List<int[]> entities(int type) {
            List<int[]> found = new ArrayList<>();
            for (int[] entity : entities) {
                if (entity[0] == type) {
                    found.add(entity);
                }
            }
            return found;
        }

        void set(int idx, int value) {
            values[idx] = value;
        }

        /** The record with the changed values written back. */
        byte[] bytes() {
            byte[] changed = record.clone();
            for (int idx = 0, pos = 0; idx < values.length; idx++) {
                if (idx >= 1 && idx <= 4) {
                    changed[pos++] = (byte) values[idx];
                } else {
                    for (int shift = 24; shift >= 0; shift -= 8) {
                        changed[pos++] = (byte) (values[idx] >> shift);
                    }
                }
            }
            return changed;
        }
    }
}
