package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget is the base class for visual elements in the UI.
 */
public class Widget {
    /**
     * X coordinate of the widget's bounding rectangle (the smallest rectangle that
     * can entirely draw an object, including all ornamentions, but excluding margins).
     */
    public int x;
    /**
     * Y coordinate of the widget's bounding rectangle (the smallest rectangle that
     * can entirely draw an object, including all ornamentions, but excluding margins).
     */
    public int y;
    /**
     * Width of the widget's bounding rectangle (the smallest rectangle that
     * can entirely draw an object, including all ornamentions, but excluding margins).
     */
    public int width;
    /**
     * Height of the widget's bounding rectangle (the smallest rectangle that
     * can entirely draw an object, including all ornamentions, but excluding margins).
     */
    public int height;
    /**
     * The outer space, packed as 0xTTLLBBRR (top, left, bottom, right). The overall width of an element is the sum of
     * its content width, padding, borders, and margins.
     */
    public int marginPacked;
    /**
     * X coordinate of the widget's content rectangle (the smallest rectangle that can
     * entirely draw an object, excpluding margins, ornamentions and padding).
     */
    public int innerX;
    /**
     * Y coordinate of the widget's content rectangle (the smallest rectangle that can
     * entirely draw an object, excpluding margins, ornamentions and padding).
     */
    public int innerY;
    /**
     * Width of the widget's content rectangle (the smallest rectangle that can
     * entirely draw an object, excpluding margins, ornamentions and padding).
     */
    public int innerWidth;
    /**
     * Height of the widget's content rectangle (the smallest rectangle that can
     * entirely draw an object, excpluding margins, ornamentions and padding).
     */
    public int innerHeight;
    /**
     * The inner space, packed as 0xTTLLBBRR (top, left, bottom, right).
     */
    public int paddingPacked;
    /**
     * Each side's inset counts borderSize and padSize once. paintBorder draws padSize outer rings
     * in the border color, then borderSize inner rings in the inner border color.
     */
    public int borderSize;
    public int padSize;
    
    /**
     * A color of 0 means "do not paint". Opaque black must be given as 0xFF000000 to be drawn.
     */
    public int fillColor = 0x0;
    
    public int focusColor =  0xFF28241B;
    public int normalColor = 0xFF1C1A14;
    
    public int focusInnerBorder = 0xFFFFbf28;
    public int normalInnerBorder = 0xFF9FB1C4;
    public int focusBorder = 0xFFFFbf28;
    public int normalBorder = 0x0;
        
    public boolean focusable;
    public boolean focused;
    public int[] savedClip;
    
    public Widget() {
    }
    
    public final void setColors(int focusedFillColor, int normalFillColor) {
        this.focusColor = focusedFillColor;
        this.normalColor = normalFillColor;
    }

    public final int getRight() {
        return x + width;
    }

    public final int getBottom() {
        return y + height;
    }
    /** 
     * x, y are coords of the left top corner of the widget's tight frame.
     */    
    public final void layout(int x, int y, int width, int height) {
        setRect(x, y, width, height);
        // Inset per side is border + pad + margin byte + padding byte. TextInputField (border 1,
        // pad 1, padding 2, no margin) insets 4 per side, so width 100 gives innerWidth 92.
        int top = (this.borderSize + this.padSize + ((this.marginPacked >> 24) & 0xff) + ((this.paddingPacked >> 24) & 0xff));
        int left = (this.borderSize + this.padSize + ((this.marginPacked >> 16) & 0xff) + ((this.paddingPacked >> 16) & 0xff));
        int bottom = (this.borderSize + this.padSize + ((this.marginPacked >> 8) & 0xff) + ((this.paddingPacked >> 8) & 0xff));
        int right = (this.borderSize + this.padSize + (this.marginPacked & 0xff) + (this.paddingPacked & 0xff));
        this.innerX = x + left;
        this.innerY = y + top;
        this.innerWidth = width - left - right;
        this.innerHeight = height - top - bottom;             
    }
    
    public final void setRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    /**
     * The inner rect goes through the overridable setBounds, which may shrink it. The outer rect
     * is then rebuilt from the size that was actually taken.
     */
    public void setOuterBounds(int x, int y, int width, int height) {
        int top = (this.borderSize + this.padSize + ((this.marginPacked >> 24) & 0xff) + ((this.paddingPacked >> 24) & 0xff));
        int left = (this.borderSize + this.padSize + ((this.marginPacked >> 16) & 0xff) + ((this.paddingPacked >> 16) & 0xff));
        int bottom = (this.borderSize + this.padSize + ((this.marginPacked >> 8) & 0xff) + ((this.paddingPacked >> 8) & 0xff));
        int right = (this.borderSize + this.padSize + (this.marginPacked & 0xff) + (this.paddingPacked & 0xff));
        
        setBounds(x + left, y + top, width - left - right, height - top - bottom);
        layout(this.x - left, this.y - top, this.width + left + right, this.height + top + bottom); 
    }
    
