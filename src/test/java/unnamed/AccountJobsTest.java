/*
 * JUnit tests of the account jobs, run through the statically imported helpers that start the app,
 * press keys, read the top screen and wait on conditions. A test server's model records each
 * request name, its users and the mails it sends, and the tests check it along with the screen
 * text. Most tests begin at the login form; ticket tests exit and start the app again to see what
 * was saved. Private helpers at the end open and fill the account form, wait past the post-login
 * tips and read the keys help page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.AfterClass;
import org.junit.Test;

/** Jobs J01-J06: start, log in, remember the password, forgotten password, new account, tour. */
public class AccountJobsTest {
    @AfterClass
    public static void end() throws Exception {
        // Runs once after all tests: the app is exited before the server is stopped.
        exit();
        stopServer();
    }

    @Test
    public void startShowsTheSplashWhileLoadingThenTheLoginForm() throws Exception {
        stopServer();
        start(true);
        // The two waits are in order, so the splash must be seen before the login form replaces
        // it.
        await(() -> top() instanceof SplashScreen, "the splash");
        await(() -> top() instanceof LoginScreen, "the login form");
        assertTrue(screen().contains("Welcome to Radar. Please log in."));
        assertEquals("Log in", top().title);
    }

    @Test
    public void logInWithNameAndPasswordAfterTheServerRefusedAWrongOne() throws Exception {
        startAtLogin();
        // Fields 0 and 1 are the name and the password; this password differs from the one
        // accepted later in the test.
        field(top(), 0).setText("alice");
        field(top(), 1).setText("alice12");
        key(OK);
        await(() -> top() instanceof PromptForm, "the server's error");
        // screen() gives each line of the alert followed by a newline, so the whole text is
        // compared, title first.
        assertEquals("Error\nWrong password.\n", screen());
        key(OK);
        login("alice", "alice123");
        skipTips();
        assertTrue(top() instanceof ThreadListScreen);
    }

    @Test
    public void aRememberedPasswordLogsInByTicketAtTheNextStartAsDoesTheTJAuthProperty() throws Exception {
        startAtLogin();
        // Focusing the check mark and pressing FIRE ticks the box that remembers the password.
        focus(ToggleMark.class);
        key(FIRE);
        login("carol", "carol123");
        skipTips();
        exit();
        // The request count before the restart is the index of the first request the new start
        // sends, so get(requests) reads that request.
        int requests = server.model.requests.size();
        start(false);
        loggedIn();
        assertEquals("loginTicket", server.model.requests.get(requests));
        assertTrue(uploadAddress().contains("carol@upload"));
        exit();
        // With the TJ-Auth property the app logs in by that ticket as a different user, with no
        // form.
        start(true, "TJ-Auth: T-bob-0002");
        loggedIn();
        assertTrue(uploadAddress().contains("bob@upload"));
    }

    @Test
    public void anUnrememberedOrExpiredTicketLeavesTheLoginToTheUser() throws Exception {
        startAtLogin();
        login("carol", "carol123");
        exit();
        start(false);
        await(() -> top() instanceof LoginScreen, "the login form");
        // Joining the name and the password fields gives just the name, so the name was kept and
        // the password left empty.
        assertEquals("carol", field(top(), 0).getText() + field(top(), 1).getText());
        focus(ToggleMark.class);
        key(FIRE);
        login("carol", "carol123");
        // Changing the stored ticket after a remembered login makes the saved one stale, so the
        // next start gets the expiry error.
        server.model.user("carol").ticket = "T-new";
        exit();
        start(false);
        await(() -> top() instanceof PromptForm, "the server's error");
        assertTrue(screen().contains("Your login has expired."));
        key(OK);
        await(() -> top() instanceof LoginScreen, "the login form");
        // After the expiry the form holds the remembered password, so OK alone logs in again.
        assertEquals("carol123", field(top(), 1).getText());
        key(OK);
        loggedIn();
        assertTrue(top() instanceof ThreadListScreen);
    }

    @Test
    public void forgotPasswordMailsANewPasswordThatLogsIn() throws Exception {
        startAtLogin();
        menu("Forgot password");
        await(() -> top() instanceof TitledSubtitlePanel, "the address form");
        field(top(), 0).setText("nobody@example.com");
        refused("There is no account");
        field(top(), 0).setText("bob@example.com");
        key(OK);
        await(() -> screen().contains("A new password has been sent to your email address."), "the confirmation");
        key(OK);
        // The new password is taken as the last space-separated word of the first mailed line.
        String mail = server.model.mailLog.get(0);
        assertTrue(mail.startsWith("MAIL to bob@example.com"));
        login("bob", mail.substring(mail.lastIndexOf(' ') + 1));
        skipTips();
        assertTrue(top() instanceof ThreadListScreen);
    }

