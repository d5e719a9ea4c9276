/*
 * Shows one page of up to four gallery entries below a title and a one-pixel divider, with
 * previous/next links, and drives the requests that fill and page it. rebuild creates widgets from
 * PageState.entries, and setOuterBounds positions them by walking the same child order. handleKey
 * both reacts to keys and, when its third argument is zero, polls ActionHandler. pendingAction
 * records which request is in flight, so a finished list result replaces entries, adjusts
 * galleryOffset and rebuilds. Requests ask for 5 entries while only 4 are shown; a fifth entry is
 * what makes the next link appear.
 */
package unnamed;

import java.util.Vector;

public final class ThreadListScreen extends ListView {
    /**
     * 0 idle, 1 thumbnail request, 2 reload, 3 next page, 4 previous page; values of 2 or more
     * mark requests whose result replaces PageState.entries.
     */
    private int pendingAction;
    /**
     * Shared with every MessageItem built in rebuild; handleKey drains it into one thumbnail
     * request when idle.
     */
    private Vector pendingIds;
    private WrappedText titleLabel;
    private ListView listContainer;
    /**
     * Set when a request ends in failure; blocks further thumbnail requests until requestRefresh
     * clears it.
     */
    private boolean requestFailed;
    
    /**
     * The options list uses "-" entries as separators; handleKey matches an option by its text,
     * not its position. rebuild shows a busy indicator if no entries are loaded yet.
     */
    public ThreadListScreen() {
        this.marginPacked = 0;
        this.paddingPacked = 0;
        this.scrollable = true;
        this.pendingIds = new Vector();
        this.title = ResourceLoader.getText(59);
        final Vector vector;
        (vector = new Vector()).addElement(ResourceLoader.getText(50));
        vector.addElement("-");
        vector.addElement(ResourceLoader.getText(39));
        vector.addElement("-");
        vector.addElement(ResourceLoader.getText(38));
        vector.addElement("-");
        vector.addElement(ResourceLoader.getText(56));
        vector.addElement(ResourceLoader.getText(40));
        vector.addElement("-");
        vector.addElement(ResourceLoader.getText(36));
        this.options = new String[vector.size()];
        vector.copyInto(this.options);
        this.rebuild();
    }
    
