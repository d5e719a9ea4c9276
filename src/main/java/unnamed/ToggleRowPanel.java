/*
 * Shows a header text, a thin separator, a busy indicator and a message beside it, bottom-aligned
 * in the area given to setBounds. Unused nonzero keys are consumed; key 57344 also calls
 * ActionHandler.stop while title is set.
 */
package unnamed;

public final class ToggleRowPanel extends ListView {

    private WrappedText titleLabel;
    private Widget separator;
    private BusyIndicator indicator;
    private WrappedText textLabel;

    public ToggleRowPanel(String title) {
        this(title, false);
    }

    public ToggleRowPanel(String title, boolean invert) {
        this.marginPacked = 33554432;
        this.title = ResourceLoader.getText(29);
        this.titleLabel = new WrappedText(ResourceLoader.getStyle(-2, -1184257), ResourceLoader.getText(214), 1);
        this.addChild(this.titleLabel);
        (this.separator = new Widget()).setColors(-1184257, -1184257);
        this.separator.marginPacked = 67109888;
        this.addChild(this.separator);
        this.indicator = new BusyIndicator(invert);
        this.addChild(this.indicator);
        this.textLabel = new WrappedText(ResourceLoader.getStyle(-2, -1184257), title, 4);
        this.addChild(this.textLabel);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.titleLabel.setOuterBounds(x, y, width, height);
        int bottom = this.titleLabel.getBottom();
        this.separator.setOuterBounds(x, bottom, width, 9);
        int y2 = this.separator.getBottom();
        this.indicator.setOuterBounds(x, y2, width, y + height - y2);
        // The message starts 4 pixels right of the indicator and takes the remaining width.
        this.textLabel.setOuterBounds(x + this.indicator.width + 4, y2, width - this.indicator.width - 4, y + height - y2);
        int height2 = this.textLabel.height;
        int height3 = this.indicator.height;
        int max = y2 + Math.max(height2, height3);
        int max2;
        // max2 is the content height, at least a third of the area, and n shifts the block to the
        // bottom: area 0 to 300 with content ending at 120 gives max2 120 and n 180.
        int n = height - (max2 = Math.max(height / 3, max - y));
        this.translateChildren(0, n);
        // A message shorter than the indicator is centred against it: heights 20 and 40 put it 10
        // pixels lower.
        if (height2 < height3) {
            this.textLabel.layout(this.textLabel.x, this.indicator.y + (height3 - height2 >> 1), this.textLabel.width, height2);
        }
        this.layout(x, y + n, width, max2);
    }

    public final boolean handleKey(int n, int n2, int n3, int n4) {
        boolean b = false;
        if (!(b = super.handleKey(n, n2, n3, n4)) && n3 != 0) {
            b = true;
            if (n3 == 57344 || n3 == 0) {
                if (this.title != null) {
                    ActionHandler.stop();
                }
            }
        }
        return b;
    }
}
