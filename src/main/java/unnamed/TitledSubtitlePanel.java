/*
 * Shows a title label above an edit row holding a text input, and moves the pair to the bottom of
 * the area it is given. The constructor builds the widgets, setBounds arranges them through
 * EditRow.layoutRow, and getSubtitle reads the entered text.
 */
package unnamed;

/**
 * Panel consisting of a heading and a text input.
 */
public final class TitledSubtitlePanel extends ListView {
    private WrappedText titleLabel;
    private TextInputField subtitleField;
    private EditRow iconBox;
    private ToggleMark toggleState;
    private StyledFont titleFont;

    public TitledSubtitlePanel(String title, String subtitle, int flags, 
            int maxLength, String commandTitle, String firstOption) {
        this.marginPacked = 0;
        this.titleFont = ResourceLoader.getStyle(-4, 0xffededff);
        this.titleLabel = new WrappedText(this.titleFont, title, 4);
        this.subtitleField = new TextInputField(ResourceLoader.getStyle(-4, 0xff000000),
                subtitle, flags, maxLength);
        super.title = commandTitle;
        super.label = firstOption;
        this.addChild(this.titleLabel);
        // iconBox is not added as a child. The empty ContainerWidget added next becomes child 1,
        // and setBounds has EditRow.layoutRow place the field and iconBox in it.
        this.iconBox = new EditRow(0, ResourceLoader.getText(35), this.subtitleField);
        ContainerWidget actions = new ContainerWidget();
        this.addChild(actions);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.titleLabel.setOuterBounds(x, y, width, height);
        int labelBottom = this.titleLabel.getBottom();
        ContainerWidget row = (ContainerWidget) this.getChild(1);
        Widget widget = row;
        EditRow.layoutRow(row, this.subtitleField, this.iconBox, x, labelBottom, width, height, 4);
        int usedHeight = widget.getBottom() - y;
        // Moves the content to the bottom of the area: y 0, height 300 and 120 pixels used give a
        // shift of 180.
        this.translateChildren(0, height - usedHeight);
        this.layout(x, ((Widget) this.titleLabel).y, width, usedHeight);
        super.onChanged();
    }

    public final String getSubtitle() {
        return this.subtitleField.getText();
    }

    public final boolean isToggled() {
        boolean result = false;
        // With no toggleState the result stays false.
        if(this.toggleState != null) {
            result = this.toggleState.checked;
        }
        return result;
    }

    public final boolean handleKey(int now, int elapsed, int keyCode, int action) {
        boolean flag;
        // Claims every key the superclass leaves unhandled except 0, 0xe000 and 0xe001, which are
        // still returned as unhandled.
        if(!(flag = super.handleKey(now, elapsed, keyCode, action)) && keyCode != 0 
                && keyCode != 0xe000 && keyCode != 0xe001 && keyCode != 0) {
            flag = true;
        }

        return flag;
    }
}