    /**
     * Child order of this screen is title, divider, then listContainer. listContainer holds either
     * a single BusyIndicator, or an optional top link row, up to four MessageItems and an optional
     * bottom link row. setOuterBounds and onChanged depend on this exact order.
     */
    private void rebuild() {
        this.clearChildren();
        final StyledFont style = ResourceLoader.getStyle(-2, -1184257);
        this.titleLabel = new WrappedText(style, ResourceLoader.getText(139), 1);
        this.addChild((Widget)this.titleLabel);
        final Widget widget;
        (widget = new Widget()).setColors(-16777216, -16777216);
        this.addChild(widget);
        // The old container's children are cleared before a new container replaces it.
        if (this.listContainer != null) {
            this.listContainer.clearChildren();
        }
        (this.listContainer = new ListView()).marginPacked = 0;
        this.listContainer.paddingPacked = 0;
        this.listContainer.setColors(-16777216, -16777216);
        this.listContainer.scrollable = true;
        this.addChild((Widget)this.listContainer);
        final Vector entries;
        Object o;
        // Null entries means nothing is loaded yet; the lone BusyIndicator is what onChanged
        // checks for to start the first request.
        if ((entries = PageState.entries) == null) {
            o = new BusyIndicator(false);
        }
        else {
            // paging row above the entries
            if (StoreSettings.galleryOffset > 0) {
                final ContainerWidget containerWidget = new ContainerWidget();
                final WrappedText wrappedText = new WrappedText(ResourceLoader.getStyle(-3, -6311484), ResourceLoader.getText(134), 4);
                wrappedText.actionCode = -1;
                wrappedText.focusable = true;
                wrappedText.selectedFont = ResourceLoader.getStyle(-3, -14935532);
                containerWidget.addChild(wrappedText);
                // More than four entries can only come from the fifth requested entry, which means
                // a next page exists.
                if (entries.size() > 4) {
                    final WrappedText wrappedText3 = new WrappedText(ResourceLoader.getStyle(-3, -6311484), ResourceLoader.getText(133), 8);
                    wrappedText3.actionCode = 1;
                    wrappedText3.focusable = true;
                    wrappedText3.selectedFont = ResourceLoader.getStyle(-3, -14935532);
                    containerWidget.addChild(wrappedText3);
                }
                containerWidget.setColors(-14146533, -14935532);
                this.listContainer.addChild((Widget)containerWidget);
            }
            final int min = Math.min(entries.size(), 4);
            for (int n = 0; n < min; ++n) {
                // Each entry's count field is the key into cache kind 4 for the item shown.
                final ItemData itemData = (ItemData)ResourceCache.getByKey(4, ((ExtendedItemRecord)entries.elementAt(n)).count);
                this.listContainer.addChild((Widget)new MessageItem(4, itemData, this.pendingIds));
            }
            // paging row below the entries
            o = new ContainerWidget();
            if (StoreSettings.galleryOffset > 0) {
                final WrappedText wrappedText4 = new WrappedText(ResourceLoader.getStyle(-3, -6311484), ResourceLoader.getText(134), 4);
                wrappedText4.actionCode = -1;
                wrappedText4.focusable = true;
                wrappedText4.selectedFont = ResourceLoader.getStyle(-3, -14935532);
                ((ContainerWidget)o).addChild(wrappedText4);
            }
            if (entries.size() > 4) {
                final WrappedText wrappedText5 = new WrappedText(ResourceLoader.getStyle(-3, -6311484), ResourceLoader.getText(133), 8);
                wrappedText5.actionCode = 1;
                wrappedText5.focusable = true;
                wrappedText5.selectedFont = ResourceLoader.getStyle(-3, -14935532);
                ((ContainerWidget)o).addChild(wrappedText5);
            }
            // On the first page with four or fewer entries neither link applies, so the empty row
            // is never added.
            if (((ContainerWidget)o).getChildCount() <= 0) {
                return;
            }
            ((Widget)o).setColors(-14146533, -14935532);
        }
        this.listContainer.addChild((Widget)o);
    }
    
    /**
     * The title takes one font height and the divider 1 pixel, and listContainer fills the rest.
     * Each list child is then positioned by index n6, in the order rebuild added them. Links take
     * half the width: with innerWidth 240, each link is 120 wide and the right one starts at
     * innerX + 120.
     */
    public final void setOuterBounds(final int n, final int n2, final int n3, final int n4) {
        super.setOuterBounds(n, n2, n3, n4);
        final StyledFont style = ResourceLoader.getStyle(-2, -1184257);
        this.titleLabel.setOuterBounds(this.innerX, this.innerY, this.innerWidth, style.getHeight());
        this.getChild(1).setOuterBounds(this.innerX, this.titleLabel.getBottom(), this.innerWidth, 1);
        final int n5 = this.titleLabel.getBottom() + 1;
        this.listContainer.layout(this.innerX, n5, this.innerWidth, this.innerY + this.innerHeight - n5);
        final Vector entries = PageState.entries;
        ContainerWidget containerWidget = null;
        int n6 = 0;
        if (entries == null) {
            final BusyIndicator busyIndicator;
            (busyIndicator = (BusyIndicator)this.listContainer.getChild(0)).setOuterBounds(this.innerX + (this.innerWidth - 22 >> 1), this.innerY + (this.innerHeight - 22 >> 1), 22, 22);
        }
        else {
            // Rows stack downward from the container's top, each advancing bottom by its height
            // plus a 1-pixel gap.
            int bottom = ((Widget)this.listContainer).y;
            final int n7 = this.innerWidth >> 1;
            if (StoreSettings.galleryOffset > 0) {
                final ContainerWidget containerWidget2;
                ((WrappedText)(containerWidget2 = (ContainerWidget)this.listContainer.getChild(0)).getChild(0)).setOuterBounds(this.innerX, bottom, n7, Integer.MAX_VALUE);
                if (entries.size() > 4) {
                    ((WrappedText)containerWidget2.getChild(1)).setOuterBounds(this.innerX + n7, bottom, n7, Integer.MAX_VALUE);
                }
                containerWidget2.setOuterBounds(this.innerX, bottom, this.innerWidth, Integer.MAX_VALUE);
                bottom = containerWidget2.getBottom() + 1;
                ++n6;
            }
            for (int min = Math.min(entries.size(), 4), i = 0; i < min; ++i) {
                final MessageItem messageItem;
                (messageItem = (MessageItem)this.listContainer.getChild(n6)).setOuterBounds(this.innerX, bottom, this.innerWidth, Integer.MAX_VALUE);
                bottom += messageItem.height + 1;
                ++n6;
            }
            // A child left over after the items can only be the bottom link row.
            if (n6 < this.listContainer.getChildCount()) {
                final ContainerWidget containerWidget4 = (ContainerWidget)this.listContainer.getChild(n6);
                containerWidget = containerWidget4;
                WrappedText wrappedText;
                int n8;
                if (containerWidget4.getChildCount() > 1) {
                    ((WrappedText)containerWidget4.getChild(0)).setOuterBounds(this.innerX, bottom, n7, Integer.MAX_VALUE);
                    n8 = this.innerX + n7;
                    wrappedText = (WrappedText)containerWidget4.getChild(1);
                }
                else {
                    // a single link sits on the left or right half depending on its text
                    final WrappedText wrappedText2 = (WrappedText)containerWidget4.getChild(0);
                    // The previous link (text 134) takes the left half and the next link the right
                    // half.
                    if (wrappedText2.getText().equals(ResourceLoader.getText(134))) {
                        n8 = this.innerX;
                        wrappedText = wrappedText2;
                    }
                    else {
                        n8 = this.innerX + n7;
                        wrappedText = wrappedText2;
                    }
                }
                wrappedText.setOuterBounds(n8, bottom, n7, Integer.MAX_VALUE);
                ((Widget)containerWidget4).setOuterBounds(this.innerX, bottom, this.innerWidth, Integer.MAX_VALUE);
            }
        }
        super.onChanged();
        if (containerWidget != null) {
            containerWidget.select(1, -1);
            containerWidget.loseFocus();
        }
    }
    
