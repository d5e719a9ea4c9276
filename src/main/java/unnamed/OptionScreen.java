package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Form used for the <i>Options</i> menu screen.  This form provides a set of
  * subpages that the user may use to modify the general settings of the
  * application.
  */
public final class OptionScreen extends ListView
{
  /**
   * Page number 0 to 4. buildItems and setOuterBounds must agree on the child order for each page,
   * because the layout fetches children by index and casts them.
   */
  private int       variant;
  private TextInputField[] fields;
  private ToggleMark[]     toggles;

  /**
   * Captions for the frequency page, selected by selCap. On the profile page, selCap instead
   * indexes PageState.timeZoneIds.
   */
  private String[] caps;
  private int      selCap;
  private String[] caps2;
  private int      selCap2;

  /**
    * Whether or not the stored choices should be kept when the items are
    * rebuilt.  This is set when a choice has just been picked and the form
    * is reconstructed, and cleared on the next layout.
    */
  private boolean reconst;

  /**
    * Pending network request: 0 for none, 1 for the choice list, 2 for a
    * record update and 3 for a password change.
    */
  private int        netOp;
  /**
   * While this is non-null, the next 57344 key dismisses it instead of submitting the page.
   */
  private ListView   prompt;

  /**
    * Set when the choice list still has to be fetched from the server.
    */
  private boolean    mustLoadZones;

  /**
    * Creates an options screen.
    *
    * @param  mode  which page of settings to show
    */

  public OptionScreen(int mode)
  {
    super();
    scrollable = true;
    // Must be set before buildItems, which chooses the children from it.
    variant = mode;
    title = ResourceLoader.getText(48);
    label = ResourceLoader.getText(29);
    buildItems();
  }

