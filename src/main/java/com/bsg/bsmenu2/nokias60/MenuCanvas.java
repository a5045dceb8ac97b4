/*
 * Runs the menu, the loading screen and the saved-game store around a game that a subclass
 * supplies through the abstract hooks. Menu keys move the selection and call choose, which calls
 * startLoading; that sets pendingLoad and displayMode 3 and starts a thread on run. run calls the
 * matching hook with the shared gauge, then shows the menu or enters displayMode 2 and calls
 * showNotify. In the game the soft key pauses, and a second press saves when isIdleState allows
 * and returns to the menu. Text is held encoded as glyph indices of the shared static font for
 * wrapText, textWidth and drawText.
 */
package com.bsg.bsmenu2.nokias60;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one Canvas on screen. displayMode 3 shows the loading screen, 0 the menu and 2 the game,
 * which the subclass draws and runs itself.
 */
public abstract class MenuCanvas extends Canvas implements Runnable {

    /**
     * Static, so every canvas instance and the tests read and write the same mode; run,
     * keyPressed, paint and the gauge all branch on it, and the shown code sets only 0, 2 and 3.
     */
    public static int displayMode;

    /**
     * Built by the first constructor that finds it null and kept for later canvases.
     */
    public static BitmapFont font;

    /** Marks a line break in encoded text; no glyph has this index. */
    private static final char LINE_BREAK = '\uffff';

    /**
     * Printable ASCII from space to tilde in code order, so a character's glyph index is its code
     * minus 32 and glyph 0 is the space, whose height textHeight and drawText take as the line
     * height.
     */
    private static final String CHARSET =
        " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

    /** The keypad digit of each letter a to z. */
    private static final String KEYPAD_LETTERS = "22233344455566677778889999";

    private static final String STORE_NAME = "savedgame";

    /**
     * Values of pendingLoad that tell run which hook to call; LOAD_NEXT_LEVEL is package-visible
     * because MenuMIDlet's next-level command passes it to startLoading.
     */
    private static final int LOAD_ASSETS = 0;
    private static final int LOAD_NEW_GAME = 1;
    private static final int LOAD_STORED_GAME = 2;
    static final int LOAD_NEXT_LEVEL = 3;

    /** 0 placeholder, 1 paused, 2 level cleared, 3 game over, 4 level banner, 5 ending. */
    protected String[] texts = new String[6];

    /**
     * The key that pauses and leaves the game; MenuMIDlet sets it to -7 or -6 by its rightSoftKey
     * flag.
     */
    protected int softKeyCode;
    protected int score;
    protected boolean paused;
    protected CommandListener commandListener;
    protected Command menuCommand = new Command("Menu", Command.BACK, 1);
    protected Command nextLevelCommand = new Command("Next level", Command.OK, 1);

    /**
     * Set by the MenuMIDlet constructor; paint, vibrate, choose and showMenu all dereference it.
     */
    MenuMIDlet midlet;

    /**
     * One gauge is handed to every load and save hook, which report progress through setValue;
     * paint reads its value for the bar.
     */
    private final Gauge gauge = new Gauge(null, false, 100, 0) {
        public void setValue(int value) {
            super.setValue(value);
            // the loading screen shows the progress; saving in the game draws nothing
            if (displayMode == 3) {
                MenuCanvas.this.repaint();
                // serviceRepaints blocks until the queued paint is done, so the bar advances while
                // the loading thread is still working rather than only after it finishes.
                serviceRepaints();
            }
        }
    };

    /**
     * Starts as LOAD_ASSETS, so the first run, started by MenuMIDlet.startApp, loads the assets
     * and then shows the menu.
     */
    private int pendingLoad = LOAD_ASSETS;
    private int newGameDifficulty;
    private int selected;
    private boolean hasStoredGame;
    /**
     * Each entry is the keypad digit string of one code; its position is the index checkCheatKey
     * returns.
     */
    private final Vector cheatCodes = new Vector();
    /**
     * The most recent key characters, cut back to the last 16 after each miss.
     */
    private final StringBuffer typedKeys = new StringBuffer();

