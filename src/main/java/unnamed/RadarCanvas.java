/*
 * Hosts the app's stack of list screens on one canvas, draws a bottom panel with scroll arrows,
 * the text input mode and soft-key labels, and turns key and command codes into view changes. The
 * static mode holds the current view. setView clears the screen stack and pushes one new screen
 * for that mode, while handleKey writes the shared PageState and StoreSettings fields that the
 * next setView reads. While mode is 0, handleKey either opens the splash view or, once Radar
 * reports resources loaded, loads the fonts, the arrow image and the panel sizes that
 * paintUnderlay and layoutScreen rely on. A static step counter drives a run of tour alerts that
 * two command codes move forward and back.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.bridatro.midp.Radar;

public final class RadarCanvas extends GameScreenCanvas {
	/**
	 * Steps 1 to 4 are tour pages that the two alert codes in handleKey move between, and steps 5
	 * to 7 only set a seen flag. Step 0 means no step is active, which the update check requires.
	 */
	public static int step;
	private Image arrowIcon;
	/**
	 * Current view number, set only by setView. Values above 1 enable the view keys and the update
	 * check in handleKey.
	 */
	private static int mode;
	private static int busy;
	private StyledFont modeFont;
	private StyledFont softKeyFont;
	/**
	 * The update prompt pushed by handleKey, kept so codes 57344 and 57345 can pop it again; it is
	 * null when no prompt is showing.
	 */
	private ListView pendingScreen;
	/**
	 * Set after the first eligible idle key, so the update check runs at most once per canvas
	 * instance.
	 */
	private boolean  checked;
	private static int topMargin;
	/**
	 * Last bound given to screens in layoutScreen: the full screen height until resources load,
	 * then screenHeight minus topMargin minus panelHeight, so screens end where the bottom panel
	 * begins.
	 */
	private static int panelY;
	/**
	 * Y of the dividing line above the bottom panel, kept equal to screenHeight minus panelHeight
	 * wherever it is set.
	 */
	public static int  splitY;
	/**
	 * Larger of arrow height plus 1 and soft-key font height plus 2; for a 15-pixel arrow and a
	 * 14-pixel font that is max(16, 16) = 16.
	 */
	public static int  panelHeight;

	public RadarCanvas() {
		super();
		// Screens get the whole height until handleKey learns panelHeight and shrinks panelY.
		panelY = screenHeight;
	}

	public final void resume() {
		Radar.resume();
	}

	public final void pause() {
		Radar.suspend();
	}

	// Bottom panel: scroll arrows of the current screen and the input mode of a focused text field
	public final void paintUnderlay(final Graphics graphics) {
		// Nothing is drawn in startup mode 0, when the fonts and the arrow image may not be loaded
		// yet.
		if (mode != 0) {
			graphics.setColor(-14146533);
			graphics.fillRect(0, splitY, screenWidth, panelHeight);
			graphics.setColor(-16777216);
			graphics.drawLine(0, splitY, screenWidth, splitY);
			final ListView peekScreen = peekScreen();
			if (peekScreen != null) {
				// One arrow frame is a quarter of the image width; n2 centres that frame
				// horizontally, and n3 centres the image vertically in the panel, one pixel lower.
				final int n = this.arrowIcon.getWidth() >> 2;
				final int n2 = screenWidth - n >> 1;
				final int n3 = splitY + ((panelHeight - this.arrowIcon.getHeight() >> 1) + 1);
				if (peekScreen.scrollable) {
					final int scrollY = peekScreen.getScrollY();
					final int viewHeight = peekScreen.getViewHeight();
					final int contentHeight = peekScreen.getContentHeight();
					if (contentHeight > viewHeight) {
						// b means content is hidden above the view, and b2 means content is hidden
						// below it.
						final boolean b = scrollY > 0;
						final boolean b2 = scrollY + viewHeight < contentHeight;
						if (b || b2) {
							peekScreen.setClipRect(graphics, n2, splitY, n, panelHeight);
							// The arrow image holds four frames side by side; shift it to show the matching one
							int n4;
							// With 16-pixel frames, a view that can scroll both ways shifts the
							// image left by 48 so frame 3 falls inside the clip; up only shows
							// frame 2 and down only shows frame 1.
							if (b && b2) {
								n4 = n2 - n * 3;
							} else if (b) {
								n4 = n2 - (n << 1);
							} else if (b2) {
								n4 = n2 - n;
							} else {
								n4 = n2;
							}
							// The clip set above limits drawing to one frame width, so the
							// neighbouring frames stay hidden.
							graphics.drawImage(this.arrowIcon, n4, n3, Graphics.LEFT | Graphics.TOP);
							peekScreen.restoreClip(graphics);
						}
					}
				}
				final Widget getDeepSelected = peekScreen.getDeepSelected();
				if (getDeepSelected != null && getDeepSelected instanceof TextInputField) {
					final TextInputField textInputField = (TextInputField)getDeepSelected;
					// Text 154 plus inputState gives the label, so each input state needs its own
					// text in that run.
					if (!textInputField.locked) {
						final String getText = ResourceLoader.getText(154 + textInputField.inputState);
						// The label starts two frame widths to the right of the arrow frame's left
						// edge, at the bottom of the screen.
						this.modeFont.drawString(graphics, getText, (screenWidth - n >> 1) + (n << 1), screenHeight - this.modeFont.getHeight());
					}
				}
			}
		}
	}

	public final void sizeChanged(final int n, final int n2) {
		boolean b = false;
		// Only an exact swap of width and height counts as a rotation, for example 240x320
		// becoming 320x240; any other change goes to the superclass.
		if (n != screenWidth && n2 != screenHeight && n == screenHeight && n2 == screenWidth) {
			b = true;
		}
		if (b) {
			panelY = n2 - topMargin - panelHeight;
			screenWidth = n;
			screenHeight = n2;
			splitY = n2 - panelHeight;
			// While Radar is hidden, the layout is redone at once; otherwise relayoutPending
			// defers it.
			if (Radar.hidden) {
				super.relayout();
				return;
			}
			relayoutPending = true;
		} else {
			super.sizeChanged(n, n2);
			// Before resources load, panelHeight is not known, so screens keep the full new
			// height.
			if (!Radar.resourcesLoaded) {
				panelY = n2;
			}
		}
	}

	public final void paintOverlay(final Graphics graphics) {
		// The OK label is right-aligned 2 pixels from the right edge and the cancel label sits 3
		// pixels from the left, both 1 pixel above the bottom.
		if (okCommand != null) {
			final String getLabel = okCommand.getLabel();
			this.softKeyFont.drawString(graphics, getLabel, screenWidth - this.softKeyFont.getStringWidth(getLabel) - 2, screenHeight - this.softKeyFont.getHeight() - 1);
		}
		if (cancelCommand != null) {
			final String getLabel2 = cancelCommand.getLabel();
			this.softKeyFont.drawString(graphics, getLabel2, 3, screenHeight - this.softKeyFont.getHeight() - 1);
		}
	}

	/**
	 * Handles key or command code n with argument n2 and returns true only when it consumed it.
	 */
	public final boolean handleKey(final int n, final int n2) {
		boolean b = false;
		if (mode == 0) {
			if (peekScreen() == null) {
				// With no screen yet, the splash view is opened and the key is consumed.
				setView(0);
				b = true;
			} else if (Radar.resourcesLoaded) {
				this.modeFont = ResourceLoader.getStyle(-4, -6845311);
				// The eleven texts 16 to 26 become the key table for text entry.
				TextInputField.setKeyTable(new String[] { ResourceLoader.getText(16), ResourceLoader.getText(17), ResourceLoader.getText(18), ResourceLoader.getText(19), ResourceLoader.getText(20), ResourceLoader.getText(21), ResourceLoader.getText(22), ResourceLoader.getText(23), ResourceLoader.getText(24), ResourceLoader.getText(25), ResourceLoader.getText(26) });
				this.arrowIcon = ResourceLoader.getImage(2);
				this.softKeyFont = ResourceLoader.getStyle(-5, -1184257);
				panelHeight = Math.max(this.arrowIcon.getHeight() + 1, this.softKeyFont.getHeight() + 2);
				splitY = screenHeight - panelHeight;
				// From here on, layoutScreen leaves room for the bottom panel.
				panelY = screenHeight - topMargin - panelHeight;
				ActionHandler.setDefaultError(ResourceLoader.getText(207));
				final Image image = ResourceLoader.getImage(0);
				// For a 240-wide screen and a 20-wide image this gives (240 - 4 - 10 - 3) / 3 =
				// 74, and thumbHeight becomes 74 * 3 / 4 = 55.
				PageState.thumbWidth = (screenWidth - 2 - 2 - (image.getWidth() >> 1) - 3) / 3;
				PageState.thumbHeight = PageState.thumbWidth * 3 / 4;
				b = true;
			}
		} else if (n == 48) {
			// Key 48, the MIDP code for the 0 key, first returns from any view above 1 to lastView
			// when the two differ.
			if (mode != PageState.lastView) {
				if (mode > 1) {
					setView(PageState.lastView);
					b = true;
				}
			} else if (mode == 3) {
				// Repeated presses in view 3 cycle from all to comments, then to the mailbox
				// folder's comments, then back to all through the fallback below.
				if (PageState.folderId == 0 && PageState.groupId == 0 && PageState.filter.equals("all")) {
					PageState.filter = "comments";
					PageState.viewFilter = "ct";
					PageState.lastView = 0;
					StoreSettings.backView = 0;
					setView(3);
					b = true;
				} else if (PageState.folderId == 0 && PageState.groupId == 0 && PageState.filter.equals("comments")) {
					PageState.folderId = PageState.mailbox.folderId;
					PageState.lastView = 0;
					StoreSettings.backView = 0;
					setView(3);
					b = true;
				}
			}
			// Any other case with a view above 1 resets to the unfiltered view 3; setting lastView
			// to 0 makes setView restart position and selection.
			if (!b && mode > 1) {
				PageState.folderId = 0;
				PageState.groupId = 0;
				PageState.filter = "all";
				PageState.viewFilter = "pt";
				PageState.lastView = 0;
				StoreSettings.backView = 0;
				setView(3);
				b = true;
			}
		} else if (n == 49) {
			if (mode > 1) {
				pushScreen(new HeaderPanel(3));
				b = true;
			}
		} else if (n == 57344) {
			if (this.pendingScreen != null) {
				// Only a pending screen tagged 0, which is the update prompt, leads to the
				// download URL.
				final int itemHeight = this.pendingScreen.dialogTag;
				if (itemHeight == 0) {
					final StringBuffer sb = new StringBuffer();
					sb.append("http://updates.example/ota/");
					sb.append("app.jad?t=");
					// Field 0 of the session is appended as the t query parameter.
					sb.append(PageState.session.getString((byte)0));
					Radar.openUrl(sb.toString());
					popScreen();
					this.pendingScreen = null;
				}
			}
		} else if (n == 57345) {
			if (this.pendingScreen != null) {
				// With a prompt pending, this code only dismisses it and leaves the key
				// unconsumed; otherwise a cancel command opens a choice screen for the top screen.
				popScreen();
				this.pendingScreen = null;
			} else if (cancelCommand != null) {
				pushScreen(new ChoiceScreen(peekScreen()));
				b = true;
			}
		} else if (n == 57346) {
			final String[] options = peekScreen().getOptions(-1);
			// n2 indexes the top screen's main options; the app quits only when that entry's text
			// equals text 36.
			if (options[n2].equals(ResourceLoader.getText(36))) {
				Radar.quit();
				b = true;
			}
		} else if (n == 57347) {
			// Menu index in the high bits, submenu index in the low byte
			final int n3 = n2 >> 8;
			final int n4 = n2 & 0xff;
			if (n3 >= 0) {
				final ListView top = peekScreen();
				final String s = top.getOptions(-1)[n3];
				// getOptions(n3) returns the screen's own submenu for menu n3.
				String[] array = top.getOptions(n3);
				// A screen without its own submenu uses the list built by buildSubmenu. Entries
				// are matched by text, not by position.
				if (array == null) {
					array = this.buildSubmenu(s);
				}
				final String s2 = array[n4];
				if (s.equals(ResourceLoader.getText(39))) {
					// This local shadows the field and holds the view passed to setView below.
					int mode = 0;
					if (s2.equals(ResourceLoader.getText(239))) {
						PageState.lastView = 0;
						StoreSettings.backView = 0;
						PageState.folderId = 0;
						PageState.groupId = 0;
						PageState.filter = "all";
						PageState.viewFilter = "pt";
						mode = 3;
					} else if (s2.equals(ResourceLoader.getText(238))) {
						PageState.lastView = 0;
						StoreSettings.backView = 0;
						PageState.folderId = 0;
						PageState.groupId = 0;
						PageState.filter = "comments";
						PageState.viewFilter = "ct";
						mode = 3;
					} else if (s2.equals(ResourceLoader.getText(240))) {
						PageState.lastView = 0;
						StoreSettings.backView = 0;
						PageState.folderId = PageState.mailbox.folderId;
						PageState.groupId = 0;
						PageState.filter = "all";
						PageState.viewFilter = "pt";
						mode = 3;
					} else if (s2.equals(ResourceLoader.getText(236))) {
						PageState.lastView = 0;
						StoreSettings.backView = 0;
						PageState.folderId = PageState.mailbox.folderId;
						PageState.groupId = 0;
						PageState.filter = "comments";
						PageState.viewFilter = "ct";
						mode = 3;
					} else if (s2.equals(ResourceLoader.getText(139))) {
						PageState.folderId = 0;
						mode = 7;
					} else {
						// Any other entry is the selected item's folder label. The folder whose
						// field 0 equals the item's ownerId is opened, and backView becomes 7
						// when none matches.
						final ItemData itemData = (ItemData)ResourceCache.getByKey(4, PageState.selectedMessage);
						final Enumeration elements = PageState.mailbox.children.elements();
						boolean b6 = false;
						while (elements.hasMoreElements()) {
							final SerialReader serialReader = (SerialReader)elements.nextElement();
							// Field 1 of the matching record is taken as the folder id to open.
							if (serialReader.getInt((byte)0) == itemData.ownerId) {
								PageState.folderId = serialReader.getInt((byte)1);
								b6 = true;
								break;
							}
						}
						StoreSettings.backView = !b6 ? 7 : 0;
						PageState.lastView = 0;
						PageState.groupId = 0;
						PageState.selectedMessage = 0;
						PageState.filter = "all";
						PageState.viewFilter = "pt";
						mode = 3;
					}
					setView(mode);
					b = true;
				} else if (s2.equals(ResourceLoader.getText(126))) {
					setView(2);
					b = true;
				} else if (s2.equals(ResourceLoader.getText(44))) {
					pushScreen(new MessageScreen(0));
					b = true;
				} else if (s.equals(ResourceLoader.getText(40))) {
					// The four entries map to header panel modes 3 down to 0; an unmatched entry
					// still opens mode 0.
					int mode2 = 0;
					if (s2.equals(ResourceLoader.getText(150))) {
						mode2 = 3;
					} else if (s2.equals(ResourceLoader.getText(148))) {
						mode2 = 2;
					} else if (s2.equals(ResourceLoader.getText(146))) {
						mode2 = 1;
					} else if (s2.equals(ResourceLoader.getText(144))) {
						mode2 = 0;
					}
					pushScreen(new HeaderPanel(mode2));
					b = true;
				} else if (s.equals(ResourceLoader.getText(56))) {
					// -1 means no option screen; entry 47 instead resets settings and the cache
					// and returns to view 1, and the code is consumed either way.
					int mode3 = -1;
					if (s2.equals(ResourceLoader.getText(281))) {
						mode3 = 0;
					} else if (s2.equals(ResourceLoader.getText(283))) {
						mode3 = 1;
					} else if (s2.equals(ResourceLoader.getText(285))) {
						mode3 = 2;
					} else if (s2.equals(ResourceLoader.getText(287))) {
						mode3 = 3;
					} else if (s2.equals(ResourceLoader.getText(289))) {
						mode3 = 4;
					} else if (s2.equals(ResourceLoader.getText(47))) {
						StoreSettings.reset();
						ResourceCache.clearAll();
						System.gc();
						setView(1);
					}
					if (mode3 >= 0) {
						pushScreen(new OptionScreen(mode3));
					}
					b = true;
				}
			}
		} else if (n == 57394) {
			// Steps 1 to 3 show the next page and advance step, and step 4 marks the tour done;
			// steps 5 to 7 record one tip as seen, and any other step is ignored though the code
			// is still consumed.
			switch (step) {
				case 1: {
					showAlert(ResourceLoader.getText(325), ResourceLoader.formatText(316, PageState.mailbox.uploadAddress), ResourceLoader.getText(324), ResourceLoader.getText(322));
					step = 2;
					break;
				}
				case 2: {
					showAlert(ResourceLoader.getText(325), ResourceLoader.formatText(317, "Email"), ResourceLoader.getText(324), ResourceLoader.getText(322));
					step = 3;
					break;
				}
				case 3: {
					showAlert(ResourceLoader.getText(325), ResourceLoader.getText(318), ResourceLoader.getText(324), ResourceLoader.getText(48));
					step = 4;
					break;
				}
				case 4: {
					StoreSettings.tourDone = true;
					step = 0;
					break;
				}
				case 5: {
					StoreSettings.entryTipSeen = true;
					step = 0;
					break;
				}
				case 6: {
					StoreSettings.keysTipSeen = true;
					step = 0;
					break;
				}
				case 7: {
					StoreSettings.noFriendsTipSeen = true;
					step = 0;
					break;
				}
			}
			b = true;
		} else if (n == 57393) {
			// Steps 2 to 4 show the previous page; step 1 and other steps stay as they are.
			switch (step) {
				case 2: {
					showAlert(ResourceLoader.getText(325), ResourceLoader.getText(315), null, ResourceLoader.getText(322));
					step = 1;
					break;
				}
				case 3: {
					showAlert(ResourceLoader.getText(325), ResourceLoader.formatText(316, PageState.mailbox.uploadAddress), ResourceLoader.getText(324), ResourceLoader.getText(322));
					step = 2;
					break;
				}
				case 4: {
					showAlert(ResourceLoader.getText(325), ResourceLoader.formatText(317, "Email"), ResourceLoader.getText(324), ResourceLoader.getText(322));
					step = 3;
					break;
				}
			}
			b = true;
		} else if (n == 0 && mode > 1 && busy == 0 && step == 0 && !this.checked) {
			final String latestQuery = PageState.mailbox.latestVersion;
			if (latestQuery != null && !latestQuery.equals("")) {
				// Prompt again when the value changed or at most once a day
				boolean b8 = false;
				final Date date = new Date();
				if (!latestQuery.equals(PageState.promptedVersion)) {
					PageState.promptedVersion = latestQuery;
					PageState.lastUpdate = date;
					b8 = true;
				} else if (date.getTime() > PageState.lastUpdate.getTime() + 86400000L) {
					PageState.lastUpdate = date;
					b8 = true;
				}
				// The prompt is tagged 0 and kept in pendingScreen so codes 57344 and 57345 can
				// act on it and pop it.
				if (b8) {
					(this.pendingScreen = new PromptForm(ResourceLoader.getText(327), ResourceLoader.formatText(326, latestQuery), ResourceLoader.getText(48), ResourceLoader.getText(29), false)).dialogTag = 0;
					pushScreen(this.pendingScreen);
				}
			}
			// Set even when no prompt was due, so later idle keys skip the check.
			this.checked = true;
		}
		return b;
	}

	/**
	 * Builds the submenu for a main menu label from the current mode and PageState. handleKey
	 * matches the chosen entry by the same texts, and a label matched by none of the branches
	 * gives an empty array.
	 */
	public final String[] buildSubmenu(final String s) {
		final Vector<String> vector = new Vector<String>();
		if (s.equals(ResourceLoader.getText(39))) {
			if (mode != 3 || PageState.folderId != 0 || PageState.groupId != 0 || PageState.filter != "all") {
				vector.addElement(ResourceLoader.getText(239));
			}
			if (mode != 3 || PageState.folderId != 0 || PageState.filter != "comments") {
				vector.addElement(ResourceLoader.getText(238));
			}
			// In view 4 the third entry names the selected item's folder through text 235, or uses
			// text 240 when the item's owner is the mailbox itself; it is left out when the item
			// has a link.
			if (mode == 4) {
				final ItemData itemData = (ItemData)ResourceCache.getByKey(4, PageState.selectedMessage);
				if (!itemData.hasLink) {
					String label = ResourceLoader.formatText(235, itemData.label);
					if (itemData.ownerId == PageState.mailbox.code) {
						label = ResourceLoader.getText(240);
					}
					vector.addElement(label);
				}
			} else if (mode != 3 || PageState.folderId != PageState.mailbox.folderId || PageState.filter != "all") {
				vector.addElement(ResourceLoader.getText(240));
			}
			if (mode != 3 || PageState.folderId != PageState.mailbox.folderId || PageState.filter != "comments") {
				vector.addElement(ResourceLoader.getText(236));
			}
			// Text 139 is offered in every view except 7, the view it opens.
			if (mode != 7) {
				vector.addElement(ResourceLoader.getText(139));
			}
		} else if (s.equals(ResourceLoader.getText(56))) {
			// handleKey matches these by text, so this order only affects display.
			vector.addElement(ResourceLoader.getText(287));
			vector.addElement(ResourceLoader.getText(281));
			vector.addElement(ResourceLoader.getText(285));
			vector.addElement(ResourceLoader.getText(283));
			vector.addElement(ResourceLoader.getText(289));
			vector.addElement(ResourceLoader.getText(47));
		} else if (s.equals(ResourceLoader.getText(40))) {
			// View 1 offers only the last two header panel entries.
			if (mode != 1) {
				vector.addElement(ResourceLoader.getText(150));
				vector.addElement(ResourceLoader.getText(148));
			}
			vector.addElement(ResourceLoader.getText(146));
			vector.addElement(ResourceLoader.getText(144));
		} else if (s.equals(ResourceLoader.getText(38))) {
			vector.addElement(ResourceLoader.getText(44));
			if (mode != 2) {
				vector.addElement(ResourceLoader.getText(126));
			}
		}
		final String[] array = new String[vector.size()];
		vector.copyInto(array);
		return array;
	}

	/**
	 * Notice 3 shows ActionHandler's current error and notice 5 shows text 209, both under title
	 * 104; any other code shows nothing.
	 */
	public static void showNotice(final int n) {
		String s;
		String s2;
		if (n == 3) {
			s = ResourceLoader.getText(104);
			s2 = ActionHandler.getError();
		} else {
			if (n != 5) {
				return;
			}
			s = ResourceLoader.getText(104);
			s2 = ResourceLoader.getText(209);
		}
		showAlert(s, s2);
	}

	/**
	 * Single-button alert with text 48 on its button and true as the last flag.
	 */
	public static void showAlert(final String s, final String s2) {
		pushScreen(new PromptForm(s, s2, ResourceLoader.getText(48), null, true));
	}

	/**
	 * Two-button alert; a null cancelLabel is passed on as given, as the tour's first page does.
	 */
	public static void showAlert(final String s, final String s2, final String cancelLabel, final String okLabel) {
		pushScreen(new PromptForm(s, s2, cancelLabel, okLabel));
	}

	public final void layoutScreen(final ListView listView) {
		// Each screen spans the full width starting at topMargin, with panelY as its last bound.
		listView.setOuterBounds(0, topMargin, screenWidth, panelY);
	}

	public static void relayoutScreen(final ListView listView) {
		// Does nothing unless the shared canvas instance is a RadarCanvas.
		if (instance instanceof RadarCanvas) {
			((RadarCanvas)instance).layoutScreen(listView);
		}
	}

	/**
	 * Records the new mode, clears the screen stack and pushes the one screen for that view; the
	 * previous mode is used only to pick the option menu's back view.
	 */
	public static void setView(final int mode) {
		final int n = RadarCanvas.mode;
		RadarCanvas.mode = mode;
		clearScreens();
		ListView top = null;
		if (mode == 0) {
			top = new SplashScreen();
		} else if (mode == 1) {
			top = new LoginScreen();
		} else if (mode == 7) {
			top = new ThreadListScreen();
			// Views 7 and 2 record themselves as both lastView and backView.
			PageState.lastView = 7;
			StoreSettings.backView = 7;
		} else if (mode == 2) {
			// Coming from view 3, the option menu goes back to 3; otherwise it goes back to the
			// saved backView.
			if (n == 3) {
				top = new OptionMenu(3);
			} else {
				top = new OptionMenu(StoreSettings.backView);
			}
			PageState.lastView = 2;
			StoreSettings.backView = 2;
		} else if (mode == 3) {
			// Position and selection are reset only when the remembered view differs. Callers set
			// lastView to 0 first to force a fresh start.
			if (PageState.lastView != mode) {
				PageState.currentEntryIndex = 0;
				PageState.selectedMessage = 0;
				PageState.pageOffset = 0;
				// Any folder or group other than the mailbox folder's comments clears the current
				// page; the top-level views and the mailbox comments call openPage(10) instead.
				if ((PageState.folderId != 0 || PageState.groupId != 0) && (PageState.folderId != PageState.mailbox.folderId || !PageState.filter.equals("comments"))) {
					PageState.currentPage = null;
				} else {
					PageState.openPage(10);
				}
			}
			// Setting lastView to 3 afterwards keeps a later setView(3) from resetting position
			// and selection.
			top = new HistoryPanel(StoreSettings.backView);
			PageState.lastView = 3;
		} else if (mode == 4) {
			top = new RecipeListScreen();
		}
		pushScreen(top);
	}
}