  /**
   * Rebuilds every child. Children 0 and 1 are always the two category labels, and the
   * page-specific children follow in the order setOuterBounds reads them.
   */
  private void buildItems()
  {
    // Clears the arrays so references to children of a previous build are not reused.
    clearChildren();

    fields  = null;
    toggles = null;

    //------ Creates a font object for each necessary style of text.

    StyledFont itemFont   = ResourceLoader.getStyle(-4, -1184257);
    StyledFont valueFont  = ResourceLoader.getStyle(-2, -1184257);
    StyledFont editFont   = ResourceLoader.getStyle(-4, -16777216);

    WrappedText labelText;

    //------ Add the two category labels at the top of the screen.

    labelText = new WrappedText(valueFont,
                                ResourceLoader.getText(281 + (variant << 1)),
                                1);
    addChild(labelText);
    labelText = new WrappedText(itemFont,
                                ResourceLoader.getText(280 + (variant << 1)),
                                4);
    addChild(labelText);

    //------ Branch depending on what type of setting the screen represents.

    if (variant == 0)
    {
      // handleKey reads these rows as old, new and confirmation text. Each row adds a label and
      // then a container, which is two children.
      fields = new TextInputField[3];
      for (int row = 0; row < 3; row++)
      {
        labelText = new WrappedText(valueFont,
                                    ResourceLoader.getText(245 + row) + ":",
                                    4);
        addChild(labelText);

        fields[row] = new TextInputField(editFont, "", 30,
                                         65536);
        EditRow labelElem = new
          EditRow(0,
                  ResourceLoader.getText(245 + row),
                  fields[row]);
        ContainerWidget subCon = EditRow.layoutRow(fields[row],
                                                labelElem,
                                                innerX, y,
                                                innerWidth, Integer.MAX_VALUE,
                                                4);
        addChild(subCon);
      }
    }

    //------ Show the mailbox address only.

    else if (variant == 1)
    {
      // Single child at index 2. The command label is set to null and the commands refreshed so
      // the soft keys match.
      labelText = new WrappedText(valueFont, PageState.mailbox.uploadAddress,
                                  1);
      addChild(labelText);

      title = ResourceLoader.getText(28);
      label = null;

      GameScreenCanvas.updateCommands(this);
    }

    //------ Add a privacy toggle for every option pertaining to privacy.

    else if (variant == 2)
    {
      // Children alternate between toggle and label, so row r has its toggle at 2 + 2r and its
      // label at 3 + 2r.
      toggles = new ToggleMark[3];
      boolean b = false;

      for (int row = 0; row < 3; row++)
      {
        // This order (enabled, visible, required) is the same order handleKey sends to setPrivacy.
        switch (row)
        {
          case 0: b = PageState.mailbox.allowEmail;  break;
          case 1: b = PageState.mailbox.allowFriendRequests;  break;
          case 2: b = PageState.mailbox.allowSubscriptions; break;
        }

        toggles[row] = new ToggleMark();
        toggles[row].checked = b;
        addChild(toggles[row]);

        labelText = new WrappedText(itemFont,
                                    ResourceLoader.getText(262 + row),
                                    4);
        addChild(labelText);
      }
    }

    //------ Create the profile editing fields.

    else if (variant == 3)
    {
      // Children 2 and 3 are the name pair. After them, each row adds a label and then either a
      // container (rows 0 and 1) or the bare field (row 2). Slot 3 of fields is never filled.
      labelText = new WrappedText(itemFont,
                                  ResourceLoader.getText(190) + ":",
                                  4);
      addChild(labelText);
      labelText = new WrappedText(valueFont, PageState.mailbox.label,
                                  4);
      addChild(labelText);

      fields = new TextInputField[4];

      String l1 = null;
      int    l2 = 0;

      for (int row = 0; row < 3; row++)
      {

        // Passed as the last TextInputField argument. It is 1 only for the caption row.
        int ttt = 0;

        if (row == 0)
        {
          l1  = PageState.mailbox.fullName;
          l2  = 30;
        }
        else if (row == 1)
        {
          l1  = PageState.mailbox.email;
          ttt = 1;
          l2  = 50;
        }
        else if (row == 2)
        {
          // With no choice list yet, onChanged fetches it after the first layout, and selCap is
          // left unchanged.
          if (PageState.timeZoneIds == null)
            mustLoadZones = true;
          else
          {
            l1   = (String) PageState.cache.get(PageState.mailbox.timeZone);
            // indexOf yields -1 when the unit is not in the list.
            selCap = PageState.timeZoneIds.indexOf(PageState.mailbox.timeZone);
          }
          l2 = 128;
        }

        labelText = new WrappedText(valueFont,
                                    ResourceLoader.getText(265 + row) + ":",
                                    4);
        addChild(labelText);
        fields[row] = new TextInputField(editFont, l1, l2, ttt);
        if (row != 2)
        {
          EditRow labelElem = new
            EditRow(0,
                    ResourceLoader.getText(265 + row),
                    fields[row]);
          ContainerWidget subCon = EditRow.layoutRow(fields[row],
                                                  labelElem,
                                                  innerX, y,
                                                  innerWidth, Integer.MAX_VALUE,
                                                  4);
          addChild(subCon);
        }
        else
        {
          // Not typed into. Its value comes from the choice popup opened with key action 8.
          fields[2].locked = true;
          addChild(fields[2]);
        }
      }
    }

    //------ Create a menu for selecting the periodic update frequency.

    else if (variant == 4)
    {
      // Only fields[1] is created here. handleKey uses fields.length == 2 to recognize this page.
      fields = new TextInputField[2];
      labelText = new WrappedText(valueFont, ResourceLoader.getText(273),
                                  4);
      addChild(labelText);

      // After a pick, the caption list and selCap are kept. Otherwise selCap reloads from
      // mailbox.count, which must be 0 to 4 to index caps.
      if (!reconst)
      {
        caps = new String[5];
        for (int row = 0; row < 5; row++)
          caps[row] = ResourceLoader.getText(274 + row);
        selCap = PageState.mailbox.count;
      }

      fields[1] = new TextInputField(editFont, caps[selCap], 128, 0);
      fields[1].locked = true;
      addChild(fields[1]);
    }

  }

  /**
    * Modifies the position and size of this screen.  When the
    * <code>OptionScreen</code>'s bounds change, all of its child elements are
    * positioned again from top to bottom.
    *
    * @param  xb  new absolute screen x-coordinate
    * @param  yb  new absolute screen y-coordinate
    * @param  wb  new pixel width of this element, including border
    * @param  hb  new pixel height of this element, including border
    */

  public final void setOuterBounds(int xb, int yb, int wb, int hb)
  {
    super.setOuterBounds(xb, yb, wb, hb);

    StyledFont itemFont   = ResourceLoader.getStyle(-4, -1184257);
    ResourceLoader.getStyle(-2, -1184257);
    ResourceLoader.getStyle(-4, -16777216);

    //-------- Position the two titles in this option list.

    int    y0 = innerY,
           y1 = y0;
    WrappedText label;
    int idx = 0;

    // The two category labels are stacked, each followed by a 4-pixel gap.
    label = (WrappedText) getChild(idx);
    label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);
    y1 = label.getBottom() + 4;
    idx++;