    /**
     * While only the busy indicator is present, starts the first gallery request at the current
     * offset, marks it as a reload, and pushes a ToggleRowPanel that the poll in handleKey pops
     * when the request ends.
     */
    public final void onChanged() {
        if (this.listContainer.getChildCount() == 1 && this.listContainer.getChild(0) instanceof BusyIndicator) {
            ActionHandler.start(RequestFactory.getGallery(PageState.session, StoreSettings.galleryOffset, 5, 3));
            this.pendingAction = 2;
            GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237), false));
        }
    }
    
    /**
     * Records the list selection before the base class takes focus, then restores it, so focusing
     * keeps the same row selected.
     */
    public final boolean requestFocus(final int n) {
        final int value = this.listContainer.getValue();
        super.requestFocus(n);
        this.listContainer.select(value, 0);
        return true;
    }
    
    /**
     * Only the flag is cleared; the base class's loseFocus is not called.
     */
    public final void loseFocus() {
        ((Widget)this).focused = false;
    }
    
    /**
     * Scroll metrics come from listContainer, so scrolling reflects the entry list rather than the
     * title.
     */
    public final int getScrollY() {
        return this.listContainer.getScrollY();
    }
    
    public final int getViewHeight() {
        return this.listContainer.getViewHeight();
    }
    
    public final int getContentHeight() {
        return this.listContainer.getContentHeight();
    }
    
    /**
     * Clearing requestFailed lets thumbnail requests resume once the reload succeeds.
     */
    private void requestRefresh() {
        this.pendingAction = 2;
        this.requestFailed = false;
        ActionHandler.start(RequestFactory.getGallery(PageState.session, StoreSettings.galleryOffset, 5, 3));
        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(244)));
    }
    
    /**
     * Runs only what the base class did not handle. A nonzero third argument is a key or command;
     * zero is a poll of the request in flight.
     */
    public final boolean handleKey(final int n, final int n2, final int n3, final int n4) {
        boolean b;
        if (!(b = super.handleKey(n, n2, n3, n4))) {
            if (n3 != 0) {
                // The else branch, which opens the selected item, is taken when n3 is 57344, or
                // when n3 is not a custom key and n4 is 8.
                if (n3 != 57344 && (GameScreenCanvas.isCustomKey(n3) || n4 != 8)) {
                    if (n3 == 57365) {
                        // page back or forward by four rows
                        this.pendingAction = ((n4 > 0) ? 3 : 4);
                        // galleryOffset changes only when the result arrives, so a failed page request
                        // keeps the current page.
                        ActionHandler.start((n4 > 0) ? RequestFactory.getGallery(PageState.session, StoreSettings.galleryOffset + 4, 5, 3) : RequestFactory.getGallery(PageState.session, StoreSettings.galleryOffset - 4, 5, 3));
                        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237)));
                        b = true;
                    }
                    else if (n3 == 57346) {
                        // Only the option whose text is text 50 triggers a reload; other options
                        // fall through unhandled.
                        if (this.options[n4].equals(ResourceLoader.getText(50))) {
                            this.requestRefresh();
                            b = true;
                        }
                    }
                    else if (n3 == 53) {
                        this.requestRefresh();
                        b = true;
                    }
                }
                else {
                    final Widget selected;
                    // Opens an item only when this screen is on top and a MessageItem is selected:
                    // it switches to the item owner's folder, clears the group and resets both
                    // filters before changing page and view.
                    if (GameScreenCanvas.peekScreen() == this && (selected = this.listContainer.getSelected()) instanceof MessageItem) {
                        final MessageItem element = (MessageItem)selected;
                        PageState.folderId = ((ExtendedItemRecord)ResourceCache.getByKey(6, element.item.ownerId)).folderId;
                        PageState.groupId = 0;
                        PageState.selectedMessage = element.getIndex();
                        StoreSettings.filter = "all";
                        StoreSettings.viewFilter = "pt";
                        PageState.openPage(10);
                        RadarCanvas.setView(3);
                        b = true;
                    }
                }
            }
            else if (this.pendingAction == 0) {
                // request thumbnails for the queued ids, newest first
                final int size;
                if ((size = this.pendingIds.size()) > 0 && !this.requestFailed) {
                    final int[] array = new int[size];
                    for (int i = 0; i < size; ++i) {
                        // Reverses the queue, so queued ids 7, 8, 9 are requested as 9, 8, 7.
                        array[i] = (Integer)this.pendingIds.elementAt(size - i - 1);
                    }
                    // Cleared before the request starts, so ids queued later wait for the next
                    // idle poll, and these ids are not queued again if the request fails.
                    this.pendingIds.removeAllElements();
                    ActionHandler.start(RequestFactory.getThumbnails(PageState.session, array, StoreSettings.thumbWidth, StoreSettings.thumbHeight, StoreSettings.imageFormat));
                    this.pendingAction = 1;
                }
            }
            else {
                final int state;
                // State 2 takes the result and any state above 2 is treated as failure; lower
                // states leave pendingAction set, so the next poll checks again.
                if ((state = ActionHandler.getState()) == 2) {
                    if (this.pendingAction >= 2) {
                        // Only list requests replace entries; a thumbnail result is not read here.
                        PageState.entries = (Vector)ActionHandler.getResult();
                        if (this.pendingAction == 4) {
                            // The offset changes only now, so a page request that fails keeps the
                            // current page; for example, 8 becomes 12 after a successful next-page
                            // result.
                            StoreSettings.galleryOffset -= 4;
                        }
                        else if (this.pendingAction == 3) {
                            StoreSettings.galleryOffset += 4;
                        }
                        this.rebuild();
                        RadarCanvas.relayoutScreen(this);
                        this.findFirstFocusable();
                        if (GameScreenCanvas.peekScreen() instanceof ToggleRowPanel) {
                            GameScreenCanvas.popScreen();
                        }
                    }
                    this.pendingAction = 0;
                }
                else if (state > 2) {
                    // After a failure, the overlay is popped only for list requests. requestFailed
                    // then holds off thumbnail requests until a refresh, and no notice is shown
                    // while a PromptForm is on top.
                    if (this.pendingAction >= 2 && GameScreenCanvas.peekScreen() instanceof ToggleRowPanel) {
                        GameScreenCanvas.popScreen();
                    }
                    this.pendingAction = 0;
                    this.requestFailed = true;
                    if (!(GameScreenCanvas.peekScreen() instanceof PromptForm)) {
                        RadarCanvas.showNotice(state);
                    }
                }
            }
        }
        return b;
    }
}
