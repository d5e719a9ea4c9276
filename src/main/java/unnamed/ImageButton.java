/*
 * Implements a clickable widget that shows an image, or a text label when no image is set, centred
 * in its inner area, with a short press delay and a timed tooltip. setBounds sizes the widget to
 * its content, onChanged turns the inner area into a centred draw position, and paintContent draws
 * from that position. handleKey both advances the tooltip timers and completes presses, so both
 * only progress while it keeps being called. Focus requests restart the tooltip timing, and losing
 * focus hides the tooltip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageButton extends Widget {
    public StyledFont font;
    public String text;
    public Image image;
    public Image defaultImage;
    public Image focusImage;
    /**
     * Time value from handleKey when the last press was accepted; 0 means no press is pending, so
     * a press recorded with now equal to 0 never completes.
     */
    public int pressedAt;
    /**
     * Top-left drawing position of the image or text, recomputed by onChanged from the inner area.
     */
    public int imageX;
    public int imageY;
    /**
     * Queued together with actionArg when a press completes; 0 means nothing is queued.
     */
    private int actionCode;
    private int actionArg;
    public String tooltip;
    /**
     * tooltipShown is set after 1000 ms of focus and cleared after 2000 ms shown; tooltipExpired
     * then keeps it hidden until the next requestFocus.
     */
    private boolean tooltipShown;
    private boolean tooltipExpired;
    private int hoverStart;
    private int tooltipStart;

    public ImageButton() {
        focusable = true;
        borderSize = 1;
        padSize = 1;
        paddingPacked = 0x1020102;
        focusColor = 0xff9fb1c4;
        normalColor = 0xff9fb1c4;
    }

    public ImageButton(int actionCode) {
        this();
        this.actionCode = actionCode;
    }

    public final void setLabel(StyledFont font, String text) {
        this.font = font;
        this.text = text;
    }

    public final boolean requestFocus(int flags) {
        // Milliseconds are truncated to int; the differences taken in handleKey still work across
        // wraparound because int subtraction wraps as well.
        hoverStart = (int) System.currentTimeMillis();
        tooltipExpired = false;
        return super.requestFocus(flags);
    }

    public final void loseFocus() {
        tooltipShown = false;
        super.loseFocus();
    }

    public final void setImages(Image image, Image focusImage, StyledFont font) {
        this.image = image;
        // defaultImage keeps the normal image so handleKey can put it back after swapping in
        // focusImage during a press.
        defaultImage = image;
        this.focusImage = focusImage;
        this.font = font;
        borderSize = 0;
    }

    public final void setBounds(int px, int py, int pw, int ph) {
        int contentW = 0;
        int contentH = 0;
        // An image takes priority over text when both are set.
        if (image != null) {
            contentW = image.getWidth();
            contentH = image.getHeight();
        } else if (font != null) {
            contentW = font.getStringWidth(text);
            contentH = font.getHeight();
        }
        // Content size is capped by the space offered: a 40x20 image in a 30x50 slot lays out as
        // 30x20.
        layout(px, py, Math.min(contentW, pw), Math.min(contentH, ph));
    }

    public final void onChanged() {
        if (image != null) {
            // Centres with a floored halving: innerWidth 30 and image width 20 give an offset of
            // 5; content wider than the area gives a negative offset.
            imageX = innerX + ((innerWidth - image.getWidth()) >> 1);
            imageY = innerY + ((innerHeight - image.getHeight()) >> 1);
        } else if (font != null) {
            imageX = innerX + ((innerWidth - font.getStringWidth(text)) >> 1);
            imageY = innerY + ((innerHeight - font.getHeight()) >> 1);
        }
    }

    public final void paintContent(Graphics graphics) {
        if (image != null) {
            graphics.drawImage(image, imageX, imageY, 20);
            // The tooltip is drawn only for image buttons, and only while focused and within its
            // shown period.
            if (tooltip != null && font != null && super.focused && tooltipShown) {
                drawTooltip(graphics);
                return;
            }
        } else if (font != null) {
            font.drawString(graphics, text, imageX, imageY);
        }
    }

    private void drawTooltip(Graphics graphics) {
        graphics.setColor(0xffffbf28);
        int tipX = imageX + 1;
        int tipY = imageY + image.getHeight();
        int tipW = font.getStringWidth(tooltip) + 3;
        int tipH = font.getHeight() + 2;
        // A tooltip that would run past the right screen edge is right-aligned to the image
        // instead: imageX 200, image width 30, tipW 60 and screen width 240 give 261 > 240, so
        // tipX becomes 170.
        if (tipX + tipW > GameScreenCanvas.screenWidth) {
            tipX = imageX + image.getWidth() - tipW;
        }
        graphics.fillRect(tipX, tipY, tipW, tipH);
        graphics.setColor(0);
        graphics.drawRect(tipX, tipY, tipW, tipH);
        graphics.setFont(font.font);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawString(tooltip, tipX + 2, tipY + 1 + 2, 20);
    }

    public void performAction() {
        if (actionCode != 0)
            GameScreenCanvas.queueKey(actionCode, actionArg);
    }

    public boolean handleKey(int now, int elapsed, int keyCode, int type) {
        boolean handled = false;
        if (tooltip != null && !tooltipExpired && super.focused) {
            int nowMs = (int) System.currentTimeMillis();
            if (tooltipShown) {
                if (nowMs - tooltipStart >= 2000) {
                    tooltipShown = false;
                    tooltipExpired = true;
                }
            } else if (nowMs - hoverStart >= 1000) {
                tooltipStart = nowMs;
                tooltipShown = true;
            }
        }
        // A nonzero key other than 57346 with type 8 starts a press: highlight colour and focus
        // image.
        if (keyCode != 0 && keyCode != 57346 && type == 8) {
            focusColor = 0xffffbf28;
            pressedAt = now;
            if (focusImage != null) image = focusImage;
            handled = true;
        }
        // The press completes on a later call at least 100 time units after it began, never in the
        // same call that recorded it, since the difference there is 0.
        if (pressedAt != 0 && now - pressedAt >= 100) {
            pressedAt = 0;
            focusColor = 0xff9fb1c4;
            if (defaultImage != null) image = defaultImage;
            performAction();
            handled = true;
        }
        return handled;
    }
}
