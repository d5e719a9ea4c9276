package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
  * Menu that holds a two-level tree list of elements.  Items in the tree are
  * grouped by category; changing the state of a category changes the state
  * of all of its elements.
  */

public final class TreeScreen extends ListView
{
  /**
   * Rows 0 to headerCount-1 of itemList are groups, and rows headerCount to total-1 are leaves.
   */
  private ItemData model;
  private int headerCount, total;
  private WrappedText headerLabel, startLabel, endLabel;

  private ListView itemList;

  /**
    * Creates a <code>TreeScreen</code> with the specified contents.
    *
    * @param  mod  model holding the initial states of the items
    */

  public TreeScreen(ItemData mod)
  {
    super();
    paddingPacked = marginPacked = 0;
    scrollable = true;
    model = mod;
    title = ResourceLoader.getText(48);
    label = ResourceLoader.getText(29);
    buildTree();
  }

  /**
   * Child order is 0 header, 1 spacer, 2 start label, 3 end label, 4 spacer and 5 the list.
   * setOuterBounds fetches the spacers at 1 and 4.
   */
  private void buildTree()
  {
    int idx;
    TreeNode node;

    clearChildren();

    StyledFont labelFont = ResourceLoader.getStyle(-2, -1184257);
    headerLabel = new WrappedText(labelFont,
                                  ResourceLoader.getText(213),
                                  1);
    addChild(headerLabel);

    Widget f = new Widget();
    f.setColors(-16777216, -16777216);
    addChild(f);

    startLabel = new WrappedText(labelFont,
                                 ResourceLoader.getText(211),
                                 1);
    addChild(startLabel);

    endLabel = new WrappedText(labelFont,
                               ResourceLoader.getText(212),
                               1);
    addChild(endLabel);
    f = new Widget();
    f.setColors(-1, -1);
    addChild(f);

    itemList = new ListView();
    itemList.paddingPacked = itemList.marginPacked = 0;
    itemList.setColors(-16777216, -16777216);
    itemList.scrollable = true;
    addChild(itemList);

    ExtendedItemRecord mail = PageState.mailbox;
    Vector groupIds = mail.groups;
    Vector children = mail.children;
    TreeNode[] nodes;

    // Slot 0 is the group holding every leaf, and slot n holds extra n-1.
    headerCount = groupIds.size() + 1;
    total = headerCount + children.size();
    nodes = new TreeNode[total];

    Enumeration e = children.elements();
    String data;

    idx = headerCount;

    //------ From here on, total counts only the leaf nodes actually created.

    total = headerCount;

    while (e.hasMoreElements())
    {
      SerialReader r = (SerialReader) e.nextElement();
      // Readers with flag 8 set get no node, so total can end below the array size.
      if (r.getBoolean((byte) 8))
        continue;

      data = r.getString((byte) 2);
      node = new TreeNode(this, data,
                          r.getInt((byte) 0));
      nodes[idx++] = node;
      total++;
    }

    data = ResourceLoader.getText(210);

    Vector subs;

    // Id 0 marks a group, and this group holds every leaf.
    node = new TreeNode(this, data, 0);
    subs = node.members;

    for (idx = headerCount; idx < total; idx++)
      subs.addElement(nodes[idx]);

    nodes[0] = node;
    e = groupIds.elements();

    // The slot advances even for an empty extra, which leaves that slot null.
    int group = 1;
    while (e.hasMoreElements())
    {
      RecordEntry extra = (RecordEntry)
                          ResourceCache.get((Integer) e.nextElement());
      if (extra.entries.size() > 0)
      {
        node  = new TreeNode(this, extra.label, 0);
        subs = node.members;

        Enumeration e2 = extra.entries.elements();
        while (e2.hasMoreElements())
        {
          SerialReader r = (SerialReader) e2.nextElement();
          int id = r.getInt((byte) 0);

          // Ids not found among the leaves are skipped, and a leaf may join several groups.
          for (idx = headerCount; idx < total; idx++)
          {
            if (nodes[idx].id == id)
            {
              subs.addElement(nodes[idx]);
              break;
            }
          }
        }

        nodes[group] = node;
      }

      group++;
    }

    int cnt;

    // Only group slots can be null, because leaves are packed from headerCount. Reducing both
    // counts keeps the leaf range right; for example, three extras with one empty turns
    // headerCount 4 into 3.
    for (idx = (cnt = 0); idx < total; idx++)
    {
      node = nodes[idx];
      if (node != null)
        itemList.addChild(node);
      else
        cnt++;
    }

    headerCount -= cnt;
    total -= cnt;
  }