    public void setBounds(int x, int y, int width, int height) {
        layout(x, y, width, height);
    }
    
    public final boolean intersects(int x, int y, int w, int h) {
        // Touching edges count as intersecting because the comparisons are strict.
        if (!(x > this.x + this.width
            || x + w < this.x
            || y > this.y + this.height
            || y + h < this.y)
        ) {
            return true;
        }
        return false;
    }
    
    /**
     * Narrows the current clip to this rect and saves the old clip in one reused array. A second
     * call before restoreClip overwrites the saved clip.
     */
    public final void setClipRect(Graphics g, /*use coords of raw content area as argument*/int x, int y, int w, int h) {
        if (this.savedClip == null)
            this.savedClip = new int[4];
        this.savedClip[0] = g.getClipX();
        this.savedClip[1] = g.getClipY();
        this.savedClip[2] = g.getClipWidth();
        this.savedClip[3] = g.getClipHeight();
        int a = Math.max(x, this.savedClip[0]);
        int b = Math.max(y, this.savedClip[1]);
        g.setClip(a, b, 
                  Math.min(x + w, this.savedClip[0] + this.savedClip[2]) - a,
                  Math.min(y + h, this.savedClip[1] + this.savedClip[3]) - b);
    }
    
    /**
     * Only valid after setClipRect on this widget; savedClip is still null before that.
     */
    public final void restoreClip(Graphics g) {
        g.setClip(this.savedClip[0],
                  this.savedClip[1],
                  this.savedClip[2],
                  this.savedClip[3]);
    }
    
    public void onChanged() {
        // intentionally blank
    }
    
    public boolean handleKey(int now, int elapsed, int keyCode, int keyAction) {
        return false;
    }
    
    /**
     * Focus is granted only to focusable widgets; the direction is not used here.
     */
    public boolean requestFocus(int direction) {
        if (this.focusable)
            this.focused = true;
        return this.focusable;
    }
    
    public void loseFocus() {
        this.focused = false;
    }
    
    public int getValue() {
        return -1;
    }
        
    /**
     * Border is painted last so it stays on top of the content.
     */
    public final void paint(Graphics g) {
        paintBackground(g);
        paintContent(g);
        paintBorder(g);
    }
    
    public void paintBackground(Graphics g) {
        //dimensions for content rectangle + padding
        int x = this.x;
        int y = this.y;
        int width = this.width;
        int height = this.height;
        
        // fillColor covers the whole bounding rect including margins. The focus or normal fill
        // below is inset by margin, pad and border but not by padding.
        if (this.fillColor != 0) {
            g.setColor(this.fillColor);
            g.fillRect(x, y, width, height);
        }
        x += ((this.marginPacked >> 16) & 0xff) + this.borderSize  + this.padSize; 
        y += ((this.marginPacked >> 24) & 0xff) + this.borderSize  + this.padSize;
        width -= ((this.marginPacked >> 16) & 0xff) + (this.marginPacked & 0xff) + ((this.borderSize  + this.padSize) << 1);
        height -= ((this.marginPacked >> 24) & 0xff) + ((this.marginPacked >> 8) & 0xff) + ((this.borderSize  + this.padSize) << 1);
        int color;
        if ((color = this.focused? this.focusColor : this.normalColor) != 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
    }
    
    public void paintContent(Graphics g) {
        // intentionally blank
    }
    
    public void paintBorder(Graphics g) {
        int x = this.x;
        int y = this.y;
        int width = this.width;
        int height = this.height;
        
        x += (this.marginPacked >> 16) & 0xff;
        y += (this.marginPacked >> 24) & 0xff;
        width -= ((this.marginPacked >> 16) & 0xff) + (this.marginPacked & 0xff);
        height -= ((this.marginPacked >> 24) & 0xff) + ((this.marginPacked >> 8) & 0xff);
        
        int color;
        if ((color = this.focused? this.focusBorder : this.normalBorder) != 0) {
            g.setColor(color);
            // Rings are drawn from the innermost outward, 1 pixel apart; padSize 2 draws at
            // offsets 1 then 0.
            for (int padding = this.padSize - 1; padding >= 0; padding--) {
                g.drawRect(x + padding, y + padding, width - (padding << 1) - 1, height - (padding << 1) - 1);
            }
        }
        x += this.padSize;
        y += this.padSize;
        width -= this.padSize << 1;
        height -= this.padSize << 1;
        
        if ((color = this.focused? this.focusInnerBorder : this.normalInnerBorder) != 0) {
            g.setColor(color);
            for (int padding = this.borderSize - 1; padding >= 0; padding--) {
                g.drawRect(x + padding, y + padding, width - (padding << 1) - 1, height - (padding << 1) - 1);
            }
        }
    }
}
