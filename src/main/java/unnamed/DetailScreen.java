/*
 * Shows one item's details and lets its owner choose among four visibility modes, pick entries in
 * a tree menu, or mail the item. rebuild creates the children in a fixed order, and setOuterBounds
 * finds them again by that index. handleKey takes commands and the zero-key tick. Commands submit
 * requests through ActionHandler, and the tick polls their status, pops the screens it pushed, and
 * on success replaces item and reloads owner.
 */
package unnamed;

import java.util.Vector;

public final class DetailScreen extends ListView {
	private ItemData item;
	private RecipeListScreen owner;
	private TextInputField selectButton;
	/**
	 * The pushed tree menu or mail panel that is waiting for confirm or cancel. Its dialogTag says
	 * which of the two it is.
	 */
	private ListView pendingMenu;
	private StyledFont textStyle;
	private StyledFont titleStyle;
	private StyledFont selectStyle;
	private StyledFont selectTextStyle;
	private MessageItem itemRow;
	private WrappedText heading;
	private WrappedText link;
	private String[] labels;
	private int viewMode;
	/**
	 * 0 when idle. Set to 2 after a change request is submitted and a progress panel is pushed.
	 * The tick resets it.
	 */
	private int pendingState;
	/**
	 * Handed to itemRow on each rebuild. When idle, the tick requests a thumbnail for its first
	 * id.
	 */
	private Vector pendingIds;
	/**
	 * True while a thumbnail request is in flight, until the status reaches 2 or more.
	 */
	private boolean busy;

	public DetailScreen(ItemData item, RecipeListScreen owner) {
		this.item = item;
		scrollable = true;
		this.owner = owner;
		title = ResourceLoader.getText(28);
		textStyle = ResourceLoader.getStyle(-4, 0xFFEDEDFF);
		titleStyle = ResourceLoader.getStyle(-2, 0xFFEDEDFF);
		selectStyle = ResourceLoader.getStyle(-4, 0xFF000000);
		selectTextStyle = ResourceLoader.getStyle(-2, 0xFF000000);
		labels = new String[4];
		labels[0] = ResourceLoader.getText(292);
		labels[1] = ResourceLoader.getText(293);
		labels[2] = ResourceLoader.getText(294);
		labels[3] = ResourceLoader.getText(295);
		pendingIds = new Vector();
		rebuild();
	}

	private void rebuild() {
		// Child order: heading 0, itemRow 1, text 2, then selectButton only for the owner. Next
		// comes the extras button when the mode is 1, then label and link when the mode is 3, and
		// last the footer text and the mail button.
		clearChildren();
		pendingIds.removeAllElements();
		heading = new WrappedText(titleStyle, ResourceLoader.getText(299), 1);
		addChild(heading);
		itemRow = new MessageItem(3, item, pendingIds);
		itemRow.focusable = false;
		addChild(itemRow);
		addChild(new WrappedText(textStyle, ResourceLoader.getText(303), 4));
		// The mode also indexes labels: 3 public, 2 hidden, 1 has excludedFriends, 0 otherwise.
		viewMode = item.isPublic ? 3 : (item.hidden ? 2 : 
			 (item.excludedFriends != null && item.excludedFriends.size() > 0) ? 1 : 0);
		selectButton = new TextInputField(selectStyle, labels[viewMode], 70, 0);
		selectButton.locked = true;
		// The mode selector is only offered for the mailbox owner's items.
		if (item.ownerId == PageState.mailbox.code)
			addChild(selectButton);
		if (viewMode == 1) {
			// The button id is the keyChar that handleKey receives for it, 57369 here and 57378
			// for the mail button.
			ImageButton extrasButton = new ImageButton(57369);
			extrasButton.setLabel(selectTextStyle, ResourceLoader.getText(290));
			addChild(extrasButton);
		}
		if (viewMode == 3) {
			addChild(new WrappedText(textStyle, ResourceLoader.getText(300), 4));
			link = new WrappedText(textStyle, new StringBuffer("http://share.example/see/")
				 .append(item.id).toString(), true, 4);
			addChild(link);
		}
		addChild(new WrappedText(textStyle, ResourceLoader.getText(296), 4));
		ImageButton mailButton = new ImageButton(57378);
		mailButton.setLabel(selectTextStyle, ResourceLoader.getText(179));
		addChild(mailButton);
	}