  /**
    * Modifies the position and size of this menu.  When the
    * <code>TreeScreen</code>'s bounds change due to resizing or repacking,
    * its state and tree layout is recalculated.
    *
    * @param  x  horizontal coordinate within the parent container
    * @param  y  vertical coordinate within the parent container
    * @param  w  pixel width of this element, including border
    * @param  h  pixel height of this element, including border
    */

  public final void setOuterBounds(int x, int y, int w, int h)
  {
    super.setOuterBounds(x, y, w, h);

    StyledFont labelFont = ResourceLoader.getStyle(-2, -1184257);

    headerLabel.setOuterBounds(innerX, innerY, innerWidth, labelFont.getHeight());

    int    rowY   = headerLabel.getBottom();
    Widget spacer = getChild(1);
    // The header is followed by a 1-pixel rule, the two column captions, another rule, and then
    // the list filling the remaining height.
    spacer.setOuterBounds(innerX, rowY, innerWidth, 1);

    rowY++;
    int half = innerWidth >> 1;
    startLabel.setOuterBounds(innerX, rowY, half, labelFont.getHeight());
    endLabel.setOuterBounds(innerX + half, rowY, half, labelFont.getHeight());

    spacer = getChild(4);
    spacer.setOuterBounds(innerX, startLabel.getBottom(),
                          innerWidth, 1);

    rowY = startLabel.getBottom() + 1;
    itemList.layout(innerX, rowY, innerWidth, innerY + innerHeight - rowY);

    TreeNode k;

    int cnt = itemList.getChildCount();
    for (int n = 0; n < cnt; n++)
    {
      k = (TreeNode) itemList.getChild(n);
      // Nodes are stacked with a 1-pixel gap.
      k.setOuterBounds(innerX, rowY, innerWidth, Integer.MAX_VALUE);
      k.alignLabel();
      rowY = k.getBottom() + 1;
    }

    // Initial states are applied only outside a relayout in progress, so a relayout keeps the
    // user's changes. Unless hidden, every leaf starts in state 2, and the leaves in excludedFriends
    // are then set to 0.
    if (!GameScreenCanvas.relayoutInProgress && (itemList.getChildCount() > 0))
    {
      if (!model.hidden)
        ((TreeNode) itemList.getChild(0)).setState(2, true);

      Enumeration e = model.excludedFriends.elements();
      while (e.hasMoreElements())
      {
        SerialReader r = (SerialReader) e.nextElement();
        int id = r.getInt((byte) 0);

        for (int idx = headerCount; idx < total; idx++)
        {
          k = (TreeNode) itemList.getChild(idx);
          if (k.id == id)
          {
            k.setState(0, false);
            break;
          }
        }
      }
    }

    // Group states are derived again after the leaf changes.
    updateStates();
    super.onChanged();
  }

  /**
    * Queries the current scroll position of the list of tree elements.
    *
    * @return  position within the virtual panel of the tree list
    */

  public final int getScrollY()
  {
    return itemList.getScrollY();
  }

  /**
    * Queries the display height of the list of elements within the tree.
    *
    * @return  vertical height of the scrolling window for the tree
    */

  public final int getViewHeight()
  {
    return itemList.getViewHeight();
  }

