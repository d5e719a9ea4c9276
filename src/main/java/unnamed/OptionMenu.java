/*
 * Shows collapsible sections of mailbox entries under a hint line and divider: a fixed section at
 * 0, a fixed section at MODE_NONE and one section per mailbox group. handleKey routes row
 * activation, command-menu choices and editor confirmations; commands that change data submit a
 * request through ActionHandler, push a progress panel and set pendingAction. Later key events
 * with key value 0 poll ActionHandler and, on completion, update PageState.mailbox as
 * pendingAction says, rebuild the rows and lay them out again. getOptions builds the command menu
 * from the selected row and is re-run on each command key so indexes line up.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * StoreSettings.selectedIndex names the one section whose rows are shown: 0, MODE_NONE or a group
 * id. ALL_COLLAPSED expands neither fixed section.
 */
public final class OptionMenu extends ListView {
    /**
     * STATE_ values go into pendingAction and tell the completion step what to do with the result;
     * DIALOG_ values go into the editor's dialogTag.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_REPLACE_MAILBOX = 1;
    public static int STATE_MERGE_MAILBOX = 2;
    public static int STATE_REBUILD_LIST = 3;
    public static int DIALOG_NEW_GROUP = 0;
    public static int DIALOG_RENAME_GROUP = 1;
    public static int DIALOG_DELETE_GROUP = 2;
    public static int DIALOG_DROP_FRIEND = 3;
    /**
     * MODE_NONE and ALL_COLLAPSED are values for StoreSettings.selectedIndex; MODE_NONE is also
     * the value of the second fixed header.
     */
    public static int MODE_NONE = -1;
    public static int ALL_COLLAPSED = -2;
    private WrappedText header;
    private ListView list;
    private ListView editor;
    /**
     * Greater than STATE_IDLE while a submitted request is outstanding; only then are zero key
     * events used to poll ActionHandler.
     */
    private int pendingAction;
    /**
     * View id passed to RadarCanvas.setView by the back command; the back entry is offered only
     * when it is 3 or 7.
     */
    private int backView;

    public OptionMenu(int backView) {
        this.backView = backView;
        marginPacked = 0;
        paddingPacked = 0;
        scrollable = true;
        title = ResourceLoader.getText(59);
        StyledFont hintFont = ResourceLoader.getStyle(-2, 0xFFEDEDFF);
        // Child 0 is the hint line, child 1 the divider and child 2 the list; setOuterBounds
        // fetches them back by these positions, so the add order must stay.
        header = new WrappedText(hintFont, ResourceLoader.getText(132), 1);
        addChild(header);
        Widget divider = new Widget();
        divider.setColors(0xFF000000, 0xFF000000);
        addChild(divider);
        list = new ListView();
        list.marginPacked = 0;
        list.paddingPacked = 0;
        list.setColors(0xFF000000, 0xFF000000);
        list.scrollable = true;
        addChild(list);
        // Needs list to exist already, since every row is added to it.
        rebuildItems();
    }

