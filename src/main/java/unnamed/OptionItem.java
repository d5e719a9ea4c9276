/*
 * One row of the option menu, header or entry, holding a wrapped label plus the value and extra
 * that the menu reads on activation. On focus it sets the owner's title by row kind and refreshes
 * commands only if the title changed.
 */
package unnamed;

public final class OptionItem extends ContainerWidget {
    public String label;
    public WrappedText labelView;
    public int value;
    public int extra;
    public boolean header;
    private final OptionMenu owner;

    public OptionItem(OptionMenu owner, String text, boolean isHeader, int val, int extraVal) {
        this.owner = owner;
        focusable = true;
        focusColor = 0xFFFFBF28;
        normalColor = 0xFF1C1A14;
        label = text;
        // Headers use size -2 with a light colour, entries size -4 with a darker one; the selected
        // font is black at the same size.
        int size = isHeader ? -2 : -4;
        StyledFont font = isHeader
                ? ResourceLoader.getStyle(size, 0xFFEDEDFF)
                : ResourceLoader.getStyle(size, 0xFF978C81);
        labelView = new WrappedText(font, text, 4);
        labelView.selectedFont = ResourceLoader.getStyle(size, 0xFF000000);
        labelView.focusable = true;
        labelView.paddingPacked = 0x40004;
        addChild(labelView);
        value = val;
        extra = extraVal;
        header = isHeader;
    }

    public final boolean requestFocus(int dir) {
        String currentTitle = OptionMenu.getTitle(owner);
        if (header && StoreSettings.selectedIndex != value) {
            OptionMenu.setTitle(owner, ResourceLoader.getText(116));
        } else if (value != 0 && value != OptionMenu.MODE_NONE) {
            OptionMenu.setHint(owner, ResourceLoader.getText(59));
        } else {
            OptionMenu.setStatusText(owner, ResourceLoader.getText(32));
        }
        if (!OptionMenu.getStatusText(owner).equals(currentTitle)) {
            GameScreenCanvas.updateCommands(owner);
        }
        return super.requestFocus(dir);
    }

    public final void setBounds(int x, int y, int width, int height) {
        int lx = x;
        int lw = width;
        // Entries are indented 4 pixels, headers are not.
        if (!header) {
            lx += 4;
            lw -= 4;
        }
        labelView.setOuterBounds(lx, y, lw, height);
        // Row height is taken from the wrapped label, so the height argument is not used for it.
        layout(x, y, width, labelView.height);
    }
}
