/*
 * Tests help, typing, the update prompt, links, log out, pause and rotation through the statically
 * imported helpers and a test server whose model records requests and can hold one. Device
 * requests to open a URL are checked in the messages list, in the form opened() builds. Private
 * helpers log in by the ticket property, wait for the update prompt, read the canvas's loop thread
 * by reflection and take the status bar's pixels from a screenshot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs J21-J27: help, typing, update prompt, links, log out, exit and pause, rotation. */
public class AppJobsTest {
    @AfterClass
    public static void end() throws Exception {
        exit();
        // Runs once after all tests: the app is exited before the server is stopped.
        stopServer();
    }

    @Test
    public void helpPagesFromTheMenuAndKeyOne() throws Exception {
        startAtLogin();
        login("alice", "alice123");
        skipTips();
        // Each page is opened through the Help submenu and must start with its title line and show
        // the user's upload address; OK goes back to the gallery.
        for (String page : new String[] {"Keys", "Friends and sharing", "How to post", "About Radar"}) {
            menu("Help", page);
            assertTrue(screen().startsWith(page + "\n"));
            assertTrue(screen().contains("alice@upload.radar.example"));
            key(OK);
            await(() -> top() instanceof ThreadListScreen, "the gallery again");
        }
        key('1');
        await(() -> top() instanceof HeaderPanel, "the keys page");
        assertTrue(screen().startsWith("Keys\n"));
    }

    @Test
    public void beforeLoginHelpHasTwoPagesWithoutAnAddress() throws Exception {
        startAtLogin();
        menu("Help");
        // Before login the Help submenu lists just two pages, one line each.
        assertEquals("How to post\nAbout Radar\n", screen());
        menu("About Radar");
        assertTrue(screen().contains("(your upload address)"));
    }

    @Test
    public void phoneKeysTypeInTheModeTheStatusBarShowsAndTheEditorReplacesTheText() throws Exception {
        startAtLogin();
        TextInputField name = field(top(), 0);
        // Two presses of 2 give B and one press of 3 gives d, as the expected text shows.
        keys('2', '2', '3');
        assertEquals("Bd", name.getText());
        // The status bar's pixels in lower case, so the change made by # can be seen.
        int[] lower = statusBar();
        key('#');
        await(() -> !Arrays.equals(lower, statusBar()), "ABC in the status bar");
        // 4 types G in upper case, then two # presses return to lower case, so 5 gives j.
        keys('4', '#', '#');
        await(() -> Arrays.equals(lower, statusBar()), "abc in the status bar again");
        key('5');
        assertEquals("BdGj", name.getText());
        // Two RIGHT presses reach the field, and FIRE opens the full editor; Cancel must keep the
        // old text.
        keys(RIGHT, RIGHT, FIRE);
        editor("Zoe", "Cancel");
        await(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof RadarCanvas, "the form");
        assertEquals("BdGj", name.getText());
        key(FIRE);
        editor("Zoe", "OK");
        await(() -> name.getText().equals("Zoe"), "the edited text");
    }

    @Test
    public void theUpdatePromptOpensItsLink() throws Exception {
        startAtLogin();
        updatePrompt("1.1");
        assertTrue(screen().startsWith("Update available\n"));
        key(OK);
        await(() -> messages.contains(opened("http://updates.example/ota/app.jad?t=T-alice-0001")), "the link to open");
    }

    @Test
    public void theUpdatePromptComesOnceADayUnlessTheVersionChanges() throws Exception {
        startAtLogin();
        updatePrompt("1.1");
        // MENU closes the prompt without opening the link, so no message comes.
        key(MENU);
        await(() -> top() instanceof ThreadListScreen, "the gallery");
        assertTrue(messages.isEmpty());
        exit();
        start(false);
        login("alice", "alice123");
        await(() -> screen().contains("Tip:"), "the next tip");
        // After the restart no prompt comes: OK closes the tip and key 1 shows the keys page at
        // once.
        keys(OK, '1');
        assertTrue(top() instanceof HeaderPanel);
        // A newer version brings the prompt back on the same day.
        server.model.latestVersion = "1.2";
        exit();
        start(false);
        login("alice", "alice123");
        await(() -> screen().contains("Version 1.2"), "the prompt for the newer version");
    }

