import com.bsg.bsmenu2.nokias60.MenuMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class IBP2 extends MenuMIDlet {

    static {
        AnimalSwimCanvas.displayMode = 3;
    }

    public IBP2() {
        super(new AnimalSwimCanvas(), true, false, new int[]{16777215, 0});
        ((AnimalSwimCanvas) fireworks).loadConfig("/config.dat");
        ((AnimalSwimCanvas) fireworks).setHudLayout();
    }

    public final void updateBackground() {
        // Any outlineAlpha other than 1 gives a white background, and 1 gives black, all before
        // the parent update runs.
        if (outlineAlpha != 1) {
            backgroundArc = 16777215;
        } else {
            backgroundArc = 0;
        }
        super.updateBackground();
    }

    public final void drawGradientBar(Graphics g, int nbTab) {
        int _b = 2;
        int _h = 16;
        int fromX = 2;

        // draw white background + outline of the progress bar
        g.setColor(0xffffff);
        g.fillRect(0, // start x
                0, // start y
                ((Canvas) fireworks).getWidth(), ((Canvas) fireworks).getHeight());
        g.setColor(0);
        g.drawRect(fromX - 1, // start x
                102 + 1, // start y
                173, _h); // size

        // Draw tabs
        int beginX = fromX - _b;
        int beginY = 102 + 2;

        // The loop body never runs when nbTab is 0, so the divisions below never divide by zero.
        for (int i = 0; i < nbTab; i++) {
            // beginX starts one step left of fromX, so the first tab lands at fromX.
            beginX += _b;
            // Color gradient depending on tabs
            int r = 255 - 72 * i / nbTab;
            int gg = 0x00 + 238 * i / nbTab;
            int b = 0x00 + 255 * i / nbTab;
            // For nbTab 10 and i 5, the color is (219, 119, 127).
            g.setColor(r, gg, b);
            // shrink the tab step once the bar's right edge is reached
            if (beginX + _b >= 175) {
                _b -= 2;
            }
            g.fillRect(beginX, // start x
                    beginY, // start y
                    _b, _h - 1);
        }
    }
}
