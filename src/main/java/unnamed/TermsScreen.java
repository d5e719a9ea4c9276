/*
 * Registration form with six input fields, a terms check box and a terms link. It fetches the
 * time-zone list when PageState has none, keeping requestState and activeDialog to track the
 * pending request and any result prompt. handleKey polls ActionHandler on key 0 and stores zone
 * names or session data when a request completes. Key 57344 validates and submits the form or
 * closes a prompt, and the time-zone chooser reports its pick back through key 57347.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class TermsScreen extends ListView {
	/**
	 * 0 when idle, 1 while loading time zones, 2 while registering; key-0 polling only acts when
	 * it is above 0.
	 */
	public int requestState;

	private ToggleMark termsBox;
	private TextInputField[] inputFields;
	private StyledFont linkStyle;
	private int selectedZone;
	private boolean needsZoneLoad;
	/**
	 * When set, a result prompt is showing and key 57344 closes screens instead of submitting.
	 */
	private ListView activeDialog;

	public TermsScreen() {
		scrollable = true;
		title = ResourceLoader.getText(51);
		label = ResourceLoader.getText(29);

		StyledFont linkStyle = this.linkStyle = ResourceLoader.getStyle(-4, -1184257);
		StyledFont bodyStyle = ResourceLoader.getStyle(-2, -1184257);
		StyledFont innerBodyStyle = ResourceLoader.getStyle(-4, -6845311);
		StyledFont valueStyle = ResourceLoader.getStyle(-4, -16777216);

		addChild(new WrappedText(bodyStyle, ResourceLoader.getText(234), 1));

		// Field order matters, because handleKey reads the same indexes for the names, password,
		// confirmation, email and time zone.
		TextInputField[] fields = inputFields = new TextInputField[6];
		String value = null;
		int[] maxLengths = { 12, 30, 30, 30, 50, 256 };
		for (int i = 0; i < 6; i++) {
			WrappedText label = new WrappedText(bodyStyle, ResourceLoader.getText(222 + i) + ":", 4);
			addChild(label);

			int inputFlags = 0;
			// Fields 0 and 1 keep flag 0. Only field 5 can get a value, so the first five fields
			// always start empty.
			switch (i) {
			case 2:
			case 3:
				inputFlags = 65536;
				break;
			case 4:
				inputFlags = 1;
				break;
			case 5:
				// Without a cached zone list the field starts empty, and onChanged fetches the
				// list.
				if (PageState.timeZoneIds == null) {
					needsZoneLoad = true;
					value = null;
				} else {
					// The device's default zone is preselected, with index 0 as the fallback when
					// it is not in the list.
					selectedZone = PageState.timeZoneIds.indexOf(TimeZone.getDefault().getID());
					if (selectedZone < 0) {
						selectedZone = 0;
					}
					value = (String) PageState.cache.get(PageState.timeZoneIds.elementAt(selectedZone));
				}
				break;
			}

			fields[i] = new TextInputField(valueStyle, value, maxLengths[i], inputFlags);
			Widget row;
			if (i == 5) {
				// the time zone field is picked from a list, not typed
				fields[i].locked = true;
				row = fields[i];
			} else {
				EditRow editRow = new EditRow(0, ResourceLoader.getText(222 + i), fields[i]);
				// layoutRow's return value is the child added here; setOuterBounds later casts it
				// to ContainerWidget and its child 1 to EditRow.
				row = EditRow.layoutRow(fields[i], editRow, innerX, y, innerWidth, Integer.MAX_VALUE, 4);
			}
			addChild(row);
			if (i < 3) {
				addChild(new WrappedText(innerBodyStyle, ResourceLoader.getText(219 + i), 4));
			}
		}

		termsBox = new ToggleMark();
		addChild(termsBox);
		addChild(new WrappedText(linkStyle,
				ResourceLoader.formatText(232, "http://portal.example/terms.wml"), true, 4));
	}

	public final void setOuterBounds(int x, int y, int width, int height) {
		super.setOuterBounds(x, y, width, height);

		int layoutY = innerY;
		WrappedText label = (WrappedText) children.elementAt(0);
		label.setOuterBounds(innerX, layoutY, innerWidth, Integer.MAX_VALUE);
		layoutY = label.getBottom() + 4;

		// label, row and following text for the first four fields
		int i, j;
		// From child 1 the children come in groups of three, so j steps by 3. Only three helper
		// texts exist, so on the fourth pass the third element is the fifth field's label, and j
		// ends at 13, the fifth field's row.
		for (i = 0, j = 1; i <= 3; i++, j += 3) {
			label = (WrappedText) children.elementAt(j);
			label.setOuterBounds(innerX, layoutY, innerWidth, Integer.MAX_VALUE);
			layoutY = label.getBottom();

			ContainerWidget row = (ContainerWidget) children.elementAt(j + 1);
			EditRow.layoutRow(row, inputFields[i], (EditRow) row.getChild(1), innerX, layoutY, innerWidth,
					Integer.MAX_VALUE, 4);
			layoutY = row.getBottom() + 4;

			label = (WrappedText) children.elementAt(j + 2);
			label.setOuterBounds(innerX, layoutY, innerWidth, Integer.MAX_VALUE);
			layoutY = label.getBottom() + 4;
		}

		ContainerWidget row = (ContainerWidget) children.elementAt(j);
		EditRow.layoutRow(row, inputFields[4], (EditRow) row.getChild(1), innerX, layoutY,
				innerWidth, Integer.MAX_VALUE, 4);
		layoutY = row.getBottom() + 4;

		label = (WrappedText) children.elementAt(j + 1);
		label.setOuterBounds(innerX, layoutY, innerWidth, Integer.MAX_VALUE);
		layoutY = label.getBottom();

		TextInputField menu = (TextInputField) children.elementAt(j + 2);
		menu.setOuterBounds(innerX, layoutY, innerWidth, Integer.MAX_VALUE);
		layoutY = menu.getBottom() + 4;

		// The check box is a square as tall as one line of link text, and the link fills the width
		// to its right after a 4-pixel gap.
		termsBox.setOuterBounds(innerX, layoutY, linkStyle.getHeight(), linkStyle.getHeight());
		label = (WrappedText) children.elementAt(j + 4);
		label.setOuterBounds(termsBox.getRight() + 4, layoutY, innerX + innerWidth
				- (termsBox.getRight() + 4), Integer.MAX_VALUE);

		// Calling the parent's version directly means layout never triggers the zone request in
		// this class's onChanged.
		super.onChanged();
	}

	private static final int LOADING_TIME_ZONES = 1;
	private static final int LOADING_REGISTER = 2;

	public final void onChanged() {
		if (needsZoneLoad) {
			// Clearing the flag first means the request is sent only once.
			needsZoneLoad = false;
			EncodedObject command = RequestFactory.getTimeZones(PageState.session);
			// The loading panel pushed here is popped by handleKey once the status reaches 2 or
			// more.
			GameScreenCanvas.pushScreen(
					new ToggleRowPanel(ResourceLoader.getText(270), false));
			ActionHandler.send(command);
			requestState = LOADING_TIME_ZONES;
		}

		super.onChanged();
	}

	public final boolean handleKey(int now, int elapsed, int keyCode, int data) {
		// Keys the parent handles are skipped here, and the method returns true in every case.
		if (!super.handleKey(now, elapsed, keyCode, data)) {
			switch (keyCode) {
			case 0:
				if (requestState > 0) {
					int status = ActionHandler.getStatus();
					// Status 2 means a result is ready, and anything above 2 is a failure; lower
					// values leave the request pending for the next poll.
					if (status == 2) {
						GameScreenCanvas.popScreen();
						if (requestState == LOADING_TIME_ZONES) {
							Vector codes = new Vector();
							Hashtable cache = new Hashtable();
							Vector inputRow = (Vector) ActionHandler.getResult();
							Enumeration en = inputRow.elements();
							// the result alternates zone ids and their display names
							while (en.hasMoreElements()) {
								SerialReader reader = (SerialReader) en.nextElement();
								String id = reader.getString((byte) 0);
								codes.addElement(id);
								reader = (SerialReader) en.nextElement();
								cache.put(id, reader.getString((byte) 0));
							}

							// These replace the shared lists, which later-built forms read in
							// their constructors.
							PageState.timeZoneIds = codes;
							PageState.cache = cache;
							selectedZone = PageState.timeZoneIds.indexOf(TimeZone.getDefault().getID());
							if (selectedZone < 0) {
								selectedZone = 0;
							}
							inputFields[5].setText((String) PageState.cache.get(
									PageState.timeZoneIds.elementAt(selectedZone)));
						} else if (requestState == LOADING_REGISTER) {
							// The session comes from the result. The first field's text is stored
							// as the user name and the third as the password, both trimmed.
							PageState.session = new EncodedObject((SerialReader) ActionHandler
									.getResult());
							PageState.ticket = PageState.session.getString((byte) 0);
							PageState.lastView = 7;
							PageState.userName = inputFields[0].getText().trim();
							PageState.password = inputFields[2].getText().trim();
							PageState.rememberPassword = true;
							activeDialog = new PromptForm(ResourceLoader.getText(108),
									ResourceLoader.getText(230), ResourceLoader.getText(48), null,
									false);
							// The tag tells this success prompt apart from the zone-failure
							// prompt, which uses 0.
							activeDialog.dialogTag = 1;
							requestState = 0;
							GameScreenCanvas.pushScreen(activeDialog);
						}
						requestState = 0;
					} else if (status > 2) {
						GameScreenCanvas.popScreen();
						// A zone-load failure gets a prompt, while a registration failure shows a
						// notice for the status code.
						if (requestState == LOADING_TIME_ZONES) {
							activeDialog = new PromptForm(ResourceLoader.getText(104),
									ResourceLoader.getText(269), ResourceLoader.getText(48), null,
									false);
							activeDialog.dialogTag = 0;
							requestState = 0;
							GameScreenCanvas.pushScreen(activeDialog);
						} else {
							requestState = 0;
							RadarCanvas.showNotice(status);
						}
					}
				}
				break;

			case 57344:
				if (activeDialog == null) {
					String firstName = inputFields[0].getText().trim();
					String lastName = inputFields[1].getText().trim();
					String password = inputFields[2].getText().trim();
					String confirmedPassword = inputFields[3].getText().trim();
					String email = inputFields[4].getText().trim();
					// This runs before validation and needs the zone list to be loaded.
					String zoneCode = (String) PageState.timeZoneIds.elementAt(selectedZone);
					if (firstName.equals("")) {
						String message = ResourceLoader.getText(217);
						String icon = ResourceLoader.getText(104);
						RadarCanvas.showAlert(icon, message);
					} else if (lastName.equals("")) {
						String message = ResourceLoader.getText(218);
						String icon = ResourceLoader.getText(104);
						RadarCanvas.showAlert(icon, message);
					} else if (!password.equals(confirmedPassword)) {
						String message = ResourceLoader.getText(228);
						String icon = ResourceLoader.getText(104);
						RadarCanvas.showAlert(icon, message);
					} else if (password.equals("")) {
						String message = ResourceLoader.getText(216);
						String icon = ResourceLoader.getText(104);
						RadarCanvas.showAlert(icon, message);
					} else if (email.equals("")) {
						String message = ResourceLoader.getText(215);
						String icon = ResourceLoader.getText(104);
						RadarCanvas.showAlert(icon, message);
					} else if (!termsBox.checked) {
						String message = ResourceLoader.getText(233);
						String icon = ResourceLoader.getText(104);
						RadarCanvas.showAlert(icon, message);
					} else {
						// Only when every check passes is the request sent, with an empty string
						// as the fifth argument.
						EncodedObject command = RequestFactory.register(firstName, lastName, password,
								email, "", zoneCode);
						GameScreenCanvas.pushScreen(
								new ToggleRowPanel(ResourceLoader.getText(229)));
						ActionHandler.send(command);
						requestState = LOADING_REGISTER;
					}
				} else {
					// Two screens are popped: the prompt and the screen beneath it.
					GameScreenCanvas.popScreen();
					GameScreenCanvas.popScreen();
					activeDialog = null;
				}
				break;

			case 57345:
				GameScreenCanvas.popScreen();
				activeDialog = null;
				break;

			case 57347:
				// The high bits carry an index and the low 8 bits the chosen zone; data 0xFFFFFF05
				// gives index -1 and zone 5, and only a negative index updates the selection.
				int index = data >> 8;
				int zoneIndex = data & 0xff;
				if (index < 0) {
					selectedZone = zoneIndex;
					inputFields[5].setText((String) PageState.cache.get(
							PageState.timeZoneIds.elementAt(selectedZone)));
				}
				break;

			default:
				Widget widget;
				// A non-custom key with data 8 on the zone field opens the chooser.
				if (!GameScreenCanvas.isCustomKey(keyCode) && data == 8
						&& (widget = getSelected()) == inputFields[5]) {
					String[] items = new String[PageState.timeZoneIds.size()];
					Vector codes = PageState.timeZoneIds;
					Hashtable names = PageState.cache;
					// Items are filled in timeZoneIds order, so a chosen position maps straight
					// back to a zone index.
					for (int i = items.length - 1; i >= 0; i--) {
						items[i] = (String) names.get(codes.elementAt(i));
					}
					ListView chooser;
					// The chooser opens at the field's bottom edge, minus the current scroll
					// offset.
					GameScreenCanvas.pushScreen(chooser = new ChoiceScreen(items,
							widget.x, widget.getBottom() - scrollY));
					chooser.select(selectedZone, -1);
				}
				break;
			}
		}

		return true;
	}
}