    public MenuCanvas() {
        if (font == null) {
            font = new BitmapFont(CHARSET);
        }
        try {
            // Each byte read is cast to one char; a missing resource or read error is swallowed by
            // the catch and leaves the unread slots of texts null.
            InputStream stream = getClass().getResourceAsStream("/texts.txt");
            StringBuffer line = new StringBuffer();
            int count = 0;
            for (int c = stream.read(); c != -1 && count < texts.length; c = stream.read()) {
                // Only a newline stores a line, so text after the last newline is dropped, and
                // reading stops once all six slots are filled; carriage returns are skipped so
                // CRLF files give the same lines.
                if (c == '\n') {
                    texts[count++] = encodeText(line.toString(), font.charset);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            stream.close();
        } catch (Exception exception) {}
    }

    /**
     * Each load hook runs on the loading thread started by startLoading or startApp, with the
     * shared gauge.
     */
    public abstract void loadAssets(Gauge gauge);

    public abstract void startNewGame(int difficulty, Gauge gauge);

    public abstract void restoreState(byte[] storeddata, Gauge gauge);

    /**
     * Also called from keyPressed on the event thread while the canvas lock is held.
     */
    public abstract byte[] saveState(Gauge gauge);

    public abstract void startLevel(Gauge gauge);

    /**
     * Checked before saving on leaving a paused game; when false nothing is written and any stored
     * game stays as it was.
     */
    public abstract boolean isIdleState();

    /**
     * Called by showMenu only when it leaves the game.
     */
    public abstract void clearEntityLists();

    /** Each character becomes its index in the charset; a newline becomes LINE_BREAK. */
    public String encodeText(String text, String charset) {
        StringBuffer encoded = new StringBuffer();
        for (int idx = 0; idx < text.length(); idx++) {
            char c = text.charAt(idx);
            encoded.append(c == '\n' ? LINE_BREAK : (char) charset.indexOf(c));
        }
        return encoded.toString();
    }

    /** Breaks encoded text between words so that no line is wider than width, where it can. */
    public String wrapText(String text, int width) {
        char space = (char) font.charset.indexOf(' ');
        int spaceWidth = font.glyphs[space].getWidth();
        StringBuffer wrapped = new StringBuffer();
        boolean lineEmpty = true;
        int lineWidth = 0;
        int start = 0;
        // The <= lets the loop take the word after the last separator, even an empty one, so empty
        // text gives empty text and each space or break yields one word.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != space && text.charAt(end) != LINE_BREAK) {
                end++;
            }
            String word = text.substring(start, end);
            int wordWidth = textWidth(word);
            // A word joins the current line after a space if it fits, else starts a new line; a
            // word wider than width on an empty line stays there unbroken. Example: width 20,
            // space 3, words of 8 and 10: 8 + 3 + 10 = 21 > 20, so the 10 starts a new line with
            // lineWidth 10.
            if (!lineEmpty && lineWidth + spaceWidth + wordWidth > width) {
                wrapped.append(LINE_BREAK);
                lineWidth = 0;
            } else if (!lineEmpty) {
                wrapped.append(space);
                lineWidth += spaceWidth;
            }
            wrapped.append(word);
            lineWidth += wordWidth;
            lineEmpty = false;
            // A break in the source is kept and starts a line with no leading space.
            if (end < text.length() && text.charAt(end) == LINE_BREAK) {
                wrapped.append(LINE_BREAK);
                lineWidth = 0;
                lineEmpty = true;
            }
            start = end + 1;
        }
        return wrapped.toString();
    }

    /** The width of the widest line. */
    public int textWidth(String text) {
        // A LINE_BREAK resets the running width, so the result is the widest line, and 0 for empty
        // text.
        int widest = 0;
        int lineWidth = 0;
        for (int idx = 0; idx < text.length(); idx++) {
            if (text.charAt(idx) == LINE_BREAK) {
                lineWidth = 0;
            } else {
                lineWidth += font.glyphs[text.charAt(idx)].getWidth();
            }
            widest = Math.max(widest, lineWidth);
        }
        return widest;
    }

    /**
     * Breaks plus one, so empty text is still one line high; every glyph takes the phone font's
     * height, so glyph 0 serves for all.
     */
    public int textHeight(String text) {
        int lines = 1;
        for (int idx = 0; idx < text.length(); idx++) {
            if (text.charAt(idx) == LINE_BREAK) {
                lines++;
            }
        }
        return lines * font.glyphs[0].getHeight();
    }

    /** Draws encoded text line by line from y down; with HCENTER in anchor each line centres on x. */
    public void drawText(Graphics g, String text, Image[] glyphs, int x, int y, int anchor) {
        int start = 0;
        // Same <= pattern as wrapText, so text ending in a break still moves y past an empty last
        // line.
        while (start <= text.length()) {
            int end = text.indexOf(LINE_BREAK, start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX = x - textWidth(line) / 2;
            }
            for (int idx = 0; idx < line.length(); idx++) {
                g.drawImage(glyphs[line.charAt(idx)], lineX, y, Graphics.TOP | Graphics.LEFT);
                lineX += glyphs[line.charAt(idx)].getWidth();
            }
            y += glyphs[0].getHeight();
            start = end + 1;
        }
    }

