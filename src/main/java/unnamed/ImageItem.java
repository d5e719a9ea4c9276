/*
 * A widget that draws an image, or a rectangular region of one, inside its inner area; it can also
 * repaint the image from a tile on a low-priority thread. startTiling hands the tile to run
 * through fields and waits on the monitor until the thread has taken the image, tile and graphics,
 * then returns while the fill continues.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget implements Runnable {
    public Image image;
    public Image tile;
    public int offsetX, offsetY, regionWidth, regionHeight;
    public boolean enabled;

    public ImageItem() {
        normalColor = fillColor = 0x00000000;
        enabled = true;
    }
    /**
     * A null image leaves regionWidth and regionHeight at their previous values.
     */
    public final void setImage(Image i) {
        image = i;
        offsetY = offsetX = 0;
        if (i != null) {
            regionWidth = i.getWidth();
            regionHeight = i.getHeight();
        }
    }
    public final void setImageRegion(Image i, int x, int y, int w, int h) {
        image = i;
        offsetX = x;
        offsetY = y;
        regionWidth = w;
        regionHeight = h;
    }
    /**
     * Clamps the size to the image's own size, so an image must be set first.
     */
    public final void setBounds(int x, int y, int o, int z) {
        layout(x, y, Math.min(o, image.getWidth()), Math.min(z, image.getHeight()));
    }
    public final void paintContent(Graphics g) {
        if (!enabled) return;
        // Clipping is needed only when an offset or size difference means part of the image lies
        // outside the region. With offsetX 16, the image is drawn 16 pixels to the left, so its
        // columns 16 onward appear in the region.
        boolean clipMe = image != null && (offsetX != 0 || offsetY != 0 || innerWidth != image.getWidth() || innerHeight != image.getHeight());
        if (clipMe) setClipRect(g, innerX, innerY, regionWidth, regionHeight);
        if (image != null) g.drawImage(image, innerX - offsetX, innerY - offsetY, Graphics.LEFT | Graphics.TOP);
        if (clipMe) restoreClip(g);
    }
    /**
     * run takes the monitor to notify only after wait releases it, so the notify cannot be missed.
     * The tile field is cleared even when the wait is interrupted.
     */
    public final void startTiling(Image img) {
        synchronized(this) {
            tile = img;
            Thread t = new Thread(this);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            try{wait();}catch(InterruptedException e){}
            tile = null;
        }
    }
    // Fills the image with the tile pixel by pixel, in four interlaced row passes
    public final void run() {
        Image img = image;
        Image post = tile;
        Graphics g = img.getGraphics();
        synchronized(this) {
            notify();
        }
        int pw = post.getWidth();
        int ph = post.getHeight();
        int w = img.getWidth();
        int h = img.getHeight();
        int offX = 0;
        int offY = 0;
        // Centring shift is half the count of whole tiles, and only when the size is not a
        // multiple of the tile. Width 100 and tile 30 give 100 % 30 = 10, so offX = 3 >> 1 = 1.
        if ((w % pw) > 0) offX = (w / pw) >> 1;
        if ((h % ph) > 0) offY = (h / ph) >> 1;
        g.translate(offX, offY);
        int _y = 0;
        // Passes cover rows 3, 7, 11 and so on, then rows starting at 2, 1 and 0, each row scanned
        // right to left.
        for (int sub = 3; sub >= 0; --sub) {for (int y = sub; y < h; y += 4) {int _x = 0;
            for (int x = w - 1; x >= 0; --x) {
                g.setClip(x, y, 1, 1);
                g.drawImage(post, _x, _y, Graphics.LEFT | Graphics.TOP);
                // _x is updated after drawing, so each pixel uses the value derived from the
                // column before it. With x 99, pw 30 and w 100, this gives -2970 / 100 + 99 = -29
                // + 99 = 70.
                _x = (-x * pw / w) + x;
                // Checked after every pixel and every row, so replacing the image field ends the
                // current row and pass.
                if (img != image) break;
            }
            _y = (-y * ph / h) + y;
            if (img != image) break;
        }}
    }
}