    /**
     * Every header is always added, but rows go only under the header whose value equals
     * StoreSettings.selectedIndex. Entries with boolean field 8 false belong to the first section
     * and those with it true to the MODE_NONE section; each row takes its label from string field
     * 2, value from int field 0 and extra from int field 1.
     */
    private void rebuildItems() {
        list.clearChildren();
        // Stays 1 until some entry row is added; if still 1, a placeholder row with value 0 is
        // shown.
        int emptyIndex = 1;
        OptionItem peopleHeader = new OptionItem(this, ResourceLoader.getText(210), true, 0, 0);
        list.addChild(peopleHeader);
        if (StoreSettings.selectedIndex == 0) {
            Enumeration e = PageState.mailbox.children.elements();
            while (e.hasMoreElements()) {
                SerialReader entry = (SerialReader) e.nextElement();
                if (entry.getBoolean((byte) 8)) {
                    continue;
                }
                OptionItem item = new OptionItem(this, entry.getString((byte) 2), false, entry.getInt((byte) 0), entry.getInt((byte) 1));
                list.addChild(item);
                emptyIndex = 0;
            }
            if (emptyIndex != 0) {
                OptionItem empty = new OptionItem(this, ResourceLoader.getText(127), false, 0, 0);
                list.addChild(empty);
            }
        }
        Object object = null;
        int pos = 0;
        int empty = 1;
        OptionItem modeHeader = new OptionItem(this, ResourceLoader.getText(138), true, MODE_NONE, 0);
        list.addChild(modeHeader);
        if (StoreSettings.selectedIndex == MODE_NONE) {
            Enumeration e = PageState.mailbox.children.elements();
            while (e.hasMoreElements()) {
                SerialReader entry = (SerialReader) e.nextElement();
                if (!entry.getBoolean((byte) 8)) {
                    continue;
                }
                OptionItem item = new OptionItem(this, entry.getString((byte) 2), false, entry.getInt((byte) 0), entry.getInt((byte) 1));
                list.addChild(item);
                empty = 0;
            }
            // This placeholder has value MODE_NONE, so activating it opens view 7.
            if (empty != 0) {
                OptionItem empty2 = new OptionItem(this, ResourceLoader.getText(129), false, MODE_NONE, 0);
                list.addChild(empty2);
            }
        }
        // Groups whose cache lookup returns null are left out entirely, header included.
        Enumeration groups = PageState.mailbox.groups.elements();
        while (groups.hasMoreElements()) {
            Integer id = (Integer) groups.nextElement();
            RecordEntry group = (RecordEntry) ResourceCache.get(id);
            if (group == null) {
                continue;
            }
            // The label is the group label plus the member count, e.g. Work with 3 entries gives
            // Work (3); the rename and delete commands cut it back at the first " (".
            OptionItem groupHeader = new OptionItem(this, new StringBuffer().append(group.label).append(" (").append(group.entries.size()).append(")").toString(), true, group.id, 0);
            list.addChild(groupHeader);
            if (StoreSettings.selectedIndex != group.id) {
                continue;
            }
            if (group.entries.size() == 0) {
                OptionItem empty3 = new OptionItem(this, ResourceLoader.getText(124), false, 0, 0);
                list.addChild(empty3);
            } else {
                // Rows follow mailbox order, not group order, and a member shows only if some
                // mailbox entry has the same int field 0, so an unmatched member adds no row while
                // the header count still includes it.
                Enumeration children = PageState.mailbox.children.elements();
                while (children.hasMoreElements()) {
                    Object nextChildRef = children.nextElement();
                    SerialReader child = (SerialReader) nextChildRef;
                    int memberId = ((SerialReader) nextChildRef).getInt((byte) 0);
                    Enumeration members = group.entries.elements();
                    while (members.hasMoreElements()) {
                        Object nextMemberRef = members.nextElement();
                        if (memberId == ((SerialReader) nextMemberRef).getInt((byte) 0)) {
                            OptionItem friend = new OptionItem(this, child.getString((byte) 2), false, memberId, child.getInt((byte) 1));
                            list.addChild(friend);
                            // Stopping at the first match keeps each mailbox entry to at most one
                            // row.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the list's selected value, or -1 when the list is missing or has no rows.
     */
    public final int getDeepSelectedIndex() {
        int sel = -1;
        if (list != null && list.getChildCount() > 0) {
            sel = list.getValue();
        }
        return sel;
    }

    /**
     * Places the hint line at the top at the hint font's height, a one-pixel divider under it and
     * the list from one pixel below the hint to the inner bottom, then stacks the rows from the
     * list's top with a one-pixel gap.
     */
    public final void setOuterBounds(int x, int y, int width, int height) {
        super.setOuterBounds(x, y, width, height);
        StyledFont hintFont = ResourceLoader.getStyle(-2, 0xFFEDEDFF);
        header = (WrappedText) getChild(0);
        header.setOuterBounds(innerX, innerY, innerWidth, hintFont.getHeight());
        Widget divider = getChild(1);
        divider.setOuterBounds(innerX, header.getBottom(), innerWidth, 1);
        list = (ListView) getChild(2);
        int listTop = header.getBottom() + 1;
        list.layout(innerX, listTop, innerWidth, innerY + innerHeight - listTop);
        int y1 = ((Widget) list).y;
        int count = list.getChildCount();
        int idx = 0;
        while (idx < count) {
            OptionItem row = (OptionItem) list.getChild(idx);
            Widget w = row;
            // Integer.MAX_VALUE is passed because OptionItem.setBounds sizes the row from its
            // label; e.g. a row ending at y 40 puts the next row at 41.
            row.setBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);
            y1 = w.getBottom() + 1;
            idx++;
        }
        super.onChanged();
    }

    /**
     * Scroll metrics come from the inner list, so scrolling reflects the rows rather than the hint
     * line.
     */
    public final int getScrollY() {
        return list.getScrollY();
    }

    public final int getViewHeight() {
        return list.getViewHeight();
    }

    public final int getContentHeight() {
        return list.getContentHeight();
    }

    public final void loseFocus() {
        focused = false;
    }

    /**
     * With param -1 this builds the command menu for the selected row. Any other param is an index
     * into that menu: if it names the text 112 command, the result is the list of group labels not
     * already holding the selected row's value, or a single text 128 entry when none qualify; for
     * any other index the result is null. The "-" entries take indexes too, so every index must
     * count them.
     */
    public final String[] getOptions(int param) {
        Vector optList = new Vector();
        if (backView == 3 || backView == 7) {
            optList.addElement(ResourceLoader.getText(28));
        }
        optList.addElement(ResourceLoader.getText(50));
        // selectedValue stays 0 with no selection, which turns off both the row commands and the
        // group-header commands.
        OptionItem selected = (OptionItem) list.getSelected();
        int selectedValue = 0;
        if (selected != null) {
            selectedValue = selected.value;
            // Row commands need a non-header row with nonzero value, leaving out the value-0
            // placeholders. For example, with the first section open and a row of value 7 this
            // adds "-", text 112 and text 114; with group 5 open, "-", 112 and 117; in the
            // MODE_NONE section only 140, and only for values above 0.
            if (!selected.header && selectedValue != 0) {
                optList.addElement("-");
                if (StoreSettings.selectedIndex != MODE_NONE) {
                    optList.addElement(ResourceLoader.getText(112));
                }
                if (StoreSettings.selectedIndex == MODE_NONE) {
                    if (selected.value > 0) {
                        optList.addElement(ResourceLoader.getText(140));
                    }
                } else if (StoreSettings.selectedIndex != 0) {
                    optList.addElement(ResourceLoader.getText(117));
                } else {
                    optList.addElement(ResourceLoader.getText(114));
                }
            }
        }
        optList.addElement("-");
        optList.addElement(ResourceLoader.getText(115));
        // Rename (118) and delete (113) are offered only for group headers, whose values are
        // neither 0 nor MODE_NONE.
        if (selected != null && selected.header && selectedValue != 0 && selectedValue != MODE_NONE) {
            optList.addElement(ResourceLoader.getText(118));
            optList.addElement(ResourceLoader.getText(113));
        }
        optList.addElement("-");
        optList.addElement(ResourceLoader.getText(39));
        optList.addElement("-");
        optList.addElement(ResourceLoader.getText(38));
        optList.addElement("-");
        optList.addElement(ResourceLoader.getText(56));
        optList.addElement(ResourceLoader.getText(40));
        optList.addElement("-");
        optList.addElement(ResourceLoader.getText(36));
        if (param != -1) {
            // The chosen text is looked up in the main menu just rebuilt, so param must come from
            // a menu built with the same selection and section.
            String chosen = (String) optList.elementAt(param);
            if (chosen.equals(ResourceLoader.getText(112))) {
                optList.removeAllElements();
                Enumeration e = PageState.mailbox.groups.elements();
                while (e.hasMoreElements()) {
                    Integer id = (Integer) e.nextElement();
                    RecordEntry group = (RecordEntry) ResourceCache.get(id);
                    if (group == null) {
                        continue;
                    }
                    boolean skip = false;
                    Enumeration members = group.entries.elements();
                    while (members.hasMoreElements()) {
                        SerialReader member = (SerialReader) members.nextElement();
                        // A group is left out as soon as one member's int field 0 equals the
                        // selected row's value.
                        if (member.getInt((byte) 0) == selectedValue) {
                            skip = true;
                            break;
                        }
                    }
                    if (!skip) {
                        optList.addElement(group.label);
                    }
                }
                if (optList.size() == 0) {
                    optList.addElement(ResourceLoader.getText(128));
                }
            } else {
                optList = null;
            }
        }
        String[] result = null;
        if (optList != null) {
            result = new String[optList.size()];
            optList.copyInto(result);
        }
        // The result is stored in options as well as returned.
        options = result;
        return options;
    }

    /**
     * STATE_MERGE_MAILBOX means that, on completion, the result becomes the mailbox but keeps the
     * current items and extras.
     */
    private void requestRefresh() {
        // The progress panel pushed here is the screen the completion step in handleKey pops
        // first.
        ActionHandler.submit(RequestFactory.refreshProfile(PageState.session));
        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(244)));
        pendingAction = STATE_MERGE_MAILBOX;
    }

    /**
     * The base list gets first chance at the key and only unhandled events reach the code below.
     * Nonzero key values are commands or activations, while a zero key value with a request
     * outstanding polls for its result.
     */
    public final boolean handleKey(int now, int elapsed, int keyValue, int keyChar) {
        boolean handled = super.handleKey(now, elapsed, keyValue, keyChar);
        if (!handled) {
            if (keyValue != 0) {
                // Key value 53 refreshes directly, the same as the text 50 command.
                if (keyValue == 53) {
                    requestRefresh();
                    handled = true;
                } else if (keyValue == 57346) {
                    // For 57346, keyChar is an index into the command menu, which is rebuilt with
                    // getOptions(-1) so the index is read against the current selection.
                    OptionItem entry = (OptionItem) list.getSelected();
                    String[] choices = getOptions(-1);
                    String choice = choices[keyChar];
                    if (choice.equals(ResourceLoader.getText(50))) {
                        requestRefresh();
                    } else if (choice.equals(ResourceLoader.getText(28))) {
                        // The back command acts only if it really is first in the menu, which
                        // holds only when backView is 3 or 7.
                        if (!choices[0].equals(ResourceLoader.getText(28))) {
                            return handled;
                        }
                        RadarCanvas.setView(backView);
                    } else if (choice.equals(ResourceLoader.getText(115))) {
                        // Create, rename, delete and drop only open an editor here; their request
                        // is sent when the editor is confirmed with key value 57344.
                        editor = new TitledSubtitlePanel(ResourceLoader.getText(115), "", 12, 0, ResourceLoader.getText(57), ResourceLoader.getText(29));
                        // dialogTag records which editor is open. It is read back
                        // when the editor is confirmed.
                        editor.dialogTag = DIALOG_NEW_GROUP;
                        GameScreenCanvas.pushScreen(editor);
                    } else if (choice.equals(ResourceLoader.getText(118))) {
                        // Cuts the count suffix off the header label, e.g. Work (3) gives Work.
                        int label = entry.label.indexOf(" (");
                        String name = entry.label.substring(0, label);
                        editor = new TitledSubtitlePanel(ResourceLoader.getText(118), name, 12, 0, ResourceLoader.getText(57), ResourceLoader.getText(29));
                        editor.dialogTag = DIALOG_RENAME_GROUP;
                        GameScreenCanvas.pushScreen(editor);
                    } else if (choice.equals(ResourceLoader.getText(113))) {
                        int label = entry.label.indexOf(" (");
                        String name = entry.label.substring(0, label);
                        editor = new PromptForm(ResourceLoader.getText(103), ResourceLoader.formatText(120, name), ResourceLoader.getText(48), ResourceLoader.getText(29), false);
                        editor.dialogTag = DIALOG_DELETE_GROUP;
                        GameScreenCanvas.pushScreen(editor);
                    } else if (choice.equals(ResourceLoader.getText(117))) {
                        // STATE_REBUILD_LIST means that, on completion, the list is rebuilt but the
                        // mailbox is left as it is.
                        ActionHandler.submit(RequestFactory.removeFromGroup(PageState.session, StoreSettings.selectedIndex, entry.value));
                        // Removal needs no confirmation: the request goes out at once with the
                        // open group's id and the row's value.
                        GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(130)));
                        pendingAction = STATE_REBUILD_LIST;
                    } else if (choice.equals(ResourceLoader.getText(114))) {
                        editor = new PromptForm(ResourceLoader.getText(103), ResourceLoader.formatText(122, entry.label), ResourceLoader.getText(48), ResourceLoader.getText(29), false);
                        editor.dialogTag = DIALOG_DROP_FRIEND;
                        GameScreenCanvas.pushScreen(editor);
                    } else if (choice.equals(ResourceLoader.getText(140))) {
                        // Both 114 and 140 end in the same drop request; only the confirmation
                        // text differs.
                        editor = new PromptForm(ResourceLoader.getText(103), ResourceLoader.formatText(141, entry.label), ResourceLoader.getText(48), ResourceLoader.getText(29), false);
                        editor.dialogTag = DIALOG_DROP_FRIEND;
                        GameScreenCanvas.pushScreen(editor);
                    } else {
                        // Any other choice, a separator included, leaves the event unhandled.
                        return handled;
                    }
                    handled = true;
                } else if (keyValue == 57347) {
                    // High byte: index in the main options, low byte: index in its sub-list.
                    int groupIndex = keyChar >> 8;
                    // For example keyChar 0x0302 picks main entry 3 and sub-entry 2.
                    int groupPos = keyChar & 0xFF;
                    // A negative keyChar gives a negative main index and the event is ignored.
                    if (groupIndex >= 0) {
                        String[] groupList = getOptions(-1);
                        String type = groupList[groupIndex];
                        if (type.equals(ResourceLoader.getText(112))) {
                            // The group list is rebuilt so groupPos is read against the same
                            // filtered labels that were shown.
                            String[] choices = getOptions(groupIndex);
                            String groupName = choices[groupPos];
                            int groupId = 0;
                            Enumeration e = PageState.mailbox.groups.elements();
                            // The first group with the chosen label gives the id; 0 is kept when
                            // no label matches, and then nothing is sent.
                            while (e.hasMoreElements()) {
                                Integer id = (Integer) e.nextElement();
                                RecordEntry group = (RecordEntry) ResourceCache.get(id);
                                if (group != null && groupName.equals(group.label)) {
                                    groupId = group.id;
                                    break;
                                }
                            }
                            if (groupId != 0) {
                                OptionItem entry = (OptionItem) list.getSelected();
                                ActionHandler.submit(RequestFactory.addToGroup(PageState.session, groupId, entry.value));
                                GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(111)));
                                pendingAction = STATE_REBUILD_LIST;
                            }
                            // Returns true even when no group matched, so the event is consumed.
                            return true;
                        }
                    }
                } else if (keyValue != 57344 && (GameScreenCanvas.isCustomKey(keyValue) || keyChar != 8)) {
                    if (keyValue == 57345 || keyValue == 0) {
                        if (editor != null) {
                            // Pops the editor and forgets it, discarding what was entered.
                            GameScreenCanvas.popScreen();
                            editor = null;
                            handled = true;
                        } else if (keyValue == 0 && options[0].equals(ResourceLoader.getText(28))) {
                            RadarCanvas.setView(backView);
                            handled = true;
                        }
                    }
                } else {
                    OptionItem entry = (OptionItem) list.getSelected();
                    // With an editor open, only key value 57344 confirms it; the other activation
                    // key is consumed without effect.
                    if (editor != null) {
                        if (keyValue == 57344) {
                            // dialogTag, set when the editor was opened, picks which request to
                            // build.
                            int kind2 = editor.dialogTag;
                            EncodedObject request = null;
                            int msgId = 0;
                            String msgArg = null;
                            if (kind2 == DIALOG_NEW_GROUP) {
                                String newName = ((TitledSubtitlePanel) editor).getSubtitle().trim();
                                // A name that is blank after trimming raises an alert and builds
                                // no request, so the editor stays open.
                                if (newName.equals("")) {
                                    RadarCanvas.showAlert(ResourceLoader.getText(104), ResourceLoader.getText(125));
                                } else {
                                    request = RequestFactory.createGroup(PageState.session, newName);
                                    msgId = 119;
                                    pendingAction = STATE_MERGE_MAILBOX;
                                }
                            } else if (kind2 == DIALOG_RENAME_GROUP) {
                                String newName = ((TitledSubtitlePanel) editor).getSubtitle().trim();
                                if (newName.equals("")) {
                                    RadarCanvas.showAlert(ResourceLoader.getText(104), ResourceLoader.getText(125));
                                } else {
                                    request = RequestFactory.renameGroup(PageState.session, entry.value, newName);
                                    msgId = 131;
                                    pendingAction = STATE_REBUILD_LIST;
                                }
                            } else if (kind2 == DIALOG_DELETE_GROUP) {
                                // Delete and create reload the mailbox with merge, while rename
                                // only rebuilds the list.
                                request = RequestFactory.deleteGroup(PageState.session, entry.value);
                                msgId = 121;
                                pendingAction = STATE_MERGE_MAILBOX;
                            } else if (kind2 == DIALOG_DROP_FRIEND) {
                                // The selected row's value names the entry to drop; the message id
                                // depends on the open section and takes the row label as its
                                // argument.
                                request = RequestFactory.dropFriend(PageState.session, entry.value, 3, 10);
                                msgId = StoreSettings.selectedIndex == MODE_NONE ? 142 : 123;
                                msgArg = entry.label;
                                // STATE_REPLACE_MAILBOX means that, on completion, the result replaces the
                                // mailbox whole.
                                pendingAction = STATE_REPLACE_MAILBOX;
                            }
                            // With no request built the editor stays on screen; otherwise the
                            // progress panel goes above it and both are popped on completion.
                            if (request != null) {
                                ActionHandler.submit(request);
                                String msg = msgArg == null ? ResourceLoader.getText(msgId) : ResourceLoader.formatText(msgId, msgArg);
                                GameScreenCanvas.pushScreen(new ToggleRowPanel(msg));
                            }
                        }
                        handled = true;
                    } else {
                        // Activation is ignored while another screen is on top.
                        if (GameScreenCanvas.peekScreen() != this) {
                            return handled;
                        }
                        if (entry.header) {
                            int value = entry.value;
                            // Activating a header that is not the open section opens it. Rows move
                            // after the rebuild, so the header is found again by value and
                            // selected; e.g. opening group 5 selects the first row with value 5.
                            if (StoreSettings.selectedIndex != value) {
                                StoreSettings.selectedIndex = value;
                                rebuildItems();
                                RadarCanvas.relayoutScreen(this);
                                int idx = 0;
                                int cnt = list.getChildCount();
                                while (idx < cnt) {
                                    OptionItem scan = (OptionItem) list.getChild(idx);
                                    if (scan.value == value) {
                                        list.select(idx, 0);
                                        break;
                                    }
                                    idx++;
                                }
                            } else if (StoreSettings.selectedIndex == MODE_NONE || StoreSettings.selectedIndex == 0) {
                                StoreSettings.selectedIndex = ALL_COLLAPSED;
                                rebuildItems();
                                RadarCanvas.relayoutScreen(this);
                                int idx = 0;
                                int cnt = list.getChildCount();
                                while (idx < cnt) {
                                    OptionItem scan = (OptionItem) list.getChild(idx);
                                    if (scan.value == value) {
                                        list.select(idx, 0);
                                        break;
                                    }
                                    idx++;
                                }
                            } else {
                                // Sets the state view 3 opens with: no folder, this group, no
                                // selected message and the listed filters.
                                PageState.folderId = 0;
                                PageState.groupId = StoreSettings.selectedIndex;
                                PageState.selectedMessage = 0;
                                PageState.filter = "all";
                                PageState.viewFilter = "pt";
                                RadarCanvas.setView(3);
                            }
                        } else if (entry.extra != 0) {
                            PageState.folderId = entry.extra;
                            PageState.groupId = 0;
                            PageState.selectedMessage = 0;
                            PageState.filter = "all";
                            PageState.viewFilter = "pt";
                            RadarCanvas.setView(3);
                        } else if (entry.value == MODE_NONE) {
                            PageState.folderId = 0;
                            RadarCanvas.setView(7);
                        }
                        handled = true;
                    }
                }
            } else if (pendingAction > STATE_IDLE) {
                int state = ActionHandler.getState();
                // State 2 is treated as completion and any state above 2 as failure; lower states
                // keep waiting.
                if (state == 2) {
                    // Pops the progress panel first, then the editor beneath it if one was open.
                    GameScreenCanvas.popScreen();
                    if (editor != null) {
                        GameScreenCanvas.popScreen();
                        editor = null;
                    }
                    // For replace and merge, the result cast to ExtendedItemRecord becomes
                    // PageState.mailbox; merge first copies the current items and extras into it.
                    if (pendingAction != STATE_REBUILD_LIST) {
                        ExtendedItemRecord result = (ExtendedItemRecord) ActionHandler.getResult();
                        if (pendingAction == STATE_MERGE_MAILBOX) {
                            result.items = PageState.mailbox.items;
                            result.extras = PageState.mailbox.extras;
                        }
                        PageState.mailbox = result;
                    }
                    // Selection is restored by position, not by value, since rebuildItems
                    // recreates every row.
                    int sel = list.getValue();
                    rebuildItems();
                    RadarCanvas.relayoutScreen(this);
                    list.select(sel, -1);
                    pendingAction = STATE_IDLE;
                } else if (state > 2) {
                    // On failure any open editor stays on screen and the pending state is cleared
                    // before the notice is shown.
                    pendingAction = STATE_IDLE;
                    GameScreenCanvas.popScreen();
                    RadarCanvas.showNotice(state);
                }
            }
        }
        return handled;
    }

    /**
     * getTitle and getStatusText both read title, and setTitle, setStatusText and setHint all
     * write it; OptionItem.requestFocus relies on this to tell whether its focus changed the
     * title.
     */
    public static String getTitle(OptionMenu m) {
        return m.title;
    }

    public static String setTitle(OptionMenu m, String v) {
        m.title = v;
        return v;
    }

    public static String setStatusText(OptionMenu m, String v) {
        m.title = v;
        return v;
    }

    public static String setHint(OptionMenu m, String v) {
        m.title = v;
        return v;
    }

    public static String getStatusText(OptionMenu m) {
        return m.title;
    }
}