    @Test
    public void createAnAccountWithATimeZoneThenLoggedIn() throws Exception {
        startAtLogin();
        TermsScreen form = openTerms();
        fill(form, "newbie", "New Bie", "pw1234", "pw1234", "new@example.com");
        // The time zone field is focused by its text, and FIRE opens its pick list.
        focus("(GMT");
        key(FIRE);
        await(() -> top() instanceof ChoiceScreen, "the time zones");
        key(DOWN);
        // The row picked after one DOWN is read before OK; the server keeps underscores where the
        // row shows spaces, hence the replace below.
        String zone = texts(top().getSelected()).trim();
        key(OK);
        await(() -> top() == form, "the form");
        focus(ToggleMark.class);
        key(FIRE);
        key(OK);
        await(() -> screen().contains("Your account has been created."), "the confirmation");
        key(OK);
        await(() -> screen().contains("This short tour"), "the login and the tour");
        stubs.Model.User u = server.model.user("newbie");
        assertEquals("New Bie pw1234 new@example.com", u.name + " " + u.password + " " + u.email);
        assertTrue(zone.endsWith(u.timeZone.replace('_', ' ')));
    }

    @Test
    public void theAccountFormChecksItsFieldsAndTheTermsBox() throws Exception {
        startAtLogin();
        TermsScreen form = openTerms();
        // Each case is five field values and the expected alert; the third case has valid fields,
        // but the terms box is never ticked.
        String[][] cases = {{"", "N", "pw", "pw", "n@x", "Please enter a user name."},
            {"newbie", "N", "pw", "pv", "n@x", "The passwords do not match."},
            {"newbie", "N", "pw", "pw", "n@x", "Please accept the terms of use."}};
        for (String[] c : cases) {
            fill(form, c);
            key(OK);
            await(() -> top() instanceof PromptForm, "the check's alert");
            assertEquals("Error\n" + c[5] + "\n", screen());
            key(OK);
            await(() -> top() == form, "the form");
        }
        // None of the refused submissions created the account.
        assertNull(server.model.user("newbie"));
    }

    @Test
    public void theTourAfterAFirstLoginWithoutFriendsIsRememberedAtExit() throws Exception {
        startAtLogin();
        int eve = server.model.user("eve").id;
        // The user's entries are removed before the first login, and the tour follows it.
        server.model.entries.removeIf(e -> e.owner == eve);
        login("eve", "eve123");
        // Steps and keys are paired; MENU at the third step goes back, so two steps are seen
        // twice.
        String[] steps = {"This short tour", "upload address is eve@", "Send photos by Email", "upload address is eve@",
            "Send photos by Email", "Your friends see your photos"};
        int[] keys = {OK, OK, MENU, OK, OK, OK};
        for (int i = 0; i < steps.length; ++i) {
            String step = steps[i];
            await(() -> screen().contains(step), step);
            // The screen is kept so the next wait sees a new step even when its text is close to
            // the last one.
            ListView shown = top();
            key(keys[i]);
            await(() -> top() != shown, "the next step");
        }
        assertTrue(top() instanceof ThreadListScreen);
        exit();
        start(false);
        login("eve", "eve123");
        // At the second login the tour is not shown again; a tip comes instead.
        await(() -> top() instanceof PromptForm, "a tip");
        assertTrue(screen().contains("Tip: select an entry"));
    }

    @Test
    public void aUserWithEntriesButNoFriendsIsAskedToInviteThem() throws Exception {
        startAtLogin();
        login("frank", "frank123");
        await(() -> screen().contains("You have no friends on Radar yet."), "the invitation tip");
        focus("Invite a friend");
        key(FIRE);
        await(() -> top() instanceof MessageScreen, "the invitation form");
    }

    private static TermsScreen openTerms() {
        focus("Create a free account");
        key(FIRE);
        // The lambda yields null until field 5 holds text, which the wait's message ties to the
        // time zones being loaded.
        return await(() -> top() instanceof TermsScreen && field(top(), 5).getText().length() > 0 ? (TermsScreen) top() : null,
            "the account form with the time zones");
    }

    private static void fill(TermsScreen form, String... values) {
        // Only five values are set, so a case's sixth element, the expected alert, is left out.
        for (int i = 0; i < 5; ++i) {
            field(form, i).setText(values[i]);
        }
    }

    /** Waits for the view after a login, past its tips. */
    private static void loggedIn() {
        await(() -> top() instanceof ThreadListScreen || top() instanceof PromptForm, "the view after login");
        // as in login(): the tip comes in the same frame as the view
        sleep(300);
        skipTips();
    }

    /** The keys help page, which shows the logged-in user's upload address. */
    private static String uploadAddress() {
        // Key 1 opens the keys page; its text is taken before OK closes it.
        key('1');
        String page = await(() -> top() instanceof HeaderPanel ? screen() : null, "the keys page");
        key(OK);
        return page;
    }
}