    @Test
    public void aLinkInATextOpensAfterAPrompt() throws Exception {
        startAtLogin();
        focus("Create a free account");
        key(FIRE);
        await(() -> top() instanceof TermsScreen && field(top(), 5).getText().length() > 0, "the account form");
        focus("http://portal.example/terms.wml");
        // The prompt comes twice: MENU declines it, OK accepts it, so just one open request is
        // seen.
        for (int k : new int[] {MENU, OK}) {
            key(FIRE);
            await(() -> top() instanceof PromptForm, "the prompt");
            assertEquals("Open link\nOpen http://portal.example/terms.wml in the browser? The application may close.\n", screen());
            key(k);
            await(() -> top() instanceof TermsScreen, "the form");
        }
        await(() -> messages.equals(Collections.singletonList(opened("http://portal.example/terms.wml"))), "the link to open");
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToTheLoginForm() throws Exception {
        aliceByTicket();
        menu("Settings", "Log out");
        await(() -> top() instanceof LoginScreen, "the login form");
        // After log out the name is kept and the password is empty.
        assertEquals("alice", field(top(), 0).getText() + field(top(), 1).getText());
        login("bob", "bob123");
        skipTips();
        await(() -> top() instanceof ThreadListScreen && top().getSelected() != null, "bob's gallery");
        menu("Settings", "Log out");
        exit();
        int requests = server.model.requests.size();
        start(false);
        login("bob", "bob123");
        // The next start logs in by name and password, so log out dropped the saved ticket.
        assertEquals("loginVerify", server.model.requests.get(requests));
    }

    @Test
    public void pauseStopsTheLoopAndTheRequestWhichResumeRunsAgainAndExitSaves() throws Exception {
        aliceByTicket();
        // The server holds each gallery request; key 5 sends the second, the first coming with the
        // login.
        server.hold = "getGallery";
        key('5');
        await(() -> Collections.frequency(server.model.requests, "getGallery") == 2, "the refresh at the server");
        pause();
        await(() -> !looping(), "the loop to stop");
        server.hold = null;
        resume();
        await(() -> looping(), "the loop to run again");
        await(() -> top() instanceof ThreadListScreen, "the refreshed gallery");
        // Resume sent the held request again, making three.
        assertEquals(3, Collections.frequency(server.model.requests, "getGallery"));
        menu("Exit");
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof net.bridatro.midp.Radar) && !looping(), "the app to end");
        int requests = server.model.requests.size();
        start(false);
        await(() -> screen().contains("Tip: press 0"), "the login by the saved ticket and the next tip");
        // Exit saved the ticket, so the new start logs in by it.
        assertEquals("loginTicket", server.model.requests.get(requests));
    }

    @Test
    public void aRotationLaysOutEveryScreenMenusIncluded() throws Exception {
        startAtLogin();
        login("alice", "alice123");
        skipTips();
        key(MENU);
        ListView menu = await(() -> top() instanceof ChoiceScreen ? top() : null, "the menu");
        ListView gallery = GameScreenCanvas.screenAt(1);
        // Rotation swaps 176 by 220 to 220 by 176; the menu's bottom must sit on the panel in both
        // layouts.
        rotate();
        try {
            await(() -> gallery.width == 220 && menu.getRight() <= 220, "the landscape layout");
            assertEquals(176 - RadarCanvas.panelHeight, menu.getBottom());
        } finally {
            // Rotating back in finally leaves later tests in portrait.
            rotate();
        }
        await(() -> gallery.width == 176 && menu.getRight() <= 176, "the portrait layout");
        assertEquals(220 - RadarCanvas.panelHeight, menu.getBottom());
        menu("Help", "Keys");
        // A page opened after rotating back is laid out at the portrait width.
        assertEquals(176, top().width);
    }

    /** A fresh stand-in and app that logs in as alice by the TJ-Auth property, so that she is remembered. */
    private static void aliceByTicket() throws Exception {
        stopServer();
        start(true, "TJ-Auth: T-alice-0001");
        await(() -> top() instanceof PromptForm, "the login by ticket");
        skipTips();
    }

    /** Logs in as alice while the server names a newer version, and waits past her tip for the update prompt. */
    private static void updatePrompt(String version) {
        server.model.latestVersion = version;
        login("alice", "alice123");
        await(() -> screen().contains("Tip:"), "the tip");
        key(OK);
        await(() -> screen().contains("Version " + version + " is available."), "the update prompt");
    }

    /** Whether the app's canvas has a running loop thread. */
    private static boolean looping() {
        try {
            // The loop thread is a private field, read by reflection from the canvas instance.
            Field loop = GameScreenCanvas.class.getDeclaredField("loopThread");
            loop.setAccessible(true);
            Thread thread = (Thread) loop.get(GameScreenCanvas.instance);
            return thread != null && thread.isAlive();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String opened(String url) {
        return "MIDlet requests that the device handle the following URL: " + url;
    }

    /** The pixels of the status bar at the bottom of the screen. */
    private static int[] statusBar() {
        BufferedImage shown = screenshot();
        int y = RadarCanvas.splitY, w = shown.getWidth();
        // Rows from splitY down to the bottom, with the image width as the scan stride.
        return shown.getRGB(0, y, w, shown.getHeight() - y, null, 0, w);
    }
}
