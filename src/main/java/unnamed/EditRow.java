/*
 * A button paired with a text field: pressing it sets a flag, and the next key event that the
 * superclass leaves unprocessed with code 0 opens a text prompt and copies the entered text into
 * the field when mode is 0. The static layoutRow methods put the button at the right edge of the
 * row, give the field the rest of the width minus a gap, and give both the taller of their two
 * heights.
 */
package unnamed;

import net.bridatro.midp.Radar;

public final class EditRow extends ImageButton {
    private boolean pressed;
    public int mode;
    public String promptTitle;
    public TextInputField inputField;

    /**
     * Only type 0 gets a label, using text 35 in style -2; other types are left unlabelled here.
     */
    public EditRow(int type, String header, TextInputField field) {
        StyledFont sf = ResourceLoader.getStyle(-2, 0xFF000000);
        if (type == 0) setLabel(sf, ResourceLoader.getText(35));
        inputField = field;
        mode = type;
        promptTitle = header;
    }
    public final boolean handleKey(int now, int elapsed, int code, int action) {
        boolean processed = super.handleKey(now, elapsed, code, action);
        // The flag is cleared for every mode, but the key counts as processed only in mode 0,
        // where a cancelled prompt returning null also counts and leaves the text unchanged.
        if (!processed && code == 0 && pressed) {
            pressed = false;
            if (mode == 0) {
                String s = Radar.promptText(promptTitle, inputField.getText(), inputField.getCapacity(), inputField.mode);
                if (s != null) inputField.setText(s);
                processed = true;
            }
        }
        return processed;
    }
    public final void performAction() {
        pressed = true;
    }
    /**
     * Positions are set twice, first to size each widget and then to match heights. For example,
     * with x 0, w 200, a 40-wide button and space 4, the button moves to x 160 and the field gets
     * 156.
     */
    public static ContainerWidget layoutRow(TextInputField inputField, EditRow button, int x, int y, int w, int h, int space) {
        button.setOuterBounds(x, y, w, h);
        int bw = button.width;
        int bh = button.height;
        button.layout(x + w - bw, button.y, bw, bh);
        inputField.setOuterBounds(x, y, w - bw - space, h);
        bh = Math.max(bh, inputField.height);
        button.layout(button.x, button.y, bw, bh);
        inputField.layout(inputField.x, inputField.y, inputField.width, bh);
        ContainerWidget container = new ContainerWidget();
        container.addChild(inputField);
        container.addChild(button);
        container.setOuterBounds(x, y, w, h);
        return container;
    }
    /**
     * Reuses the given container and adds the two children only when it is empty, so repeated
     * layout calls do not add them twice.
     */
    public static void layoutRow(ContainerWidget container, TextInputField inputField, EditRow button, int x, int y, int w, int h, int space) {
        button.setOuterBounds(x, y, w, h);
        int bw = button.width;
        int bh = button.height;
        button.layout(x + w - bw, button.y, bw, bh);
        inputField.setOuterBounds(x, y, w - bw - space, h);
        bh = Math.max(bh, inputField.height);
        button.layout(button.x, button.y, bw, bh);
        inputField.layout(inputField.x, inputField.y, inputField.width, bh);
        if (container.getChildCount() == 0) {
            container.addChild(inputField);
            container.addChild(button);
        }
        container.setOuterBounds(x, y, w, h);
    }
}
