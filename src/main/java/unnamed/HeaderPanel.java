/*
 * Builds a scrollable page of stacked blocks: an intro text chosen by the page number, an image on
 * page 0 only, and a closing text carrying the current mailbox's upload address or a stock text.
 * setOuterBounds stacks them with 4-pixel gaps.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class HeaderPanel extends ListView {

    private int page;

    public HeaderPanel(int x) {
        this.scrollable = true;
        this.page = x;
        this.title = ResourceLoader.getText(28);
        // Text ids step by two per page: page 0 uses 144 here and 143 below, page 1 uses 146 and
        // 145.
        WrappedText wrapped = new WrappedText(ResourceLoader.getStyle(-2, -1184257), ResourceLoader.getText(144 + (x << 1)), 1);
        this.addChild(wrapped);
        if (x == 0) {
            // A failed image load is dropped and the page goes on without the image.
            try {
                Image image = Image.createImage("/38");
                ImageItem item = new ImageItem();
                item.setImage(image);
                this.addChild(item);
            } catch (Exception exception) {}
        }
        String string = PageState.mailbox != null ? PageState.mailbox.uploadAddress : ResourceLoader.getText(151);
        wrapped = new WrappedText(ResourceLoader.getStyle(-4, -6845311), ResourceLoader.formatText(143 + (x << 1), string), 4);
        this.addChild(wrapped);
    }

    public final void setOuterBounds(int x, int y, int width, int height) {
        super.setOuterBounds(x, y, width, height);
        WrappedText wrapped;
        (wrapped = (WrappedText) this.getChild(0)).setOuterBounds(this.innerX, this.innerY, this.innerWidth, Integer.MAX_VALUE);
        int y2 = wrapped.getBottom() + 4;
        // n is the closing text's index: 1, or 2 when page 0 has the image in slot 1.
        int n = 1;
        if (this.page == 0) {
            Widget imageItem;
            (imageItem = (ImageItem) this.getChild(1)).setOuterBounds(this.innerX, y2, this.innerWidth, Integer.MAX_VALUE);
            y2 = imageItem.getBottom() + 4;
            ++n;
        }
        wrapped = (WrappedText) this.getChild(n);
        wrapped.setOuterBounds(this.innerX, y2, this.innerWidth, Integer.MAX_VALUE);
        super.onChanged();
    }

    public final boolean handleKey(int n, int n2, int n3, int n4) {
        boolean b;
        if (!(b = super.handleKey(n, n2, n3, n4)) && n3 != 0) {
            // Key 57344 leaves the page by popping the screen; any other nonzero key is just
            // consumed.
            if (n3 == 57344 || n3 == 0) {
                GameScreenCanvas.popScreen();
            }
            b = true;
        }
        return b;
    }
}