	public final void setOuterBounds(int x, int y, int w, int h) {
		super.setOuterBounds(x, y, w, h);
		// i follows the child index. heading is 0, itemRow 1 and specInfo 2. selectButton takes index
		// 3 only when it was added.
		int yOffset = this.innerY;
		int i = 0;
		heading.setOuterBounds(this.innerX, yOffset, this.innerWidth, textStyle.getHeight());
		int nextY = heading.getBottom();
		++i;
		itemRow.setBounds(this.innerX + 4, nextY, this.innerWidth, Integer.MAX_VALUE);
		nextY = itemRow.getBottom() + 4;
		++i;
		WrappedText specInfo = (WrappedText) this.getChild(2);
		specInfo.setOuterBounds(itemRow.x, nextY, this.innerWidth, textStyle.getHeight());
		++i;
		selectButton.setOuterBounds(specInfo.getRight() + 4, nextY, 
			 this.innerWidth - specInfo.width - 4 - 8, Integer.MAX_VALUE);
		if (item.ownerId == PageState.mailbox.code) {
			// For the owner, the text is centred vertically against the button. A 30-pixel button
			// and a 14-pixel text give an offset of (30 - 14) / 2 = 8.
			int col1X = specInfo.x;
			int col1Y = selectButton.y + (selectButton.height - specInfo.height) / 2;
			specInfo.layout(col1X, col1Y, specInfo.width, specInfo.height);
			nextY = selectButton.getBottom() + 4;
			++i;
		} else {
			// Without the selector, the text is replaced by text 303 and text 295 joined by a
			// space, and it takes the full width.
			specInfo.setText(new StringBuffer().append(ResourceLoader.getText(303)).append(" ")
				 .append(ResourceLoader.getText(295)).toString());
			specInfo.setOuterBounds(itemRow.x, nextY, this.innerWidth, textStyle.getHeight());
			nextY = specInfo.getBottom() + 4;
		}
		if (viewMode == 1) {
			ImageButton extrasButton = (ImageButton) this.getChild(i);
			extrasButton.setOuterBounds(selectButton.x, nextY, this.innerWidth, Integer.MAX_VALUE);
			nextY = extrasButton.getBottom() + 4;
			++i;
		}
		if (viewMode == 3) {
			WrappedText labelText = (WrappedText) this.getChild(i);
			labelText.setOuterBounds(itemRow.x, nextY, this.innerWidth, textStyle.getHeight());
			++i;
			link.setOuterBounds(selectButton.x, nextY, selectButton.width, Integer.MAX_VALUE);
			nextY = link.getBottom() + 4;
			++i;
		}
		WrappedText footerText = (WrappedText) this.getChild(i);
		footerText.setOuterBounds(itemRow.x, nextY, this.innerWidth, textStyle.getHeight());
		nextY = footerText.getBottom() + 4;
		++i;
		ImageButton mailButton = (ImageButton) this.getChild(i);
		mailButton.setOuterBounds(selectButton.x, nextY, selectButton.width, Integer.MAX_VALUE);
		// Runs after every child has its bounds, so the scroll extent uses the final nextY.
		super.onChanged();
	}

	private void openMenu() {
		pendingMenu = new TreeScreen(item);
		// dialogTag marks the kind of pending menu: 1 for this tree menu, 2 for the message
		// panel.
		pendingMenu.dialogTag = 1;
		GameScreenCanvas.pushScreen(pendingMenu);
	}

