/*
 * Pairs a font with a drawing colour under a style id. Every measure returns 0 and every draw does
 * nothing when font is null, so callers need no null check.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StyledFont {
    public int styleId;
    public Font font;
    public int color;

    public StyledFont(int styleId, Font font, int color) {
        this.styleId = styleId;
        this.font = font;
        this.color = color;
    }

    public final int getCharsWidth(char[] array, int offset, int count) {
        return font != null ? font.charsWidth(array, offset, count) : 0;
    }

    public final int getCharWidth(char ch) {
        return font != null ? font.charWidth(ch) : 0;
    }

    public final int getHeight() {
        return font != null ? font.getHeight() + 0 : 0;
    }

    public final int getStringWidth(String text) {
        return font != null ? font.stringWidth(text) : 0;
    }

    /**
     * Sets font and colour on every call, then draws with the text's top-left corner 2 pixels
     * below y, because anchor 20 is Graphics.TOP | Graphics.LEFT. getHeight does not include that
     * offset.
     */
    public final void drawString(Graphics graphics, String text, int x, int y) {
        if (font != null) {
            graphics.setFont(font);
            graphics.setColor(color);
            graphics.drawString(text, x + 0, y + 2, 20);
        }
    }

    public final void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y) {
        if (font != null) {
            graphics.setFont(font);
            graphics.setColor(color);
            graphics.drawChars(chars, offset, length, x + 0, y + 2, 20);
        }
    }
}
