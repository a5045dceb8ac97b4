package com.bsg.bsmenu2.nokias60;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that shows the menu canvas and listens to its commands. The canvas stays on screen
 * throughout; the game loop is stopped and started through the canvas's hideNotify and showNotify.
 */
public abstract class MenuMIDlet extends MIDlet implements CommandListener {

    /** The game canvas. */
    protected MenuCanvas canvas;

    /** The menu page shown: 0 main, 1 difficulty. */
    protected int menuPage;

    /** The menu's background colour. */
    protected int backgroundColour;

    final int[] colours;

    private boolean started;

    public MenuMIDlet(MenuCanvas canvas, boolean fullScreen, boolean rightSoftKey, int[] colours) {
        this.canvas = canvas;
        this.colours = colours;
        canvas.midlet = this;
        canvas.commandListener = this;
        canvas.softKeyCode = rightSoftKey ? -7 : -6;
        canvas.setFullScreenMode(fullScreen);
        updateBackground();
    }

    public void updateBackground() {
        backgroundColour = colours[menuPage];
        canvas.repaint();
    }

    public abstract void drawGradientBar(Graphics g, int nbTab);

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        if (!started) {
            started = true;
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {}

    public void commandAction(Command command, Displayable displayable) {
        if (command == canvas.menuCommand) {
            canvas.deleteStoredGame();
            canvas.showMenu();
        } else if (command == canvas.nextLevelCommand) {
            canvas.startLoading(MenuCanvas.LOAD_NEXT_LEVEL);
        }
    }
}