    /**
     * Builds an Image from an indexed-colour buffer: header length (2 bytes), width and height (2
     * each), type, colour count, RGB palette, then one palette index per pixel. Type 195 makes
     * index 0 transparent.
     */
    public static Image createImage(byte[] data) {
        // The header length counts from byte 2, so pixels start that many bytes plus 2 in.
        // Example: with 2 colours the header after the length field is 6 + 6 = 12 bytes, so pixels
        // start at 14, right after the palette's last byte at 13.
        int pixelStart = ((data[0] & 0xff) << 8 | (data[1] & 0xff)) + 2;
        int width = (data[2] & 0xff) << 8 | (data[3] & 0xff);
        int height = (data[4] & 0xff) << 8 | (data[5] & 0xff);
        boolean transparent = (data[6] & 0xff) == 195;
        // The colour count is one unsigned byte, so at most 255 entries; each is 3 bytes of red,
        // green and blue, made opaque.
        int[] colours = new int[data[7] & 0xff];
        for (int idx = 0; idx < colours.length; idx++) {
            colours[idx] = 0xff000000 | (data[8 + idx * 3] & 0xff) << 16 | (data[9 + idx * 3] & 0xff) << 8 | (data[10 + idx * 3] & 0xff);
        }
        if (transparent) {
            // createRGBImage honours this zero alpha only because transparent is also passed as
            // processAlpha below.
            colours[0] = 0;
        }
        int[] rgb = new int[width * height];
        for (int idx = 0; idx < rgb.length; idx++) {
            // Each pixel byte indexes the palette, so every index must be below the colour count.
            rgb[idx] = colours[data[pixelStart + idx] & 0xff];
        }
        return Image.createRGBImage(rgb, width, height, transparent);
    }

    /** A cheat code is typed on the keypad's letters: 2 abc, 3 def, ... 9 wxyz. */
    public void addCheatCode(String code) {
        StringBuffer keys = new StringBuffer();
        for (int idx = 0; idx < code.length(); idx++) {
            // Only lowercase a to z may appear: the letter minus 'a' indexes the 26 digits, so 'c'
            // gives '2' and 's' gives '7'.
            keys.append(KEYPAD_LETTERS.charAt(code.charAt(idx) - 'a'));
        }
        cheatCodes.addElement(keys.toString());
    }

    /** Returns the index of the cheat code that this key completes, else -1. */
    public int checkCheatKey(int keyCode) {
        // Number keys report their character codes (KEY_NUM0 is 48), so the cast appends the digit
        // itself, matching the strings from addCheatCode.
        typedKeys.append((char) keyCode);
        String typed = typedKeys.toString();
        for (int idx = 0; idx < cheatCodes.size(); idx++) {
            // Codes are tried in the order added and the first whose digits end the typed keys
            // wins; clearing on a match keeps its last keys from counting toward another code.
            if (typed.endsWith((String) cheatCodes.elementAt(idx))) {
                typedKeys.setLength(0);
                return idx;
            }
        }
        // The check runs before this trim, so at most 17 keys are compared and a longer code can
        // never match.
        if (typedKeys.length() > 16) {
            typedKeys.deleteCharAt(0);
        }
        return -1;
    }

    public void vibrate(int strength, int milliseconds) {
        Display.getDisplay(midlet).vibrate(milliseconds);
    }

    public void playSound(Object sound) {
        // Any non-null sound must be of the Sound class; play(1) plays it once.
        if (sound != null) {
            ((Sound) sound).play(1);
        }
    }

