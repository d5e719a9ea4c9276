/*
 * Shows one page of message entries for the current folder under a header, with paging links, and
 * runs the requests that fill it. populateContent rebuilds the children from
 * PageState.currentPage. setOuterBounds then walks the same cases to position them, so the two
 * must agree on child order. handleKey runs commands for key codes and, when called with key code
 * 0, checks ActionHandler for the single request in flight; requestState records which kind it is
 * so the result is applied the right way. Entry and mailbox requests push a ToggleRowPanel wait
 * screen that is popped when the result or an error comes back, and thumbnail ids gathered in
 * pendingIds go out only while nothing else is in flight.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class HistoryPanel extends ListView {
    /**
     * View passed to RadarCanvas.setView when the back option is chosen from the menu.
     */
    private int backView;
    // 0 idle, 1 selection sent, 2 entries requested, 3 mailbox requested
    private int requestState;
    /**
     * Shared with every MessageItem built in populateContent; handleKey drains it into one
     * thumbnail request while requestState is 0.
     */
    private Vector pendingIds;
    /**
     * Its height in setOuterBounds is one line of headerFont.
     */
    private WrappedText headerLabel;
    private StyledFont headerFont;
    /**
     * Scrolling list below the header that holds the message rows, paging rows and placeholders;
     * getValue and the scroll getters forward to it, so the header is outside the scroll range.
     */
    private ListView contentPanel;
    /**
     * When true the list shows at most three messages, requests use NEWER with a count of 3, and
     * the list ends with a prompt and a button instead of paging links.
     */
    private boolean newerMode;
    /**
     * Set after a failed request; it holds back thumbnail requests until startDiffRequest clears
     * it.
     */
    private boolean reloadPending;

    // backView: view opened by the back option, which only views 2 and 7 offer
    public HistoryPanel(int backView) {
        this.backView = backView;
        this.marginPacked = 0;
        this.paddingPacked = 0;
        this.scrollable = true;
        this.pendingIds = new Vector();
        this.title = ResourceLoader.getText(59);
        Vector vector = new Vector();
        // handleKey matches options by their text, so the back entry shifting every later index by
        // one does not upset it.
        if(backView == 2 || backView == 7) {
            vector.addElement(ResourceLoader.getText(28));
        }
        vector.addElement(ResourceLoader.getText(50));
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
        // In view 7, newerMode stays true unless some mailbox child's int field 0 equals the ownerId
        // of the folder's first item. An empty mailbox leaves it true. It must be set before
        // populateContent, which reads it.
        if(backView == 7) {
            Enumeration enumeration = PageState.mailbox.children.elements();
            Integer integer = (Integer)((ItemRecord)ResourceCache.getByKey(2, PageState.folderId)).items.firstElement();
            int authorId = ((ItemData)ResourceCache.getByKey(4, integer.intValue())).ownerId;
            this.newerMode = true;
            do {
                if(!enumeration.hasMoreElements()) {
                    break;
                }
                SerialReader record = (SerialReader)enumeration.nextElement();
                int value = record.getInt((byte)0);
                if(value != authorId) {
                    continue;
                }
                this.newerMode = false;
                break;
            } while(true);
        }
        this.populateContent();
    }

    /**
     * Rebuilds all children: child 0 is the header, child 1 the one-pixel divider, child 2
     * contentPanel. contentPanel then gets one of these: a busy indicator while no page is loaded
     * and lastTitle is null, a single label for an empty page, or message rows with paging rows or
     * the newerMode prompt. setOuterBounds and handleKey read children by these positions.
     */
    private void populateContent() {
        this.clearChildren();
        String tabTitle = StoreSettings.getTabTitle();
        this.headerFont = ResourceLoader.getStyle(-2, 0xffededff);
        this.headerLabel = new WrappedText(this.headerFont, tabTitle, 1);
        this.addChild(this.headerLabel);
        Widget widget = new Widget();
        widget.setColors(0xff000000, 0xff000000);
        this.addChild(widget);
        this.contentPanel = new ListView();
        this.contentPanel.marginPacked = 0;
        this.contentPanel.paddingPacked = 0;
        this.contentPanel.setColors(0xff000000, 0xff000000);
        this.contentPanel.scrollable = true;
        this.addChild(this.contentPanel);
        ConfigRecord config;
        // With no page and a non-null lastTitle, contentPanel is left with no children.
        if((config = PageState.currentPage) != null) {
            if(config.entries.size() == 0) {
                StyledFont font = ResourceLoader.getStyle(-4, 0xffededff);
                WrappedText label;
                (label = new WrappedText(font, ResourceLoader.getText(242), 4)).fillColor = 0xff000000;
                this.contentPanel.addChild(label);
                return;
            }
            // The top paging row exists only outside newerMode when newer entries exist, and it is
            // then child 0 of contentPanel. The older link (actionCode 1) goes before the newer
            // link (actionCode -1).
            if(!this.newerMode && config.hasNewer) {
                ContainerWidget actions = new ContainerWidget();
                if(config.hasOlder) {
                    WrappedText label;
                    (label = new WrappedText(ResourceLoader.getStyle(-3, 0xff9fb1c4), ResourceLoader.getText(243), 4)).actionCode = 1;
                    label.focusable = true;
                    label.selectedFont = ResourceLoader.getStyle(-3, 0xff1c1a14);
                    actions.addChild(label);
                }
                WrappedText label;
                (label = new WrappedText(ResourceLoader.getStyle(-3, 0xff9fb1c4), ResourceLoader.getText(241), 8)).actionCode = -1;
                label.focusable = true;
                label.selectedFont = ResourceLoader.getStyle(-3, 0xff1c1a14);
                actions.addChild(label);
                actions.setColors(0xff28241b, 0xff1c1a14);
                this.contentPanel.addChild(actions);
            }
            Vector items = config.entries;
            // firstIndex and lastIndex are inclusive bounds into entries; each Integer key is
            // looked up in ResourceCache, and a missing item adds no row.
            for(int i = config.firstIndex; i <= config.lastIndex; i++) {
                ItemData data;
                if((data = (ItemData)ResourceCache.get((Integer)items.elementAt(i))) == null) {
                    continue;
                }
                // The cut-off counts list positions, not added rows. Only positions firstIndex to
                // firstIndex + 2 can show, and null cache entries among them leave fewer than three
                // rows.
                if(this.newerMode && i >= config.firstIndex + 3) {
                    break;
                }
                // Rows get mode 1 when the filter is exactly "comments", else 0.
                int mode = PageState.filter.equals("comments") ? 1 : 0;
                MessageItem item = new MessageItem(mode, data, this.pendingIds);
                this.contentPanel.addChild(item);
            }
            if(this.newerMode) {
                WrappedText label = new WrappedText(ResourceLoader.getStyle(-4, 0xffededff),
                        ResourceLoader.getText(136), 4);
                this.contentPanel.addChild(label);
                StyledFont font = ResourceLoader.getStyle(-2, 0xff000000);
                ImageButton button = new ImageButton(0xe030);
                button.setLabel(font, ResourceLoader.getText(135));
                this.contentPanel.addChild(button);
            } else {
                // Bottom paging row; it is added only if it got at least one link, so otherwise
                // the last child of contentPanel is a message row.
                ContainerWidget actions = new ContainerWidget();
                if(config.hasOlder) {
                    WrappedText label;
                    (label = new WrappedText(ResourceLoader.getStyle(-3, 0xff9fb1c4),
                            ResourceLoader.getText(243), 4)).actionCode = 1;
                    label.focusable = true;
                    label.selectedFont = ResourceLoader.getStyle(-3, 0xff1c1a14);
                    actions.addChild(label);
                }
                if(config.hasNewer) {
                    WrappedText label;
                    (label = new WrappedText(ResourceLoader.getStyle(-3, 0xff9fb1c4),
                            ResourceLoader.getText(241), 8)).actionCode = -1;
                    label.focusable = true;
                    label.selectedFont = ResourceLoader.getStyle(-3, 0xff1c1a14);
                    actions.addChild(label);
                }
                if(actions.getChildCount() <= 0) {
                    return;
                }
                actions.setColors(0xff28241b, 0xff1c1a14);
                this.contentPanel.addChild(actions);
            }
        } else {
            if(StoreSettings.lastTitle != null) {
                return;
            }
            BusyIndicator indicator = new BusyIndicator(false);
            this.contentPanel.addChild(indicator);
        }
    }

    /**
     * Places the header at the top, one font line high, and the divider one pixel below it.
     * contentPanel gets the rest, and its children are then positioned by the same cases
     * populateContent built. Rows are stacked from contentPanel's y with a one-pixel gap. Each is
     * given a height of 0x7fffffff, and its getBottom sets the next y.
     */
    public final void setOuterBounds(int x, int y, int width, int height) {
        super.setOuterBounds(x, y, width, height);
        this.headerLabel.setOuterBounds(this.innerX, this.innerY,
                this.innerWidth, this.headerFont.getHeight());
        Widget widget = this.getChild(1);
        widget.setOuterBounds(this.innerX, this.headerLabel.getBottom(),
                this.innerWidth, 1);
        int bottom = this.headerLabel.getBottom();
        this.contentPanel.layout(this.innerX, bottom + 1, this.innerWidth,
                (this.innerY + this.innerHeight) - (bottom + 1));
        // flag turns true once the row for PageState.selectedMessage is placed; index then holds
        // that row's child position, used afterwards to restore the selection.
        boolean flag = false;
        int currentY = 0;
        int index = 0;
        // paging row below the messages
        ContainerWidget highActions = null;
        // paging row above the messages
        ContainerWidget lowActions = null;
        ConfigRecord config;
        if((config = PageState.currentPage) == null) {
            if(StoreSettings.lastTitle == null) {
                // Centres a 22 by 22 indicator: with innerWidth 240 its x is innerX + 109.
                BusyIndicator indicator;
                (indicator = (BusyIndicator)this.contentPanel.getChild(0)).setOuterBounds(
                        this.innerX + (this.innerWidth - 22 >> 1), this.innerY + (
                        this.innerHeight - 22 >> 1), 22, 22);
            }
        } else if(config.entries.size() == 0) {
            WrappedText label;
            (label = (WrappedText)this.contentPanel.getChild(0)).setOuterBounds(this.innerX,
                    this.headerLabel.getBottom() + 1, this.innerWidth, this.innerY +
                    this.innerHeight - (this.headerLabel.getBottom() + 1));
        } else {
            currentY = ((Widget) this.contentPanel).y;
            // Half the inner width; older links take the left half and newer links the right half.
            int pad = this.innerWidth >> 1;
            if(!this.newerMode && config.hasNewer) {
                ContainerWidget actions = (ContainerWidget)this.contentPanel.getChild(0);
                int offset = 0;

                if(config.hasOlder) {
                    WrappedText label;
                    (label = (WrappedText)actions.getChild(0)).setOuterBounds(this.innerX,
                            currentY, pad, 0x7fffffff);
                    offset = 1;
                }

                WrappedText label;
                (label = (WrappedText)actions.getChild(offset)).setOuterBounds(this.innerX +
                        pad, currentY, pad, 0x7fffffff);
                actions.setOuterBounds(this.innerX, currentY, this.innerWidth, 0x7fffffff);
                lowActions = actions;
                currentY = actions.getBottom() + 1;
                // Counts the top row so index lines up with child positions in contentPanel.
                index++;
            }

            int count = this.contentPanel.getChildCount();
            for(int i = 0; i < count; i++) {
                Widget child = this.contentPanel.getChild(i);
                if(!(child instanceof MessageItem)) {
                    continue;
                }
                MessageItem item;
                (item = (MessageItem)child).setBounds(this.innerX, currentY,
                        this.innerWidth, 0x7fffffff);
                currentY = item.getBottom() + 1;
                // index stops growing at the selected row: with a top row and the third message
                // selected, it ends at 1 + 2 = 3, that row's child index.
                if(item.getIndex() == PageState.selectedMessage) {
                    flag = true;
                }
                if(flag) {
                    continue;
                }
                index++;
            }

            if(this.newerMode) {
                // In newerMode the prompt label and the button are the last two children, in the
                // order populateContent appended them.
                WrappedText label = (WrappedText)this.contentPanel.getChild(this.contentPanel
                        .getChildCount() - 2);
                label.setOuterBounds(this.innerX + 4, currentY - 1 + 4, this.innerWidth -
                        4, 0x7fffffff);
                int buttonY = label.getBottom() + 4;
                Widget button;
                (button = (ImageButton)this.contentPanel.getChild(this.contentPanel.getChildCount() - 1)).setOuterBounds(
                        this.innerX, buttonY, this.innerWidth, 0x7fffffff);
                // Lays the button out again at its own width, centred: innerWidth 240 and a button
                // width of 100 put it at innerX + 70.
                button.layout(this.innerX + (this.innerWidth - button.width) / 2,
                        buttonY, button.width, button.height);
            } else if(this.contentPanel.getChild(this.contentPanel.getChildCount() - 1) instanceof ContainerWidget) {
                ContainerWidget actions = (ContainerWidget)this.contentPanel.getChild(this
                        .contentPanel.getChildCount() - 1);
                int offset = 0;
                if(config.hasOlder) {
                    WrappedText label;
                    (label = (WrappedText)actions.getChild(0)).setOuterBounds(this.innerX,
                            currentY, pad, 0x7fffffff);
                    offset = 1;
                }

                WrappedText label;
                if(config.hasNewer) {
                    (label = (WrappedText)actions.getChild(offset)).setOuterBounds(this.innerX +
                            pad, currentY, pad, 0x7fffffff);
                }

                if(actions.getChildCount() > 0) {
                    actions.setOuterBounds(this.innerX, currentY, this.innerWidth,
                            0x7fffffff);
                    highActions = actions;
                }
            }
        }

        // Calls ListView's onChanged rather than this class's override, which would send an entry
        // request.
        super.onChanged();
        if(flag) {
            this.contentPanel.select(index, 0);
        }

        // Presets a selected link in each paging row and then drops focus from it. The top row
        // presets child 1 and the bottom row child 0.
        if(lowActions != null) {
            lowActions.select(1, -1);
            lowActions.loseFocus();
        }

        if(highActions != null) {
            highActions.select(0, -1);
            highActions.loseFocus();
        }
    }

    public final int getValue() {
        return this.contentPanel.getValue();
    }

    /**
     * Selects within contentPanel. If the selected child is not fully inside the visible window,
     * it scrolls so the child is centred, clamped to 0 through contentHeight minus viewHeight.
     * Example: panel y 20, child y 320 and height 40, view height 200 and content height 600 give
     * 320 - 80 - 20 = 220.
     */
    public final void select(int x, int y) {
        if(this.contentPanel != null) {
            this.contentPanel.select(x, y);
            Widget selected;
            if((selected = this.contentPanel.getSelected()) != null
                    && (selected.y < ((Widget) this.contentPanel).y + this.contentPanel.getScrollY() || selected
                            .getBottom() > ((Widget) this.contentPanel).y + this.contentPanel.getScrollY() + this
                            .contentPanel.getViewHeight())) {
                int i = selected.y - (this.contentPanel.getViewHeight() - selected
                        .height >> 1) - ((Widget) this.contentPanel).y;
                i = Math.max(0, Math.min(this.contentPanel.getContentHeight() - this
                        .contentPanel.getViewHeight(), i));
                this.contentPanel.scrollY = i;
            }
        }
    }

    /**
     * Sends the first entry request only in the busy-indicator case, with no page and a null
     * lastTitle. It asks for 3 NEWER entries from 0 in newerMode, else 9 OLDER, and pushes a wait
     * screen.
     */
    public final void onChanged() {
        if(PageState.currentPage == null && StoreSettings.lastTitle == null) {
            EncodedObject recvId = null;
            if(this.newerMode) {
                recvId = RequestFactory.getEntries(PageState.session, PageState.groupId,
                        PageState.folderId, PageState.filter, PageState.viewFilter,
                        0, 3, "NEWER");
            } else {
                recvId = RequestFactory.getEntries(PageState.session, PageState.groupId,
                        PageState.folderId, PageState.filter, PageState.viewFilter,
                        0, 9, "OLDER");
            }

            ActionHandler.submit(recvId);
            this.requestState = 2;
            GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237), false));
        }
    }

    /**
     * super.requestFocus may move contentPanel's selection; the saved value is selected again so
     * focus comes back to the same row.
     */
    public final boolean requestFocus(int direction) {
        int i = this.contentPanel.getValue();
        super.requestFocus(direction);
        this.contentPanel.select(i, 0);
        return true;
    }

    /**
     * Clears only the flag; the superclass's loseFocus is not called.
     */
    public final void loseFocus() {
        super.focused = false;
    }

    public final int getScrollY() {
        return this.contentPanel.getScrollY();
    }

    public final int getViewHeight() {
        return this.contentPanel.getViewHeight();
    }

    public final int getContentHeight() {
        return this.contentPanel.getContentHeight();
    }

    /**
     * newerMode asks for 3 newer entries; a hasNewer page with items refreshes from newestEntryId;
     * otherwise 9 older entries are fetched from 0.
     */
    private void startDiffRequest() {
        EncodedObject updateId = null;
        if(PageState.currentPage != null) {
            ConfigRecord config = PageState.currentPage;
            if(this.newerMode) {
                updateId = RequestFactory.getEntries(PageState.session, PageState.groupId,
                        PageState.folderId, PageState.filter, PageState.viewFilter,
                        0, 3, "NEWER");
            } else if(config.entries.size() != 0 && config.hasNewer) {
                updateId = RequestFactory.refreshEntries(PageState.session, PageState.groupId,
                        PageState.folderId, PageState.filter, PageState.viewFilter,
                        config.newestEntryId, 9);
            } else {
                updateId = RequestFactory.getEntries(PageState.session, PageState.groupId,
                        PageState.folderId, PageState.filter, PageState.viewFilter,
                        0, 9, "OLDER");
            }
        } else {
            if(this.newerMode) {
                updateId = RequestFactory.getEntries(PageState.session, PageState.groupId,
                        PageState.folderId, PageState.filter, PageState.viewFilter,
                        0, 3, "NEWER");
            } else {
                updateId = RequestFactory.getEntries(PageState.session, PageState.groupId,
                        PageState.folderId, PageState.filter, PageState.viewFilter,
                        0, 9, "OLDER");
            }
        }

        // requestState 2 tells the polling branch of handleKey to treat the result as a
        // ConfigRecord, and clearing reloadPending lets thumbnail sends resume afterwards.
        this.requestState = 2;
        this.reloadPending = false;
        ActionHandler.submit(updateId);
        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(244)));
    }

    /**
     * Unhandled keys take one of three paths. Non-zero key codes either run commands or, for
     * 0xe000 or a non-custom key with action 8, activate the selected row when this panel is the
     * top screen. Key code 0 either sends queued thumbnails or checks the request in flight.
     */
    public final boolean handleKey(int now, int elapsed, int keyCode, int action) {
        boolean flag;
        if(!(flag = super.handleKey(now, elapsed, keyCode, action))) {
            if(keyCode != 0) {
                if(keyCode != 0xe000 && (GameScreenCanvas.isCustomKey(keyCode) || action != 8)) {
                    if(keyCode == 0xe015) {
                        EncodedObject entryId;
                        // Action 1 pages to older entries from oldestEntryId; any other action pages
                        // to newer entries from newestEntryId.
                        if(action == 1) {
                            entryId = RequestFactory.getEntries(PageState.session,
                                    PageState.groupId, PageState.folderId,
                                    PageState.filter, PageState.viewFilter,
                                    PageState.currentPage.oldestEntryId, 9, "OLDER");
                        } else {
                            entryId = RequestFactory.getEntries(PageState.session,
                                    PageState.groupId, PageState.folderId,
                                    PageState.filter, PageState.viewFilter,
                                    PageState.currentPage.newestEntryId, 9, "NEWER");
                        }

                        ActionHandler.submit(entryId);
                        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237)));
                        this.requestState = 2;
                        flag = true;
                    } else if(keyCode == 0xe002) {
                        String option;
                        // options[action] is compared by text. The back option and text 50
                        // (reload) are handled; any other option returns false.
                        if((option = this.options[action]).equals(ResourceLoader.getText(28))) {
                            RadarCanvas.setView(this.backView);
                        } else {
                            if(!option.equals(ResourceLoader.getText(50))) {
                                return flag;
                            }

                            this.startDiffRequest();
                        }

                        flag = true;
                    } else if(keyCode == 53) {
                        this.startDiffRequest();
                        flag = true;
                    } else if(keyCode == 0) {
                        if(this.options[0].equals(ResourceLoader.getText(28))) {
                            RadarCanvas.setView(this.backView);
                            flag = true;
                        }
                    } else if(keyCode == 0xe030) {
                        // The selected message's ownerId field keys cache 6 for the mailbox to load.
                        // This is the key code given to the newerMode ImageButton.
                        ItemData data = (ItemData)ResourceCache.getByKey(4,
                                PageState.selectedMessage);
                        ExtendedItemRecord record = (ExtendedItemRecord)ResourceCache
                                .getByKey(6, data.ownerId);
                        EncodedObject mailboxId = RequestFactory.addSubscription(PageState.session, record.label,
                                record.tag, 3, 10);
                        ActionHandler.submit(mailboxId);
                        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(137)));
                        this.requestState = 3;
                        flag = true;
                    }
                } else if(GameScreenCanvas.peekScreen() == this) {
                    Widget selected;
                    int index;
                    // Activating a message row opens view 4 for it unless its index is 0; either
                    // way the key counts as handled.
                    if((selected = this.contentPanel.getSelected()) instanceof MessageItem) {
                        MessageItem item = (MessageItem)selected;
                        if((index = item.getIndex()) != 0) {
                            PageState.currentEntryIndex = this.contentPanel.getValue();
                            // When the top paging row occupies child 0, one is subtracted so that
                            // currentEntryIndex counts message rows only.
                            if(!this.newerMode && PageState.currentPage.hasNewer) {
                                PageState.currentEntryIndex--;
                            }

                            PageState.selectedMessage = index;
                            RadarCanvas.setView(4);
                        }

                        flag = true;
                    } else if(selected instanceof ContainerWidget) {
                        EncodedObject entryId;
                        WrappedText label;
                        // actionCode -1 is the text 241 link and asks for newer entries from
                        // newestEntryId. The text 243 link, actionCode 1, asks for older ones from
                        // oldestEntryId.
                        if((label = (WrappedText)((ContainerWidget)selected).getSelected()).actionCode == -1) {
                            entryId = RequestFactory.getEntries(PageState.session,
                                    PageState.groupId, PageState.folderId,
                                    PageState.filter, PageState.viewFilter,
                                    PageState.currentPage.newestEntryId, 9, "NEWER");
                        } else {
                            entryId = RequestFactory.getEntries(PageState.session,
                                    PageState.groupId, PageState.folderId,
                                    PageState.filter, PageState.viewFilter,
                                    PageState.currentPage.oldestEntryId, 9, "OLDER");
                        }

                        ActionHandler.submit(entryId);
                        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237)));
                        this.requestState = 2;
                        flag = true;
                    }
                }
            } else if(this.requestState == 0) {
                int count;
                if((count = this.pendingIds.size()) > 0 && !this.reloadPending) {
                    int[] indices = new int[count];

                    // Sent last-added first: for pendingIds [4, 7, 9] the array is [9, 7, 4].
                    for(int index = 0; index < count; index++) {
                        indices[index] = ((Integer) this.pendingIds
                                .elementAt(count - index - 1)).intValue();
                    }

                    this.pendingIds.removeAllElements();
                    EncodedObject recvId = RequestFactory.getThumbnails(PageState.session, indices,
                            PageState.thumbWidth, PageState.thumbHeight, PageState.imageFormat);
                    ActionHandler.submit(recvId);
                    this.requestState = 1;
                }
            } else {
                int status;
                // Status 2 applies the result and anything above 2 shows a notice; lower values
                // leave the request running and requestState unchanged.
                if((status = ActionHandler.getStatus()) == 2) {
                    boolean restart = false;
                    // A finished thumbnail request (requestState 1) needs only the reset to 0
                    // below.
                    if(this.requestState == 2) {
                        ConfigRecord config = (ConfigRecord) ActionHandler.getResult();
                        // A newerMode fetch clears hasNewer, so the rebuilt page shows no newer
                        // links.
                        if(this.newerMode) {
                            config.hasNewer = false;
                        }

                        // The last argument is 3 when the current folder is not in the mailbox's
                        // extras, else 10.
                        PageState.movePage(config, false, 0,
                                PageState.mailbox.extras.indexOf(PageState.getCurrentFolder()) < 0 ? 3 : 10);
                        ResourceCache.reload();
                        this.populateContent();
                        RadarCanvas.relayoutScreen(this);
                        this.findFirstFocusable();
                        // Pops only if the wait screen is still on top.
                        if(GameScreenCanvas.peekScreen() instanceof ToggleRowPanel) {
                            GameScreenCanvas.popScreen();
                        }
                    } else if(this.requestState == 3) {
                        // Once the mailbox arrives newerMode ends. Because requestState is reset
                        // before startDiffRequest runs, a full entry request follows at once.
                        PageState.mailbox = (ExtendedItemRecord) ActionHandler.getResult();
                        this.populateContent();
                        RadarCanvas.relayoutScreen(this);
                        this.findFirstFocusable();
                        GameScreenCanvas.popScreen();
                        restart = true;
                        this.newerMode = false;
                    }

                    this.requestState = 0;
                    if(restart) {
                        this.startDiffRequest();
                    }
                } else if(status > 2) {
                    // A failed thumbnail request pops nothing, as no wait screen was pushed for
                    // it.
                    if(this.requestState == 2) {
                        GameScreenCanvas.popScreen();
                    } else if(this.requestState == 3) {
                        GameScreenCanvas.popScreen();
                    }

                    this.requestState = 0;
                    // Thumbnail sends stay blocked until the next startDiffRequest.
                    this.reloadPending = true;
                    RadarCanvas.showNotice(status);
                }
            }
        }

        return flag;
    }
}
