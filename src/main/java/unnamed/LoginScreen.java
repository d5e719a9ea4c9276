/*
 * Shows a login form: logo, intro text, user and password inputs, a remember toggle and a
 * focusable footer link. It sends login or password-reset requests and handles their replies. The
 * constructor adds children in a fixed order that setOuterBounds reads back by index, so both must
 * change together. handleKey runs loginState: key 57344 sends a request behind a ToggleRowPanel
 * message, and keyCode 0 polls the reply in states 1 and 2. In state 0 a stored ticket with
 * remember enabled starts an automatic login. A successful login fills PageState, switches the
 * view through RadarCanvas and may show one first-use alert chosen from StoreSettings flags.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class LoginScreen extends ListView {
    // 0: idle, 1: waiting for the login reply, 2: waiting for the reset reply
    public int loginState;
    private TextInputField userField;
    private TextInputField passwordField;
    private EditRow userRow;
    private EditRow passwordRow;
    private ToggleMark rememberBox;
    private ImageItem logoPanel;
    private ListView activeForm;
    private StyledFont smallFont;

    public LoginScreen() {
        scrollable = true;
        title = ResourceLoader.getText(46);
        options = new String[]{ResourceLoader.getText(182), "-", ResourceLoader.getText(40), "-", ResourceLoader.getText(36)};
        smallFont = ResourceLoader.getStyle(-4, 0xffededff);
        StyledFont inputStyle = ResourceLoader.getStyle(-4, 0xff000000);
        StyledFont labelStyle = ResourceLoader.getStyle(-2, 0xffededff);
        Image logoImage;
        // ResourceLoader.image is used once and cleared below, so later LoginScreens load the
        // bundled resource instead.
        if ((logoImage = ResourceLoader.image) == null) {
            try {
                logoImage = Image.createImage("/38");
            } catch (Exception ex) {}
        }
        ResourceLoader.image = null;
        logoPanel = new ImageItem();
        logoPanel.setImage(logoImage);
        addChild(logoPanel);
        // Child order is 0 logo, 1 intro, 2 user label, 3 user container, 4 password label, 5
        // password container, 6 rememberBox, 7 and 8 texts, 9 footer; setOuterBounds depends on
        // these indexes.
        addChild(new WrappedText(ResourceLoader.getStyle(-4, 0xff9fb1c4), ResourceLoader.getText(186), 4));
        addChild(new WrappedText(labelStyle, new StringBuffer().append(ResourceLoader.getText(190)).append(":").toString(), 4));
        userField = new TextInputField(inputStyle, PageState.userName, 12, 0);
        userRow = new EditRow(0, ResourceLoader.getText(190), userField);
        ContainerWidget userContainer;
        (userContainer = new ContainerWidget()).addChild(userField);
        userContainer.addChild(userRow);
        addChild(userContainer);
        addChild(new WrappedText(labelStyle, new StringBuffer().append(ResourceLoader.getText(188)).append(":").toString(), 4));
        // The stored password is prefilled only when remember was chosen; otherwise the field
        // starts empty.
        passwordField = new TextInputField(inputStyle, PageState.rememberPassword ? PageState.password : "", 30, 65536);
        passwordField.setInputState(1);
        passwordRow = new EditRow(0, ResourceLoader.getText(188), passwordField);
        ContainerWidget passwordContainer;
        (passwordContainer = new ContainerWidget()).addChild(passwordField);
        passwordContainer.addChild(passwordRow);
        addChild(passwordContainer);
        rememberBox = new ToggleMark();
        if (PageState.rememberPassword) rememberBox.checked = true;
        addChild(rememberBox);
        addChild(new WrappedText(labelStyle, ResourceLoader.getText(191), 4));
        addChild(new WrappedText(labelStyle, ResourceLoader.getText(187), 4));
        // From here smallFont is the size -3 style, whose height sizes the remember box and its
        // label in setOuterBounds.
        smallFont = ResourceLoader.getStyle(-3, 0xff9fb1c4);
        StyledFont linkStyle = ResourceLoader.getStyle(-3, 0xff1c1a14);
        WrappedText footerLabel;
        (footerLabel = new WrappedText(smallFont, ResourceLoader.getText(192), 4)).actionCode = 1;
        footerLabel.focusable = true;
        footerLabel.selectedFont = linkStyle;
        addChild(footerLabel);
    }

    public final void setOuterBounds(int px, int py, int pw, int ph) {
        super.setOuterBounds(px, py, pw, ph);
        int pad = 0, y = innerY, w = innerWidth, h = innerHeight;
        // A quarter of the logo height is the gap above and below the logo and after the password
        // and remember rows: a logo 80 high gives 20, placing it at innerY + 20 and the next text
        // at innerY + 120.
        int off = (logoPanel.image.getHeight() >> 2);
        int lx = innerX + ((innerWidth - logoPanel.image.getWidth()) >> 1);
        int ly = y + off;
        // The logo is centred horizontally, and its width allowance runs from its left edge to the
        // right inner edge.
        logoPanel.setOuterBounds(lx, ly, innerX + w - lx, h);
        int sx = innerX;
        int cy = ly + (logoPanel.height + off);
        Widget firstLabel;
        (firstLabel = (WrappedText) children.elementAt(1)).setOuterBounds(sx, cy, w, Integer.MAX_VALUE);
        cy += firstLabel.height + pad + 1;
        Widget secondLabel;
        (secondLabel = (WrappedText) children.elementAt(2)).setOuterBounds(sx, cy, w, Integer.MAX_VALUE);
        cy += secondLabel.height;
        ContainerWidget userBox = (ContainerWidget) children.elementAt(3);
        Widget userBoxWidget = userBox;
        // EditRow.layoutRow places the container, field and row together from the same origin and
        // width.
        EditRow.layoutRow(userBox, userField, userRow, sx, cy, w, Integer.MAX_VALUE, 4);
        cy += userBoxWidget.height + pad + 1;
        Widget fourthLabel;
        (fourthLabel = (WrappedText) children.elementAt(4)).setOuterBounds(sx, cy, w, Integer.MAX_VALUE);
        cy += fourthLabel.height;
        ContainerWidget passwordBox = (ContainerWidget) children.elementAt(5);
        Widget passwordBoxWidget = passwordBox;
        EditRow.layoutRow(passwordBox, passwordField, passwordRow, sx, cy, w, Integer.MAX_VALUE, 4);
        cy += passwordBoxWidget.height + off;
        rememberBox.setOuterBounds(sx, cy, smallFont.getHeight(), smallFont.getHeight());
        WrappedText rememberLabel;
        (rememberLabel = (WrappedText) children.elementAt(7)).setOuterBounds(sx + ((Widget) rememberBox).width + 4, cy, w, smallFont.getHeight());
        cy += rememberBox.height + off;
        Widget sixthLabel;
        (sixthLabel = (WrappedText) children.elementAt(8)).setOuterBounds(sx, cy, w, Integer.MAX_VALUE);
        cy += sixthLabel.height;
        WrappedText lastLabel;
        (lastLabel = (WrappedText) children.elementAt(9)).setOuterBounds(sx, cy, w, Integer.MAX_VALUE);
        super.onChanged();
    }

    public final boolean handleKey(int now, int elapsed, int keyCode, int keyArg) {
        boolean handled;
        if (!(handled = super.handleKey(now, elapsed, keyCode, keyArg))) {
            if (keyCode != 0) {
                if (keyCode == 57344) {
                    EncodedObject request;
                    int msgId;
                    // A non-null activeForm means the reset form is open, so its subtitle text is
                    // sent as a reset request instead of logging in.
                    if (activeForm != null) {
                        request = RequestFactory.resetPassword(((TitledSubtitlePanel) activeForm).getSubtitle());
                        loginState = 2;
                        msgId = 184;
                    } else {
                        String user = userField.getText();
                        String pass = passwordField.getText();
                        // Switching to a different user sets lastView to 7, so the view used after
                        // login does not come from the previous user.
                        if (!user.equals(PageState.userName)) PageState.lastView = 7;
                        PageState.userName = user;
                        PageState.password = pass;
                        // Credentials and the remember choice are stored before sending, so they
                        // persist even when the login then fails.
                        PageState.rememberPassword = rememberBox.checked;
                        request = RequestFactory.loginVerify(user, pass, 0, 10, PageState.appVersion, PageState.userAgent, PageState.radarVerify);
                        loginState = 1;
                        msgId = 189;
                    }
                    int alertCode = msgId;
                    // The message screen is pushed before the request; the reply handlers below
                    // pop it.
                    GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(alertCode)));
                    ActionHandler.send(request);
                    handled = true;
                } else if (keyCode != 57345 && keyCode != 0) {
                    if (keyCode == 57346) {
                        String[] choices;
                        String choice;
                        // keyArg indexes the options list; only the entry matching text 182 is
                        // handled here, and it opens the reset form.
                        if ((choice = (choices = getOptions(-1))[keyArg]).equals(ResourceLoader.getText(182))) {
                            activeForm = new TitledSubtitlePanel(ResourceLoader.getText(185), "", 50, 1, ResourceLoader.getText(48), ResourceLoader.getText(29));
                            GameScreenCanvas.pushScreen(activeForm);
                            handled = true;
                        }
                    } else if (keyCode == 57365 && keyArg == 1) {
                        GameScreenCanvas.pushScreen(new TermsScreen());
                        handled = true;
                    }
                } else if (activeForm != null) {
                    GameScreenCanvas.popScreen();
                    activeForm = null;
                    handled = true;
                }
            } else if (loginState == 0) {
                // Auto-login runs on each idle poll while a ticket exists and remember is set;
                // loginState 1 then stops it from repeating.
                if (PageState.ticket != null && PageState.rememberPassword) {
                    if (PageState.userName != null) userField.setText(PageState.userName);
                    EncodedObject request = RequestFactory.loginTicket(PageState.ticket, 0, 10, PageState.appVersion, PageState.userAgent, PageState.radarVerify);
                    GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(181)));
                    ActionHandler.send(request);
                    loginState = 1;
                }
            } else if (loginState == 1) {
                int state = ActionHandler.getStatus();
                boolean consumed;
                if (state == 2) {
                    Vector list = (Vector) ActionHandler.getResult();
                    // The reply list holds the session data at index 0 and the mailbox record at
                    // index 1.
                    PageState.session = new EncodedObject((SerialReader) list.elementAt(0));
                    PageState.mailbox = (ExtendedItemRecord) list.elementAt(1);
                    PageState.userName = PageState.mailbox.label;
                    int screenMode;
                    // The saved view is used unless it is 0, or it is 3 and the saved folder is
                    // missing from ResourceCache; both cases fall back to 7. Example: lastView 3
                    // with folderId 12 not cached gives 7.
                    if ((screenMode = PageState.lastView) == 0 || (screenMode == 3 && PageState.folderId != 0 && ResourceCache.getByKey(2, PageState.folderId) == null)) screenMode = 7;
                    PageState.lastView = 0;
                    RadarCanvas.setView(screenMode);
                    boolean needAlert = false;
                    String alertTitle = ResourceLoader.getText(325);
                    String alertBody = null;
                    String alertButton = null;
                    int alertCode = 0;
                    // At most one alert is shown per login. This group is skipped once tourDone
                    // and noFriendsTipSeen are both set. A mailbox child with a different code and a
                    // false flag 8 sets both flags and shows nothing.
                    if (!StoreSettings.tourDone || !StoreSettings.noFriendsTipSeen) {
                        ItemRecord item = (ItemRecord) ResourceCache.getByKey(2, PageState.mailbox.folderId);
                        Enumeration children = PageState.mailbox.children.elements();
                        boolean found = false;
                        while (children.hasMoreElements()) {
                            SerialReader child;
                            // A match is a child whose int field 0 differs from the mailbox code
                            // and whose boolean field 8 is false.
                            if ((child = (SerialReader) children.nextElement()).getInt((byte) 0) != PageState.mailbox.code && !child.getBoolean((byte) 8)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            StoreSettings.noFriendsTipSeen = true;
                            StoreSettings.tourDone = true;
                        } else {
                            int codeValue;
                            // With a cached folder that has entries the tour is marked done and
                            // alert 7 shows unless noFriendsTipSeen; with no entries alert 1 shows
                            // only if the tour is not yet done.
                            if (item != null && item.entryCount != 0) {
                                StoreSettings.tourDone = true;
                                if (!StoreSettings.noFriendsTipSeen) {
                                    alertTitle = ResourceLoader.getText(178);
                                    alertBody = ResourceLoader.getText(177);
                                    alertButton = ResourceLoader.getText(48);
                                    codeValue = 7;
                                    alertCode = codeValue;
                                    needAlert = true;
                                }
                            } else if (!StoreSettings.tourDone) {
                                alertBody = ResourceLoader.getText(315);
                                alertButton = ResourceLoader.getText(322);
                                codeValue = 1;
                                alertCode = codeValue;
                                needAlert = true;
                            }
                        }
                    }
                    // entryTipSeen and then keysTipSeen are checked only when no earlier alert was
                    // chosen.
                    if (!needAlert) {
                        int altCode;
                        if (!StoreSettings.entryTipSeen) {
                            alertBody = ResourceLoader.getText(319);
                            alertButton = ResourceLoader.getText(48);
                            altCode = 5;
                            alertCode = altCode;
                            needAlert = true;
                        } else if (!StoreSettings.keysTipSeen) {
                            alertBody = new StringBuffer().append(ResourceLoader.formatText(320, "0")).append(" ").append(ResourceLoader.formatText(321, "1")).toString();
                            alertButton = ResourceLoader.getText(48);
                            altCode = 6;
                            alertCode = altCode;
                            needAlert = true;
                        }
                    }
                    if (needAlert) {
                        // The message screen is removed only if it is still on top, so the alert
                        // replaces it; RadarCanvas.step records which alert was shown.
                        if (GameScreenCanvas.peekScreen() instanceof ToggleRowPanel) GameScreenCanvas.popScreen();
                        RadarCanvas.showAlert(alertTitle, alertBody, null, alertButton);
                        RadarCanvas.step = alertCode;
                    }
                    consumed = true;
                } else {
                    // Statuses below 2 are still pending. Any failure resets to idle, pops the
                    // message screen, drops the ticket so auto-login is not retried, and shows a
                    // status-based notice.
                    if (state <= 2) return handled;
                    loginState = 0;
                    GameScreenCanvas.popScreen();
                    if (PageState.ticket != null) PageState.ticket = null;
                    RadarCanvas.showNotice(state);
                    consumed = true;
                }
                handled = consumed;
            } else if (loginState == 2) {
                int state = ActionHandler.getStatus();
                if (state == 2) {
                    // Success pops both the message screen and the reset form; a failure pops only
                    // the message screen, leaving the reset form open to retry.
                    GameScreenCanvas.popScreen();
                    GameScreenCanvas.popScreen();
                    activeForm = null;
                    RadarCanvas.showAlert(ResourceLoader.getText(103), ResourceLoader.getText(183));
                    loginState = 0;
                } else if (state > 2) {
                    GameScreenCanvas.popScreen();
                    loginState = 0;
                    RadarCanvas.showNotice(state);
                }
            }
        }
        return handled;
    }
}