  /**
    * Calculates the total height of all elements within the tree.
    *
    * @return  virtual height of this element
    */

  public final int getContentHeight()
  {
    return itemList.getContentHeight();
  }

  /**
    * Draws the border for this element.  This element draws a vertical line
    * between the two columns, down to the bottom of the tree list.
    *
    * @param  g  buffer used for drawing rectangles
    */

  public final void paintBorder(Graphics g)
  {
    int y  = itemList.getBottom();
    int x  = innerX + (innerWidth >> 1);

    int clr = -1184257;
    g.setColor(clr);

    // Divides the two columns from the caption row down to the list bottom.
    g.drawLine(x, ((Widget) startLabel).y, x, y);

    super.paintBorder(g);
  }

  /**
    * Responds to a key pressed.  A <code>TreeScreen</code> consumes every key
    * that its children do not handle, except for the soft keys.
    *
    * @param  now      loop time in ms
    * @param  elapsed  ms since the previous frame
    * @param  c   GameScreenCanvas key code that was pressed
    * @param  action   action that may be performed with the key
    * @return     <b>true</b> if this element or any of its children handle the
    *             key press, <b>false</b> otherwise
    */

  public final boolean handleKey(int now, int elapsed, int c, int action)
  {
    if (super.handleKey(now, elapsed, c, action))
      return true;

    // Codes 0, 57344 and 57345 return false and go to the parent; all other codes are consumed.
    if ((c != 0) && (c != 57344) && (c != 57345))
    {
      return true;
    }

    return false;
  }

  /**
    * Queries whether or not the first row of the menu is in state 0.
    *
    * @return  <b>true</b> if the first element is in state 0,
    *          <b>false</b> otherwise
    */

  public final boolean isRootDeselected()
  {
    // Requires at least one row. Row 0 is the group of all leaves.
    TreeNode k = (TreeNode) itemList.getChild(0);
    if (k.state == 0)
      return true;
    return false;
  }

  /**
    * Queries the identifiers of the leaf items that are in state 0.
    *
    * @return  identifiers of those items, or <b>null</b> if there are none
    */

  public final int[] getSelectedIds()
  {
    int size = PageState.mailbox.children.size();
    // Sized to every child, which is never fewer than the leaves actually built.
    int[] buffer = new int[size];
    int  cnt = 0;
    TreeNode k;

    for (int idx = headerCount; idx < total; idx++)
    {
      k = (TreeNode) itemList.getChild(idx);
      if (k.state == 0)
        buffer[cnt++] = k.id;
    }

    // Returns null rather than an empty array.
    if (cnt == 0)
      return null;
    int[] arr = new int[cnt];
    System.arraycopy(buffer, 0, arr, 0, cnt);
    return arr;
  }

  /**
   * A group is 0 when all members are 0, 2 when none are, and 1 when mixed. For example, two
   * members in 0 and one in 2 give 1. An empty group ends as 0.
   */
  private void updateStates()
  {
    for (int idx = 0; idx < headerCount; idx++)
    {
      TreeNode k = (TreeNode) itemList.getChild(idx);
      Vector subs = k.members;
      int s, c;

      Enumeration e = subs.elements();
      for (s = (c = 0); e.hasMoreElements();)
      {
        TreeNode n = (TreeNode) e.nextElement();
        if (n.state == 0)
          c++;
        else
          s++;
      }

      int st = 1;

      if (c == 0)
        st = 2;

      if (s == 0)
        st = 0;

      // No propagation, so member states are not overwritten.
      k.setState(st, false);
    }
  }

  /**
    * Refreshes the states of all group nodes of a <code>TreeScreen</code>.
    * This wrapper gives <code>TreeNode</code>s access to the private
    * <i>updateStates()</i> method.
    *
    * @param  b  screen to update
    */

  public static void refresh(TreeScreen b)
  {
    b.updateStates();
  }
}
