import com.bsg.bsmenu2.nokias60.MenuMIDlet;

import javax.microedition.lcdui.Graphics;

public class IBP2 extends MenuMIDlet {

    static {
        AnimalSwimCanvas.displayMode = 3;
    }

    public IBP2() {
        super(new AnimalSwimCanvas(), true, false, new int[]{16777215, 0});
        ((AnimalSwimCanvas) canvas).loadConfig("/config.dat");
        ((AnimalSwimCanvas) canvas).setHudLayout();
    }

    public final void updateBackground() {
        // Any menuPage other than 1 gives a white background, and 1 gives black, all before
        // the parent update runs.
        if (menuPage != 1) {
            backgroundColour = 16777215;
        } else {
            backgroundColour = 0;
        }
        super.updateBackground();
    }

    public final void drawGradientBar(Graphics g, int nbTab) {
        int tabWidth = 2;
        int barHeight = 16;
        int fromX = 2;

        // draw white background + outline of the progress bar
        g.setColor(0xffffff);
        g.fillRect(0, // start x
                0, // start y
                canvas.getWidth(), canvas.getHeight());
        g.setColor(0);
        g.drawRect(fromX - 1, // start x
                102 + 1, // start y
                173, barHeight); // size

        // Draw tabs
        int beginX = fromX - tabWidth;
        int beginY = 102 + 2;

        // The loop body never runs when nbTab is 0, so the divisions below never divide by zero.
        for (int i = 0; i < nbTab; i++) {
            // beginX starts one step left of fromX, so the first tab lands at fromX.
            beginX += tabWidth;
            // Color gradient depending on tabs
            int red = 255 - 72 * i / nbTab;
            int green = 0x00 + 238 * i / nbTab;
            int blue = 0x00 + 255 * i / nbTab;
            // For nbTab 10 and i 5, the color is (219, 119, 127).
            g.setColor(red, green, blue);
            // shrink the tab step once the bar's right edge is reached
            if (beginX + tabWidth >= 175) {
                tabWidth -= 2;
            }
            g.fillRect(beginX, // start x
                    beginY, // start y
                    tabWidth, barHeight - 1);
        }
    }
}
