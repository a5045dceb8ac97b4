package com.bsg.bsmenu2.nokias60;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bitmap font the menu and the game draw with: one glyph image per character of the charset.
 * With no font art the glyphs are drawn from the phone's own font, black on a transparent ground.
 */
public final class BitmapFont {

    public Image[] glyphs;
    public String charset;
    public boolean dimmed;

    public BitmapFont(String charset) {
        this.charset = charset;
        Font phoneFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        glyphs = new Image[charset.length()];
        for (int idx = 0; idx < glyphs.length; idx++) {
            int width = phoneFont.charWidth(charset.charAt(idx));
            int height = phoneFont.getHeight();
            Image glyph = Image.createImage(width, height);
            Graphics g = glyph.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.setFont(phoneFont);
            g.drawChar(charset.charAt(idx), 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] rgb = new int[width * height];
            glyph.getRGB(rgb, 0, width, 0, 0, width, height);
            // the dark pixels of the drawn character become opaque black, the rest transparent
            for (int px = 0; px < rgb.length; px++) {
                rgb[px] = (rgb[px] & 0xff) < 128 ? 0xff000000 : 0;
            }
            glyphs[idx] = Image.createRGBImage(rgb, width, height, true);
        }
    }
}
