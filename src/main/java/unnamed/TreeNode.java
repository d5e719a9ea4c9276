package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
  * Node of a two-level tree.  Group nodes (with an identifier of 0) hold a
  * set of leaf nodes and pass their state changes on to them; leaf nodes
  * change their state independently from one another.
  */

public final class TreeNode extends ContainerWidget
{
  /**
    * Item name or group title.
    */

  public WrappedText label;

  /**
    * Identification number for a particular item.  This value makes sense
    * only for leaf nodes; group nodes set this number to 0.
    */

  public int id;

  /**
    * Internal state: 0, 2, or 1 for a group whose items are in both of the
    * other states.
    */

  public int state;

  /**
    * Items that belong to this group.
    */

  public Vector members;
  /**
   * Used to recompute group states after this node changes.
   */
  private final TreeScreen  owner;

  /**
    * Creates a <code>TreeNode</code> with the given caption and no
    * child nodes.
    *
    * @param  bL    caption of the node
    * @param  mark  identifier of the item, or 0 for a group
    * @param  bB    screen to which this node belongs
    */

  public TreeNode(TreeScreen bB, String bL, int mark)
  {
    super();

    owner = bB;
    focusable = true;
    focusColor = -16600;

    normalColor = -14935532;

    //------ Group captions use a different font and color.

    int j = -4, iiv;
    // Groups use style -2 and their own color.
    if (mark == 0)
    {
      j = -2;
      iiv = -1184257;
    }
    else
    {
      iiv = -6845311;
    }

    int iiv2 = iiv;
    label = new WrappedText(ResourceLoader.getStyle(j, iiv2), bL,
                            4);
    label.selectedFont = ResourceLoader.getStyle(j, -16777216);
    label.focusable = true;
    label.paddingPacked = 262148;
    addChild(label);

    id = mark;
    members = new Vector();
  }

  /**
    * Sets the position and size of this option.  The height of the
    * <code>TreeNode</code> is redefined to be that of the caption.
    *
    * @param  j  absolute screen horizontal position
    * @param  k  absolute screen vertical position
    * @param  l  pixel width of this element, including border
    * @param  m  pixel height of this element, including border
    */

  public final void setBounds(int j, int k, int l, int m)
  {
    // The caption gets half the width, and the node takes the caption's height.
    label.setOuterBounds(j, k, l >> 1, m);
    layout(label.x, label.y, l, label.height);
  }

  /**
    * Sets the state of this element.  After changing the state, the caption
    * is also realigned so that it will appear properly.
    *
    * @param  j          new state identifier
    * @param  propagate  <b>true</b> to propagate the change to the children,
    *                    <b>false</b> to only change the state of this node
    */

  public final void setState(int j, boolean propagate)
  {
    state = j;

    // Only groups pass the state on. Members are set without propagating further.
    if ((id == 0) && propagate)
    {
      for (Enumeration e = members.elements(); e.hasMoreElements();)
      {
        TreeNode k = (TreeNode) e.nextElement();
        k.setState(j, false);
      }
    }

    alignLabel();
  }

  /**
    * Aligns the label of the node to reflect its state: at the left for
    * state 0, centered for state 1 and in the right half for state 2.
    */

  public final void alignLabel()
  {
    // For example, with innerX 0, width 200 and a 60-pixel caption, states 0, 1 and 2 place it at
    // 0, 70 and 100.
    int j = innerX;
    if (state == 1)
      j = innerX + ((innerWidth - label.width) >> 1);
    else if (state == 2)
      j = innerX + (innerWidth >> 1);
    label.layout(j, label.y, label.width, label.height);
  }

  /**
    * Handles key code events for this node.  Depending on the key action,
    * the state of the node is toggled or set to 0 or 2.
    *
    * @param  now      loop time in ms
    * @param  elapsed  ms since the previous frame
    * @param  c   GameScreenCanvas key code that was pressed
    * @param  kd  action that may be performed with the key
    * @return     <b>true</b> if this element or any of its children handle the
    *             key press, <b>false</b> otherwise
    */

  public final boolean handleKey(int now, int elapsed, int c, int kd)
  {
    if (super.handleKey(now, elapsed, c, kd))
      return true;

    if (c != 0)
    {
      int st = state;

      if (kd == 8)
      {
        // Toggles between 2 and 0. Mixed state 1 becomes 2.
        state = (state == 2) ? 0 : 2;
      }
      else if (kd == 5)
      {
        if (state != 2)
          state = 2;
      }
      else if (kd == 2)
      {
        if (state != 0)
          state = 0;
      }

      // An unchanged state returns false so the key can be handled elsewhere.
      if (state != st)
      {
        // state is already set; this call propagates the change to members and realigns the
        // caption.
        setState(state, true);
        TreeScreen.refresh(owner);
        return true;
      }
    }

    return false;
  }
}
