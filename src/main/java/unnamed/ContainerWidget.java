/*
 * Holds an ordered list of child widgets and one selected index, and passes focus, keys, painting
 * and layout on to them. The index is -1 when no child is chosen: onChanged resets it to the first
 * child that accepts focus, and requestFocus, select and removeChild move or clamp it. Keys go
 * first to the selected child. Only keys it leaves unused move the selection, backward for
 * direction code 2 and forward for 5, wrapping to the far end when wrapAround is set.
 * translateChildren and the deep-selection getters recurse into nested containers.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContainerWidget extends Widget {

    public Vector children;
    /**
     * Index into children of the chosen child, or -1 when none is chosen; onChanged sets -1 before
     * it searches.
     */
    public int selected;
    /**
     * When set, a direction key that finds no accepting child before the end restarts the scan
     * from the opposite end instead of going unhandled.
     */
    public boolean wrapAround;

    public ContainerWidget() {
        this.focusable = true;
        this.focusColor = 0;
        this.normalColor = 0;
        this.children = new Vector();
    }

    public final void addChild(Widget widget) {
        this.children.addElement(widget);
    }

    public final void insertChild(Widget widget, int index) {
        this.children.insertElementAt(widget, index);
    }

    public final Widget getChild(int index) {
        return (Widget) this.children.elementAt(index);
    }

    public final void removeChild(Widget widget) {
        this.children.removeElement(widget);
        // Clamps the index to the new last position: 3 children with selected 2 become 2 children
        // with selected 1, and removing the only child leaves -1. Removing an earlier child does
        // not shift the index, so it then names the child that followed.
        this.selected = Math.min(this.children.size() - 1, this.selected);
    }

    public final void clearChildren() {
        this.children.removeAllElements();
        // The old index would point past the children added next; a cleared container starts at
        // index 0, as a new one does.
        this.selected = 0;
    }

    public final int getChildCount() {
        return this.children.size();
    }

    /**
     * Each child keeps its size while moving by the offset, and the recursion moves a nested
     * container's children by the same amount.
     */
    public final void translateChildren(int dx, int dy) {
        Enumeration enumeration = this.children.elements();
        while (enumeration.hasMoreElements()) {
            Widget widget;
            (widget = (Widget) enumeration.nextElement()).layout(widget.x + dx, widget.y + dy, widget.width, widget.height);
            if (widget instanceof ContainerWidget) {
                ((ContainerWidget) widget).translateChildren(dx, dy);
            }
        }
    }

    /**
     * A direction of 0 or more is taken as the index to select; -1 keeps the current one. If the
     * chosen child refuses focus, children are tried from index 0 and the first that accepts wins.
     * If none does, selected ends at 0. Focus is refused unless a child took it: also when this
     * container is not focusable, is empty or has nothing selected.
     */
    public boolean requestFocus(int direction) {
        if (super.requestFocus(direction)) {
            // The bounds check covers a selection of -1 or one left past the end; the old child
            // gives up focus before another is chosen.
            if (this.selected >= 0 && this.selected < this.children.size()) {
                Widget widget;
                (widget = (Widget) this.children.elementAt(this.selected)).loseFocus();
            }
            if (direction >= 0) {
                this.selected = direction;
            }
            if (this.children.size() > 0 && this.selected >= 0) {
                // A requested index past the end is clamped: index 7 with 3 children selects child
                // 2.
                this.selected = Math.min(this.selected, this.children.size() - 1);
                Widget widget;
                if (!(widget = (Widget) this.children.elementAt(this.selected)).requestFocus(direction)) {
                    this.selected = 0;
                    // The fallback scan starts over at 0 and asks each child in turn, the first
                    // chosen one included.
                    do {
                        if ((widget = (Widget) this.children.elementAt(this.selected)).requestFocus(direction)) {
                            return true;
                        }
                        widget.loseFocus();
                        ++this.selected;
                    } while (this.selected < this.children.size());
                    this.selected = 0;
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public void loseFocus() {
        super.loseFocus();
        if (this.children.size() > 0 && this.selected >= 0) {
            Widget widget;
            (widget = (Widget) this.children.elementAt(this.selected)).loseFocus();
        }
    }

    public int getValue() {
        return this.selected;
    }

    public final Widget getSelected() {
        Widget widget = null;
        if (this.selected >= 0) {
            widget = (Widget) this.children.elementAt(this.selected);
        }
        return widget;
    }

    /**
     * Follows the selection down through nested containers to the innermost selected widget. A
     * nested container with nothing selected makes the result null; a selected child that is not a
     * container is returned as it is.
     */
    public final Widget getDeepSelected() {
        Widget widget = null;
        if (this.selected >= 0 && (widget = (Widget) this.children.elementAt(this.selected)) instanceof ContainerWidget) {
            widget = ((ContainerWidget) widget).getDeepSelected();
        }
        return widget;
    }

    /**
     * Gives the index inside the innermost container on the selection path, not a path: if child 2
     * is a container whose selection is 0, the result is 0. Gives -1 when this or a nested
     * container is empty or has nothing selected.
     */
    public int getDeepSelectedIndex() {
        int i = -1;
        if (this.selected >= 0 && this.children.size() > 0) {
            i = this.selected;
            Widget widget;
            if ((widget = (Widget) this.children.elementAt(this.selected)) instanceof ContainerWidget) {
                i = ((ContainerWidget) widget).getDeepSelectedIndex();
            }
        }
        return i;
    }

    /**
     * Clamps n into range, so -3 selects 0 and 10 with 4 children selects 3, then passes n2 to the
     * new child's requestFocus. The index changes even if that child refuses focus; an empty
     * container is left as it is.
     */
    public void select(int n, int n2) {
        if (this.children.size() > 0) {
            if (this.selected >= 0 && this.selected < this.children.size()) {
                Widget widget;
                (widget = (Widget) this.children.elementAt(this.selected)).loseFocus();
            }
            this.selected = Math.max(0, Math.min(this.children.size() - 1, n));
            Widget widget;
            (widget = (Widget) this.children.elementAt(this.selected)).requestFocus(n2);
        }
    }

    /**
     * The own height is the tallest child's height capped by the given one: children of 20, 35 and
     * 10 give 35 for height 50 and 30 for height 30. With no children it is 0.
     */
    public void setBounds(int x, int y, int width, int height) {
        Enumeration enumeration = this.children.elements();
        int max = 0;
        while (true) {
            int n = max;
            if (!enumeration.hasMoreElements()) {
                break;
            }
            max = Math.max(n, ((Widget) enumeration.nextElement()).height);
        }
        this.layout(x, y, width, Math.min(max, height));
    }

    /**
     * Children after the first one that accepts focus are still told onChanged but are not asked
     * for focus.
     */
    public void onChanged() {
        this.selected = -1;
        int size = this.children.size();
        int i2 = 0;
        while (i2 < size) {
            Widget widget;
            (widget = (Widget) this.children.elementAt(i2)).onChanged();
            if (this.selected < 0 && widget.requestFocus(-1)) {
                this.selected = i2;
                // An unfocused container only remembers the index; the chosen child gives its
                // focus straight back.
                if (!super.focused) {
                    widget.loseFocus();
                }
            }
            ++i2;
        }
    }

    public void paintContent(Graphics graphics) {
        int size = this.children.size();
        for (int j = 0; j < size; j++) {
            ((Widget) this.children.elementAt(j)).paint(graphics);
        }
    }

    /**
     * Returns true when the key was used, either by the selected child or by moving the selection.
     * Navigation needs a nonzero n3 that is not a custom canvas key; n4 codes other than 2 and 5
     * move nothing.
     */
    public boolean handleKey(int n, int n2, int n3, int n4) {
        boolean b = false;

        if (this.children.size() > 0 && this.selected >= 0) {
            Widget widget;
            b = (widget = (Widget) this.children.elementAt(this.selected)).handleKey(n,
                    n2, n3, n4);
        }
        if (!b && n3 != 0 && !GameScreenCanvas.isCustomKey(n3)) {
            int n5 = 0;
            int n6 = -1;

            switch (n4) {
                case 2: {
                    n5 = -1;
                    break;
                }
                case 5: {
                    n5 = 1;
                    n6 = this.children.size();
                    break;
                }
                default: {
                    break;
                }
            }
            if (n5 != 0 && this.selected >= 0) {
                int n7;

                // Scans from the current index to the stop value: with selected 1 of 4 children,
                // forward tries 2 and 3 and stops at 4, backward tries 0 and stops at -1. The old
                // child loses focus only after a new one has accepted.
                for (int j = this.selected; (n7 = j + n5) != n6; j = n7) {
                    Widget candidate;
                    if ((candidate = (Widget) this.children.elementAt(n7)).requestFocus(-1)) {
                        Widget widget;
                        (widget = (Widget) this.children.elementAt(this.selected)).loseFocus();
                        this.selected = n7;
                        b = true;
                        break;
                    }
                }
                // The stop value becomes a start just outside the other end, so backward tries the
                // last child first and forward tries child 0 first.
                if (!b && this.wrapAround) {
                    n5 = 0;
                    if (n4 == 2) {
                        n6 = this.children.size();
                        n5 = -1;
                    } else if (n4 == 5) {
                        n6 = -1;
                        n5 = 1;
                    }
                    Widget widget;
                    do {
                        n6 += n5;
                    } while (!(widget = (Widget) this.children.elementAt(n6)).requestFocus(-1));
                    // The wrapped scan may land on the current child again; it then keeps its
                    // focus and the key still counts as handled.
                    if (n6 != this.selected) {
                        (widget = (Widget) this.children.elementAt(this.selected)).loseFocus();
                        this.selected = n6;
                    }
                    b = true;
                }
            }
        }
        return b;
    }
}