    label = (WrappedText) getChild(idx);

    label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);
    y1 = label.getBottom() + 4;
    idx++;

    //------- Positions each text field.

    if ((variant == 0))
    {
      // A row label sits directly on its field. The 4-pixel gap comes only after the container.
      for (int row = 0; row < 3; row++)
      {
        label = (WrappedText) getChild(idx);
        label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);
        y1  = label.getBottom();
        idx++;

        ContainerWidget c = (ContainerWidget) getChild(idx);
        EditRow.layoutRow(c,
             (TextInputField) c.getChild(0),
             (EditRow) c.getChild(1),
             innerX, y1, innerWidth, Integer.MAX_VALUE,
             4);
        y1 = c.getBottom() + 4;

        idx++;
      }
    }

    //----- Align the singular page label.

    else if (variant == 1)
    {
      label = (WrappedText) getChild(2);
      label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);
    }

    //----- Align every toggle button on the page.

    else if (variant == 2)
    {
      // The toggle is a square as tall as one line of item text.
      int toggleSize = itemFont.getHeight();

      for (int row = 0; row < 3; row++)
      {
        toggles[row].layout(innerX, y1, toggleSize, toggleSize);
        int txl = toggles[row].getRight() + 4;

        // The pre-increment skips the toggle, and the trailing idx++ skips the label. For example,
        // row 0 reads the label at 3 and leaves idx at 4.
        label = (WrappedText) getChild(++idx);
        label.setOuterBounds(txl, y1, (innerX + innerWidth) - txl, Integer.MAX_VALUE);

        y1 = label.getBottom() + 4;

        idx++;
      }
    }

    //------- Position the profile fields.

    else if (variant == 3)
    {
      label = (WrappedText) getChild(2);
      label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);

      y1 = label.getBottom();

      label = (WrappedText) getChild(3);
      label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);

      y1 = label.getBottom() + 4;

      // Rows start after the two category labels and the name pair.
      idx = 4;

      for (int row = 0; row < 3; row++)
      {
        label = (WrappedText) getChild(idx);
        label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);
        y1  = label.getBottom();
        idx++;

        if (row != 2)
        {
          ContainerWidget c = (ContainerWidget) getChild(idx);
          EditRow.layoutRow(c,
               (TextInputField) c.getChild(0),
               (EditRow) c.getChild(1),
               innerX, y1, innerWidth, Integer.MAX_VALUE,
               4);
          y1 = c.getBottom() + 4;
        }
        else
          fields[2].setOuterBounds(innerX, y1, innerWidth - innerX, Integer.MAX_VALUE);

        // A container and a bare field each count as one child.
        idx++;
      }

    }

    //------- Place the frequency selection field.

    else if (variant == 4)
    {
      label = (WrappedText) getChild(2);
      label.setOuterBounds(innerX, y1, innerWidth, Integer.MAX_VALUE);
      y1 = label.getBottom();

      // A plain layout discards an unsubmitted pick. A rebuild after a pick, or a relayout in
      // progress, keeps it.
      if (!reconst)
      {
        if (!GameScreenCanvas.relayoutInProgress)
          selCap = PageState.mailbox.count;
      }

      fields[1].setOuterBounds(innerX, y1, innerWidth - innerX, Integer.MAX_VALUE);
    }

    // Cleared here so only the first layout after a rebuild keeps the choice.
    reconst = false;
    // Calls ListView's version directly, not the override below.
    super.onChanged();
  }

  /**
    * Implements the visual updates that should be performed after a
    * relayout.  The <code>OptionScreen</code> uses this method to request the
    * list of choices from the server when it is still missing.
    */

  public final void onChanged()
  {
    if (mustLoadZones)
    {
      // Cleared first so the request is sent only once.
      mustLoadZones = false;
      EncodedObject req = RequestFactory.getTimeZones(PageState.session);
      ActionHandler.send(req);

      // This busy screen is popped by the polling in handleKey.
      GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(270),
                                                false));
      // Tells the polling to treat the result as the choice list.
      netOp = 1;
    }
  }

  /**
    * Processes key input for this screen.  This element handles the soft
    * keys, the choices picked from a popup and the polling of pending
    * network requests.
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
    // Children get the key first.
    if (super.handleKey(now, elapsed, c, kd))
      return true;

    // Key code 0 drives the polling of the pending request.
    if (c == 0)
    {
      //------ Poll for the result of a pending request.

      if (netOp > 0)
      {
        int res;
        // Status 2 is handled as completion and values above 2 as failure. Any other value keeps
        // netOp set, so polling continues.
        if ((res = ActionHandler.getStatus()) == 2)
        {
          // Removes the busy screen pushed with the request.
          GameScreenCanvas.popScreen();
          if (netOp == 1)
          {
            Vector v = (Vector) ActionHandler.getResult();
            Vector ids = new Vector();
            Hashtable names = new Hashtable();
            // The result is read as pairs of readers, an id followed by its name. An odd count
            // makes the second nextElement throw.
            Enumeration e = v.elements();
            while (e.hasMoreElements())
            {
              SerialReader r = (SerialReader) e.nextElement();
              String id = r.getString((byte) 0);
              ids.addElement(id);
              names.put(id,
                        ((SerialReader) e.nextElement())
                          .getString((byte) 0));
            }
            // timeZoneIds keeps the server order, and the popup builds its captions in this order,
            // so a popup index equals a timeZoneIds index.
            PageState.timeZoneIds = ids;
            PageState.cache   = names;

            fields[2].setText((String) PageState.cache.get(PageState.mailbox.timeZone));
            selCap = PageState.timeZoneIds.indexOf(PageState.mailbox.timeZone);
          }
          else if (netOp == 2)
          {
            // The returned record takes over the current record's items and extras before
            // replacing it.
            ExtendedItemRecord r = (ExtendedItemRecord) ActionHandler.getResult();
            r.items  = PageState.mailbox.items;
            r.extras = PageState.mailbox.extras;
            PageState.mailbox = r;
            // The second pop closes this page after a successful update.
            GameScreenCanvas.popScreen();
          }
          else if (netOp == 3)
          {
            prompt = new PromptForm(ResourceLoader.getText(108),
                                              ResourceLoader.getText(250),
                                              ResourceLoader.getText(48),
                                              null, false);
            // Result 1, like result 0, makes dismissing the prompt also close this page.
            prompt.dialogTag = 1;
            GameScreenCanvas.pushScreen(prompt);
          }

          netOp = 0;
        }
        else if (res > 2)
        {
          GameScreenCanvas.popScreen();
          if (netOp == 1)
          {
            prompt = new PromptForm(ResourceLoader.getText(104),
                                              ResourceLoader.getText(269),
                                              ResourceLoader.getText(48),
                                              null, false);
            prompt.dialogTag = 0;
            netOp = 0;
            GameScreenCanvas.pushScreen(prompt);
          }
          else
          {
            netOp = 0;
            // Other failures leave the page open so the user can send again.
            RadarCanvas.showNotice(res);
          }
        }
      }
    }

    else if (c == 57344)
    {
      if (prompt != null)
      {
        // The first pop removes the prompt, and the second removes this page when the result is 0
        // or 1.
        GameScreenCanvas.popScreen();
        int res;
        if ((res = prompt.dialogTag) == 0 || res == 1)
          GameScreenCanvas.popScreen();
        prompt = null;
      }
      else
      {
        EncodedObject req = null;

        if (variant == 0)
        {
          String oldp = fields[0].getText().trim();
          String newp = fields[1].getText().trim();
          String conf = fields[2].getText().trim();

          // Values are trimmed, so whitespace-only input counts as empty. New text must exactly
          // match the confirmation.
          if (oldp.equals("") || newp.equals("") || conf.equals(""))
            RadarCanvas.showAlert(ResourceLoader.getText(104),
                                     ResourceLoader.getText(248));
          else if (!newp.equals(conf))
            RadarCanvas.showAlert(ResourceLoader.getText(104),
                                     ResourceLoader.getText(249));
          else
          {
            req = RequestFactory.changePassword(PageState.session,
                                                oldp, newp);
            netOp = 3;
          }
        }
        else if (variant == 1)
        {
          GameScreenCanvas.popScreen();
        }
        else if (variant == 2)
        {
          boolean enabled  = toggles[0].checked,
                  visible  = toggles[1].checked,
                  required = toggles[2].checked;
          req = RequestFactory.setPrivacy(PageState.session,
                                          enabled, visible, required);
          netOp = 2;
        }
        else if (variant == 3)
        {
          String handle = fields[0].getText().trim();
          String email  = fields[1].getText().trim();
          // Read before validation, so it requires the choice list to be loaded. A stored zone
          // missing from the list (selCap -1) is sent back unchanged.
          String zoneId = selCap < 0 ? PageState.mailbox.timeZone : (String) PageState.timeZoneIds.elementAt(selCap);

          if (handle.equals(""))
            RadarCanvas.showAlert(ResourceLoader.getText(104),
                                     ResourceLoader.getText(271));
          else if (email.equals(""))
            RadarCanvas.showAlert(ResourceLoader.getText(104),
                                     ResourceLoader.getText(268));
          else
          {
            req = RequestFactory.editProfile(PageState.session,
                                             handle, email,
                                             PageState.mailbox.phone,
                                             zoneId);
            netOp = 2;
          }
        }
        else if (variant == 4)
        {
          // A request is sent only when the choice changed; otherwise the page simply closes.
          if (selCap != PageState.mailbox.count)
          {
            req = RequestFactory.setUpdatesFrequency(PageState.session,
                                                     selCap);
            netOp = 2;
          }
          else
            GameScreenCanvas.popScreen();
        }

        // req stays null after a failed validation, and the page stays open.
        if (req != null)
        {
          ActionHandler.send(req);
          GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader
                                                                       .getText(272)));
        }
      }
    }
    else if ((c == 57345) || (c == 0))
      GameScreenCanvas.popScreen();

    else if (c == 57347)
    {
      // kd packs a column above the low 8 bits and a row within them. col is negative only when kd
      // is negative; for example, kd -254 gives col -1 and row 2.
      int col = kd >> 8,
          row = kd & 0xFF;
      if (col < 0)
      {
        Widget sel = getSelected();

        // Decides which selection index the picked row updates.
        if ((fields.length == 2) && (sel != fields[1]))
          selCap2 = row;
        else
          selCap = row;
        TextInputField control;
        String str;
        if (variant == 3)
        {
          TextInputField field = fields[2];
          // Turns the picked index into a name via timeZoneIds and then cache.
          String name = (String) PageState.cache.get(PageState.timeZoneIds.elementAt(selCap));
          field.setText(name);
        }
        else if (variant == 4)
        {
          if (fields.length == 2)
          {
            if (sel != fields[1])
            {
              fields[0].setText(caps2[selCap2]);
              reconst = true;
              // Keeps the selected position across the rebuild. reconst makes buildItems and the
              // next layout keep caps and selCap.
              int idx = getValue();
              buildItems();
              RadarCanvas.relayoutScreen(this);
              select(idx, -1);
            }
            else
            {
              control = fields[1];
              str = caps[selCap];
              control.setText(str);
            }
          }
          else
          {
            control = fields[0];
            str = caps[selCap];
            control.setText(str);
          }
        }
      }

    }

    else if (!GameScreenCanvas.isCustomKey(c) && kd == 8)
    {
      Widget sel = getSelected();
      ListView popup;

      if (variant == 3)
      {
        if (sel == fields[2])
        {
          // Captions follow timeZoneIds order so the popup row matches selCap.
          String[] capArr = new String[PageState.timeZoneIds.size()];
          Vector v = PageState.timeZoneIds;
          Hashtable h = PageState.cache;

          for (int n = capArr.length - 1; n >= 0; n--)
            capArr[n] = (String) h.get(v.elementAt(n));

          // Opens just below the field, corrected for this list's scroll offset.
          popup = new ChoiceScreen(capArr,
                                       sel.x,
                                       sel.getBottom() - scrollY);
          GameScreenCanvas.pushScreen(popup);
          // Preselects the current choice.
          popup.select(selCap, 0);

        }
      }

      else if (variant == 4)
      {
        if (fields.length == 2)
        {
          if (sel == fields[1])
          {
            popup = new ChoiceScreen(caps,
                                         sel.x,
                                         sel.getBottom() - scrollY);
            GameScreenCanvas.pushScreen(popup);
            popup.select(selCap, 0);
          }
          else
          {
            popup = new ChoiceScreen(caps2,
                                         sel.x,
                                         sel.getBottom() - scrollY);
            GameScreenCanvas.pushScreen(popup);
            popup.select(selCap2, 0);
          }
        }
        else if (sel == fields[0])
        {
          popup = new ChoiceScreen(caps,
                                       sel.x,
                                       sel.getBottom() - scrollY);
          GameScreenCanvas.pushScreen(popup);
          popup.select(selCap, 0);
        }
      }

    }

    return true;
  }
}
