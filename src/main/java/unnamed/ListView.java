/*
 * A vertical container that keeps one focused child and moves focus between children on key
 * actions. When scrollable is set, it scrolls its content through a scrollY offset, clipped to the
 * inner area when painting. onChanged must run after children change size, because select and
 * handleKey clamp scrollY against the contentHeight it computes. Keys reach the selected child
 * first, and only keys that child does not consume drive navigation and scrolling here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ListView extends ContainerWidget {
    public int dialogTag;
    public String title;
    public String label;
    public String[] options;
    public boolean scrollable;
    /**
     * Pixel offset of the visible band into the content. The clamps below hold it between 0 and
     * contentHeight - innerHeight, or at 0 when the content is shorter than the view.
     */
    public int scrollY;
    public int contentHeight;

    public ListView() {
        focusable = true;
        marginPacked = 67372036;
        paddingPacked = 67372036;
        fillColor = -14935532;
        focusColor = -14146533;
        normalColor = -14935532;
    }

    /**
     * Only index -1 returns the options array; any other index gives null.
     */
    public String[] getOptions(int index) {
        String[] array = null;
        if (index == -1) {
            array = options;
        }
        return array;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getViewHeight() {
        return innerHeight;
    }

    public void setBounds(int x, int y, int width, int height) {
        layout(x, y, width, height);
    }

    /**
     * Resets scrolling and measures the content as the lowest child bottom, taken relative to
     * innerY. For example, innerY 10 and a deepest child ending at y 310 give contentHeight 300.
     * Each child is refreshed before it is measured, so its size is current.
     */
    public void onChanged() {
        scrollY = 0;
        contentHeight = 0;
        int size = children.size();
        for (int i = 0; i < size; ++i) {
            Widget child;
            (child = (Widget) children.elementAt(i)).onChanged();
            contentHeight = Math.max(contentHeight, child.y + child.height);
        }
        contentHeight -= innerY;
    }

    /**
     * Focuses the first child that accepts requestFocus(-1), and leaves selected at -1 when none
     * does.
     */
    public final void findFirstFocusable() {
        selected = -1;
        int size = children.size();
        for (int i = 0; i < size; ++i) {
            Widget child = (Widget) children.elementAt(i);
            if (selected < 0 && child.requestFocus(-1)) {
                selected = i;
                break;
            }
        }
    }

    public void paintContent(Graphics graphics) {
        // Child coordinates include innerY, so shifting up by scrollY and clipping to the inner
        // area shows the band that starts at innerY + scrollY; children outside that band are
        // skipped.
        if (scrollable) {
            setClipRect(graphics, innerX, innerY, innerWidth, innerHeight);
            graphics.translate(0, -scrollY);
        }

        int size = children.size();
        for (int i = 0; i < size; ++i) {
            Widget child = (Widget) children.elementAt(i);

            if (!scrollable
                    || child.intersects(innerX, innerY + scrollY, innerWidth,
                            innerHeight)) {
                child.paint(graphics);
            }
        }

        if (scrollable) {
            graphics.translate(0, scrollY);
            restoreClip(graphics);
        }
    }

    public void select(int index, int value) {
        super.select(index, value);
        Widget selected;
        // After selecting, a scrollable list recentres a child that is partly or wholly outside
        // the view.
        if (scrollable && (selected = getSelected()) != null
                && (selected.y < innerY + scrollY || selected.getBottom() > innerY
                        + scrollY + innerHeight)) {
            // The shift applies to innerHeight - height, which centres the child before the clamp.
            // For example, innerY 10, innerHeight 100, child y 250 and height 20 give 250 - 40 -
            // 10 = 200, and a contentHeight of 260 lowers that to 160.
            scrollY = selected.y - (innerHeight - selected.height >> 1)
                    - innerY;
            scrollY = Math.max(0, Math
                    .min(contentHeight - innerHeight, scrollY));
        }
    }

    public boolean handleKey(int now, int elapsed, int mappedKey, int action) {
        boolean invoked = false;
        // Navigation below runs only when the focused child does not consume the key.
        if (children.size() > 0 && this.selected >= 0) {
            Widget selected;
            invoked = (selected = (Widget) children.elementAt(this.selected))
                    .handleKey(now, elapsed, mappedKey, action);
        }
        if (!invoked && mappedKey != 0 && !GameScreenCanvas.isCustomKey(mappedKey)) {
            int direction = 0;
            int limit = -1;
            // Action 1 steps focus backwards and action 6 forwards; limit is the index one past
            // the end in that direction.
            switch (action) {
                case 1:
                    direction = -1;
                    break;
                case 6:
                    direction = 1;
                    limit = children.size();
                    break;
            }

            if (direction != 0) {
                int savedSelectedIndex = this.selected;
                int savedScrollY = this.scrollY;
                if (this.selected >= 0) {
                    Widget selected;
                    int position = (selected = (Widget) children.elementAt(this.selected))
                            .getValue();
                    int index = this.selected + direction;
                    // Focus moves only while the current child's leading edge is visible: its top
                    // when moving up, its bottom when moving down. Otherwise the view scrolls
                    // instead, so a tall child is paged through before focus leaves it.
                    if ((direction < 0 && selected.y >= innerY + scrollY)
                            || (direction > 0 && selected.getBottom() <= innerY
                                    + scrollY + innerHeight)) {
                        // Each candidate gets the old child's value through requestFocus, and
                        // candidates that return false are skipped.
                        for (; index != limit; index += direction) {
                            Widget next;
                            if ((next = (Widget) children
                                    .elementAt(index)).requestFocus(position)) {
                                if (scrollable) {
                                    // Scrolls just far enough to show the new child's bottom, by
                                    // at most one view less 10 pixels and not past the content
                                    // end. For example, innerY 0, innerHeight 100, scrollY 0,
                                    // bottom 130 and contentHeight 400 give min(300, 90, 30) = 30.
                                    if (direction > 0) {
                                        int bottom;
                                        if ((bottom = next
                                                .getBottom()) > innerY + scrollY
                                                + innerHeight) {
                                            scrollY = Math.min(Math.min(
                                                    contentHeight
                                                            - innerHeight,
                                                    scrollY + innerHeight - 10),
                                                    bottom - innerHeight
                                                            - innerY);
                                        }
                                    } else if (next.y < innerY + scrollY) {
                                        // Mirror of the downward case: reveals the new child's
                                        // top, moving at most one view less 10 pixels and never
                                        // above 0.
                                        scrollY = Math.max(Math.max(0,
                                                scrollY - innerHeight + 10),
                                                next.y - innerY);
                                    }
                                }
                                // The old child loses focus only after the new one has accepted
                                // it.
                                Widget selectedChild;
                                (selectedChild = (Widget) children
                                        .elementAt(this.selected)).loseFocus();
                                this.selected = index;
                                break;
                            }
                        }
                    }
                    // index equals selected only when a child took focus. Otherwise the list pages
                    // by the view height less 10 pixels of overlap.
                    if (scrollable && index != this.selected) {
                        scrollY += direction * (innerHeight - 10);
                        scrollY = Math.max(0, Math.min(contentHeight
                                - innerHeight, scrollY));
                    }
                } else if (scrollable) {
                    scrollY += direction * (innerHeight - 10);
                    scrollY = Math.max(0, Math.min(contentHeight - innerHeight,
                            scrollY));
                }

                // The key is reported as handled only if focus or scroll changed, so at the list's
                // ends it falls through to the caller.
                if (this.selected != savedSelectedIndex
                        || this.scrollY != savedScrollY) {
                    invoked = true;
                }
            } else if (scrollable) {
                int savedScrollY = this.scrollY;
                // Key 50 pages up by a whole view height and is always reported as handled. If the
                // view was already at the top, focus jumps to the first focusable child instead.
                if (mappedKey == 50) {
                    this.scrollY = Math.max(0, this.scrollY - innerHeight);
                    invoked = true;

                    if (savedScrollY == this.scrollY) {
                        int size = children.size();
                        for (int i = 0; i < size; ++i) {
                            Widget child;
                            if ((child = (Widget) children.elementAt(i)).focusable) {
                                child
                                        .requestFocus(this.selected < 0 ? -1 : ((Widget) children
                                                .elementAt(this.selected))
                                                .getValue());
                                if (this.selected != i) {
                                    if (this.selected >= 0) ((Widget) children
                                            .elementAt(this.selected))
                                            .loseFocus();
                                    this.selected = i;
                                }
                                break;
                            }
                        }
                    }
                } else if (mappedKey == 56) {
                    // Key 56 does the same downwards, clamped to the content end, and at the end
                    // focus jumps to the last focusable child.
                    this.scrollY = Math.min(Math.max(contentHeight
                            - innerHeight, 0), this.scrollY + innerHeight);
                    invoked = true;

                    if (savedScrollY == this.scrollY) {
                        for (int i = children.size() - 1; i >= 0; --i) {
                            Widget child;
                            if ((child = (Widget) children.elementAt(i)).focusable) {
                                child
                                        .requestFocus(this.selected < 0 ? -1 : ((Widget) children
                                                .elementAt(this.selected))
                                                .getValue());
                                if (this.selected != i) {
                                    if (this.selected >= 0) ((Widget) children
                                            .elementAt(this.selected))
                                            .loseFocus();
                                    this.selected = i;
                                }
                                break;
                            }
                        }
                    }
                }

                // After a page scroll, focus moves to the first focusable child whose top is at or
                // below the new view top, carrying the old child's value.
                if (savedScrollY != this.scrollY && this.selected >= 0) {
                    int focusValue = ((Widget) children.elementAt(this.selected))
                            .getValue();
                    int size = children.size();
                    for (int i = 0; i < size; ++i) {
                        Widget child;
                        if ((child = (Widget) children.elementAt(i)).focusable
                                && child.y >= innerY + this.scrollY) {
                            child.requestFocus(focusValue);
                            if (this.selected != i) {
                                Widget selected;
                                (selected = (Widget) children
                                        .elementAt(this.selected)).loseFocus();
                                this.selected = i;
                            }
                            return invoked;
                        }
                    }
                }
            }
        }

        return invoked;
    }
}