	public final boolean handleKey(int now, int elapsed, int keyChar, int actionId) {
		// The superclass handles keys first. Only keys it leaves unhandled reach the tick and
		// command logic.
		boolean handled = super.handleKey(now, elapsed, keyChar, actionId);
		if (!handled) {
			// A zero key is the periodic tick that polls pending requests.
			if (keyChar == 0) {
				if (pendingState == 0) {
					if (!busy) {
						int counter = pendingIds.size();
						if (counter > 0) {
							// Only the first pending id is requested, and the rest are dropped.
							// Later rebuilds can refill the list.
							int[] ids = new int[] {((Integer) pendingIds.firstElement()).intValue()};
							pendingIds.removeAllElements();
							EncodedObject request = RequestFactory.getThumbnails(PageState.session, ids, 
								 PageState.thumbWidth, PageState.thumbHeight, PageState.imageFormat);
							ActionHandler.submit(request);
							busy = true;
						}
					} else {
						int status = ActionHandler.getStatus();
						if (status >= 2) {
							pendingIds.removeAllElements();
							busy = false;
						}
					}
				} else if (pendingState > 0) {
					int status = ActionHandler.getStatus();
					// Status 2 is taken as success and anything above 2 as failure. Lower values
					// mean the tick keeps waiting and returns without rebuilding.
					if (status == 2) {
						if (pendingMenu != null) {
							// The two pops remove the progress panel and the menu below it,
							// because pendingMenu stays set while its request runs.
							GameScreenCanvas.popScreen();
							GameScreenCanvas.popScreen();
							int menuType = pendingMenu.dialogTag;
							pendingMenu = null;
							if (menuType == 2) {
								RadarCanvas.showAlert(ResourceLoader.getText(108), 
									 ResourceLoader.getText(301));
							}
						} else if (GameScreenCanvas.peekScreen() != this)
							GameScreenCanvas.popScreen();
						if (ActionHandler.getResult() != null & ActionHandler.getResult() instanceof ItemData) {
							item = (ItemData) ActionHandler.getResult();
							owner.reload();
						}
						handled = true;
						pendingState = 0;
					} else if (status > 2) {
						pendingState = 0;
						GameScreenCanvas.popScreen();
						RadarCanvas.showNotice(status);
					} else {
						return handled;
					}
					// Runs after success and after failure alike, so the screen reflects the
					// possibly replaced item.
					rebuild();
					RadarCanvas.relayoutScreen(this);
					findFirstFocusable();
				}
			} else {
				handled = true;
				switch (keyChar) {
				case 57344:
					if (pendingMenu != null) {
						int menuType = pendingMenu.dialogTag;
						EncodedObject request = null;
						int title = 0;
						// Tag 1 sends the tree selection with PageState.selectedMessage, and tag 2
						// mails the item to the address typed into the panel. Text 98 or text 95
						// becomes the title of the progress panel.
						if (menuType == 1) {
							request = RequestFactory.setEntryPrivacy2(PageState.session, PageState.selectedMessage, 
								 false, ((TreeScreen) pendingMenu).isRootDeselected(), 
								 ((TreeScreen) pendingMenu).getSelectedIds());
							title = 98;
						} else if (menuType == 2) {
							String address = ((TitledSubtitlePanel) pendingMenu).getSubtitle();
							request = RequestFactory.sendByEmail(PageState.session, item.id, address, "", false);
							title = 95;
						}
						if (request != null) {
							ActionHandler.submit(request);
							pendingState = 2;
							GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(title)));
						}
					} else {
						// With no menu open, confirm leaves the screen and hands the current item
						// back to owner before it reloads.
						GameScreenCanvas.popScreen();
						owner.entry = item;
						owner.reload();
					}
					handled = true;
					break;
					
				case 57345:
					// Cancel closes an open menu. Otherwise the key is left unhandled.
					if (pendingMenu != null) {
						pendingMenu = null;
						GameScreenCanvas.popScreen();
						handled = true;
					}
					break;
					
				case 0:
					GameScreenCanvas.popScreen();
					owner.entry = item;
					owner.reload();
					handled = true;
					break;
					
				case 57378:
					pendingMenu = new TitledSubtitlePanel(ResourceLoader.getText(96), "", 50, 
						 1, ResourceLoader.getText(55), ResourceLoader.getText(29));
					pendingMenu.dialogTag = 2;
					GameScreenCanvas.pushScreen(pendingMenu);
					handled = true;
					break;
					
				case 57347: {
					// A negative actionId gives a negative hi, and its low byte is the chosen
					// mode. For example, -253 gives hi -1 and lo 3, which requests public.
					// Choosing the current mode does nothing.
					int hi = actionId >> 8;
					int lo = actionId & 255;
					EncodedObject request = null;
					if (hi < 0 && viewMode != lo) {
						viewMode = lo;
						if (viewMode == 1) {
							// Mode 1 sends no request here. It opens the tree menu, and the
							// request goes out when that menu is confirmed.
							openMenu();
							rebuild();
							RadarCanvas.relayoutScreen(this);
							findFirstFocusable();
						} else if (viewMode == 3) {
							// The two flags per mode are: 3 → true, true; 0 → false, false; 2 →
							// false, true.
							request = RequestFactory.setEntryPrivacy2(PageState.session, item.id, true,
								 true, null);
						} else if (viewMode == 0) {
							request = RequestFactory.setEntryPrivacy2(PageState.session, item.id, false,
								 false, null);
						} else if (viewMode == 2) {
							request = RequestFactory.setEntryPrivacy2(PageState.session, item.id, false,
								 true, null);
						}
					}
					if (request != null) {
						ActionHandler.submit(request);
						pendingState = 2;
						GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(272)));
					}
					handled = true;
				}	break;
					
				case 57369:
					openMenu();
					handled = true;
					break;
					
				default:
					if (!GameScreenCanvas.isCustomKey(keyChar) && 
						 actionId == 8
						 && actionId == 8) {
						Widget w = getSelected();
						if (w == selectButton) {
							// The choice screen opens just below the button, shifted by scrollY
							// into screen coordinates. labels is ordered by mode, so
							// select(viewMode) highlights the current one.
							ListView choiceMenu = new ChoiceScreen(labels, 
								 w.x, w.getBottom() - scrollY);
							GameScreenCanvas.pushScreen(choiceMenu);
							choiceMenu.select(viewMode, 0);
							handled = true;
						}
					}
				}
			}
		}
		return handled;
	}
}
