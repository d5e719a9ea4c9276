/*
 * A small focusable box with a one-pixel border that draws an X across its inner area while
 * checked, and flips that state on one activation key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToggleMark extends Widget {
    public boolean checked;

    public ToggleMark() {
        borderSize = 1;
        padSize = 1;
        paddingPacked = 0x02020202;
        focusColor = 0xFFFFFFFF;
        normalColor = 0xFFFFFFFF;
        focusable = true;
    }

    public final void paintContent(Graphics g) {
        if (checked) {
            g.setColor(0xFF000000);
            int right = innerX + innerWidth;
            int bottom = innerY + innerHeight;
            // Lines run corner to corner, e.g. an inner area 10 by 10 at 0,0 draws 0,0 to 10,10
            // and 10,0 to 0,10.
            g.drawLine(innerX, innerY, right, bottom);
            g.drawLine(right, innerY, innerX, bottom);
        }
    }

    /**
     * Only action 8 from a nonzero, non-custom key toggles. Any other key returns false, so it
     * can be handled elsewhere.
     */
    public final boolean handleKey(int now, int elapsed, int key, int action) {
        boolean handled = false;
        if (key != 0 && !GameScreenCanvas.isCustomKey(key) && action == 8) {
            checked = !checked;
            handled = true;
        }
        return handled;
    }
}
