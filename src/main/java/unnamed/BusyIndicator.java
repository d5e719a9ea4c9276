/*
 * Draws an eight-dot spinner around a center point, with one bright dot stepping round the ring.
 * The frame counter and its timestamp are static, so every indicator and every direct paintSpinner
 * call share one animation phase. Instances are capped at 22x22 and paint the spinner at the
 * center of that box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BusyIndicator extends Widget {

    private static long lastFrameTime; //ms
    private static int frame;

    private boolean alwaysAnimate;

    public BusyIndicator(boolean alwaysAnimate) {
        super.fillColor = 0x0;
        super.normalColor = 0x0;
        this.alwaysAnimate = alwaysAnimate;
    }

    public final void setBounds(int x, int y, int w, int h) {
        layout(x, y, Math.min(22, w), Math.min(22, h));
    }

    public final void paintContent(Graphics g) {
        long now = System.currentTimeMillis();
        // A negative time marks an alwaysAnimate indicator, which skips the level check and always
        // animates.
        paintSpinner(g, this.innerX + 11, this.innerY + 11, this.alwaysAnimate? -now : now);
    }

    public static void paintSpinner(Graphics g, int x, int y, long now) {
        boolean oneFrame = false;
        if (now < 0) {
            now = -now;
        } else {
            if (ActionHandler.getState() > 1) {
                // all dots get the same color
                oneFrame = true;
            }
        }

        // The frame advances only when a paint comes more than 100 ms after the last advance, and
        // it wraps through 0 to 7.
        if ((now - lastFrameTime) > 100) {
            lastFrameTime = now;
            frame = (frame + 1) % 8;
        }
        int xRegion = 0, yRegion = 0;
        for (int i = 0; i < 8; i++) {
            // The dot at index frame gets 0xCCCCCC, and each dot behind it is 0x0A0A0A darker;
            // with frame 3, dot 5 is two steps back and gets 0xB8B8B8.
            g.setColor(oneFrame? 0xCCCCCC : 0xCCCCCC - ((i - frame + 8) % 8) * 0x000A0A0A);

            // Dot centers sit 9 pixels out on the axes and 6,6 on the diagonals, and subtracting 2
            // turns a center into the top-left corner of the 5x5 circle.
            switch (i) {
                case 0: xRegion = x + 9 - 2; break;
                case 7:
                case 1: xRegion = x + 6 - 2; break;
                case 6:
                case 2: xRegion = x - 2; break;
                case 5:
                case 3: xRegion = x - 6 - 2; break;
                case 4: xRegion = x - 9 - 2; break;
            }
            switch (i) {
                case 0:           
                case 4: yRegion = y - 2; break;
                case 3:
                case 1: yRegion = y + 6 - 2; break;
                case 2: yRegion = y + 9 - 2; break;
                case 5:
                case 7: yRegion = y - 6 - 2; break;
                case 6: yRegion = y - 9 - 2; break;
            }
            g.fillArc(xRegion, yRegion, 5, 5, 0, 360);
        }
    }
}