    public void paint(Graphics g) {
        // Example: a gauge at 50 of 100 gives 50 * 87 / 100 = 43 tabs.
        if (displayMode == 3) {
            // 87 two-pixel tabs fill the bar
            midlet.drawGradientBar(g, gauge.getValue() * 87 / gauge.getMaxValue());
            return;
        }
        g.setColor(midlet.backgroundColour);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The text takes the other page's colour against this page's background, so colours needs
        // at least two entries.
        g.setColor(midlet.colours[1 - midlet.menuPage]);
        Font phoneFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(phoneFont);
        String[] items = menuItems();
        int lineHeight = phoneFont.getHeight() + 8;
        // Centres the block of rows, each the font height plus 8 with the text 4 px down. Example:
        // 3 items, a 12 px font and a 208 px screen give rows of 20 and top (208 - 60) / 2 = 74.
        int top = (getHeight() - items.length * lineHeight) / 2;
        for (int idx = 0; idx < items.length; idx++) {
            int y = top + idx * lineHeight;
            g.drawString(items[idx], getWidth() / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            if (idx == selected) {
                // The box spans x 20 to width - 21 and the whole row height.
                g.drawRect(20, y, getWidth() - 41, lineHeight - 1);
            }
        }
    }

    /** The loading thread: runs the pending load, then shows the menu or starts the game. */
    public void run() {
        // Runs on its own thread, so a long hook keeps the event thread free while the gauge
        // repaints the loading screen.
        if (pendingLoad == LOAD_ASSETS) {
            loadAssets(gauge);
        } else if (pendingLoad == LOAD_NEW_GAME) {
            startNewGame(newGameDifficulty, gauge);
        } else if (pendingLoad == LOAD_STORED_GAME) {
            restoreState(readStoredGame(), gauge);
        } else {
            startLevel(gauge);
        }
        gauge.setValue(gauge.getMaxValue());
        if (pendingLoad == LOAD_ASSETS) {
            showMenu();
        } else {
            displayMode = 2;
            // A new, stored or next-level load enters the game with displayMode 2 and calls
            // showNotify to start it.
            showNotify();
        }
        repaint();
    }

    public void keyPressed(int keyCode) {
        if (displayMode == 2) {
            // Holds the canvas's lock so the pause, save and resume below don't interleave with
            // other code synchronized on the canvas.
            synchronized (this) {
                // Soft key while paused saves, if isIdleState allows, and leaves; soft key in play
                // pauses; any other key while paused resumes; other keys in play are not handled
                // here.
                if (keyCode == softKeyCode && paused) {
                    if (isIdleState()) {
                        writeStoredGame(saveState(gauge));
                    }
                    showMenu();
                } else if (keyCode == softKeyCode) {
                    pause();
                } else if (paused) {
                    paused = false;
                    showNotify();
                }
            }
            return;
        }
        if (displayMode != 0) {
            return;
        }
        int items = menuItems().length;
        int action = getGameAction(keyCode);
        // Keys 2, 8 and 5 also work as up, down and fire.
        if (action == UP || keyCode == KEY_NUM2) {
            // Up and down wrap: with 3 items, up from 0 gives (0 + 3 - 1) % 3 = 2.
            selected = (selected + items - 1) % items;
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            selected = (selected + 1) % items;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            choose();
        }
        repaint();
    }

    private String[] menuItems() {
        if (midlet.menuPage == 1) {
            return new String[]{"Easy", "Normal", "Hard"};
        }
        if (hasStoredGame) {
            return new String[]{"Continue", "New game", "Exit"};
        }
        return new String[]{"New game", "Exit"};
    }

    private void choose() {
        if (midlet.menuPage == 1) {
            // The row index is the difficulty passed to startNewGame: 0 Easy, 1 Normal, 2 Hard.
            newGameDifficulty = selected;
            startLoading(LOAD_NEW_GAME);
            return;
        }
        // Without Continue the rows shift by one, so item uses the three-row numbering 0 Continue,
        // 1 New game, 2 Exit. Example: no stored game, selected 1 (Exit) gives item 2.
        int item = hasStoredGame ? selected : selected + 1;
        if (item == 0) {
            startLoading(LOAD_STORED_GAME);
        } else if (item == 1) {
            // Opens the difficulty page with its first row selected.
            selected = 0;
            midlet.menuPage = 1;
            midlet.updateBackground();
        } else {
            midlet.notifyDestroyed();
        }
    }

    void startLoading(int load) {
        // hideNotify stops the game loop first; pendingLoad is set before the thread starts so run
        // reads the new value.
        hideNotify();
        gauge.setValue(0);
        pendingLoad = load;
        displayMode = 3;
        new Thread(this).start();
    }

    /** Stops the game loop and shows the game's "Paused" box until a key resumes it. */
    void pause() {
        // Only a running, unpaused game pauses, so repeated calls from keys or pauseApp do nothing
        // more.
        if (displayMode == 2 && !paused) {
            paused = true;
            hideNotify();
            repaint();
        }
    }

    void showMenu() {
        hideNotify();
        // Entities are cleared only when leaving the game, not when the menu first appears after
        // loading assets.
        if (displayMode == 2) {
            clearEntityLists();
        }
        paused = false;
        displayMode = 0;
        selected = 0;
        // Rechecked each time, so a save just written or deleted shows as Continue or not.
        hasStoredGame = readStoredGame() != null;
        midlet.menuPage = 0;
        midlet.updateBackground();
    }

    private byte[] readStoredGame() {
        try {
            // Passing false makes opening a missing store throw, so no store, no record 1 or any
            // other failure returns null.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            // Record 1 is the only record: writeStoredGame deletes the store before adding, and
            // the first record added to a new store gets ID 1.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    private void writeStoredGame(byte[] data) {
        // Deleting first keeps a single record with ID 1 for readStoredGame; a failure below,
        // including null data, is swallowed and leaves no stored game.
        deleteStoredGame();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception exception) {}
    }

    void deleteStoredGame() {
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (Exception exception) {}
    }
}
