/*
 * Drives the friend, subscription and settings screens as alice against the test server, checking
 * both what the screen shows and what the server's model now holds. Before each test the app logs
 * in afresh and alice's model user is kept in a field, so tests can read or change her server-side
 * data. open picks an Options menu path and waits for a screen of the given class. options reduces
 * the top screen to its soft key and menu, and group finds a group by name. Several tests also
 * check which requests reached the server, so keeping a screen or menu from sending a request is
 * part of what is tested.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import stubs.Model;

/** Jobs J17-J20: invite by email, friends and groups, subscribe, settings; and the rules they rest on. */
public class FriendJobsTest {
    /**
     * The server's own user object for alice: reading it shows what the app saved, and writing it
     * changes what the app will load.
     */
    private Model.User alice;

    @Before
    public void loginAsAlice() throws Exception {
        startAtLogin();
        login("alice", "alice123");
        // With a fresh store a login with friends always brings the first tip; it may come after login returns.
        await(() -> top() instanceof PromptForm, "the first tip");
        skipTips();
        alice = server.model.user("alice");
    }

    @AfterClass
    public static void end() throws Exception {
        exit();
        stopServer();
    }

    @Test
    public void inviteAFriendByEmailButNotWithoutAt() {
        open(MessageScreen.class, "Friends", "Invite a friend");
        field(top(), 0).setText("dan.example.com");
        // The address has no @, so it is refused with this message.
        refused("Please enter a valid email address.");
        field(top(), 0).setText("dan@example.com");
        key(OK);
        await(() -> screen().contains("The invitation has been sent."), "the invitation sent");
        // The model records the invitation as inviter -> address.
        assertEquals(List.of("alice -> dan@example.com"), server.model.invitations);
    }

    @Test
    public void manageFriendsAndGroups() {
        open(OptionMenu.class, "Friends", "My friends");
        open(TitledSubtitlePanel.class, "New group");
        field(top(), 0).setText("Work");
        key(OK);
        // A group row shows its member count in brackets, which is how the later steps find it.
        await(() -> screen().contains("Work (0)"), "the new group");
        focus("Work (0)");
        open(TitledSubtitlePanel.class, "Rename group");
        field(top(), 0).setText("Job");
        key(OK);
        await(() -> screen().contains("Job (0)"), "the renamed group");
        focus("Bob Baker");
        menu("Add to group", "Job");
        await(() -> screen().contains("Job (1)"), "Bob in the group");
        // Bob is added by his user id.
        assertEquals(List.of(server.model.user("bob").id), group("Job").members);
        focus("Carol Chen");
        menu("Remove friend");
        key(OK);
        await(() -> !screen().contains("Carol Chen"), "Carol removed");
        assertFalse(alice.friends.contains(server.model.user("carol").id));
        // Eve becomes a friend on the server only, so she can show up only after the Refresh.
        alice.friends.add(server.model.user("eve").id);
        menu("Refresh");
        await(() -> screen().contains("Eve Evans"), "the refreshed list");
        focus("People I follow");
        key(FIRE);
        focus("Dave Dunn");
        menu("Unsubscribe");
        key(OK);
        // Dave was the only person alice followed, so the list says she follows nobody.
        await(() -> screen().contains("You follow nobody yet."), "Dave no longer followed");
        assertTrue(alice.follows.isEmpty());
        focus("Job (1)");
        key(FIRE);
        focus("Bob Baker");
        menu("Remove from group");
        await(() -> screen().contains("Job (0)"), "Bob out of the group");
        assertTrue(group("Job").members.isEmpty());
        focus("Job (0)");
        menu("Delete group");
        key(OK);
        await(() -> !screen().contains("Job"), "the group deleted");
        assertNull(group("Job"));
        focus("Friends");
        key(FIRE);
        focus("Bob Baker");
        key(FIRE);
        // Opening a friend from the Friends branch leads to that person's entries.
        await(() -> top() instanceof HistoryPanel && screen().startsWith("Entries of Bob Baker"), "Bob's entries");
    }

    @Test
    public void subscribeToAMemberWhoseLatestEntriesShow() {
        Model.User eve = server.model.user("eve");
        // The server is set to refuse subscriptions to Eve before the button is pressed.
        eve.subscriptions = false;
        focus("Eve Evans");
        key(FIRE);
        await(() -> screen().contains("Only the latest entries are shown."), "Eve's latest entries");
        focus("Subscribe");
        key(FIRE);
        await(() -> screen().contains("Eve Evans does not allow subscriptions."), "the refusal");
        key(OK);
        // After the refusal, the Subscribe button is back in focus, so the next FIRE presses it
        // again.
        await(() -> screen().contains("Subscribe"), "the Subscribe button again");
        eve.subscriptions = true;
        key(FIRE);
        // Once subscribed, all of Eve's entries show and the Subscribe button is gone.
        await(() -> top() instanceof HistoryPanel && !screen().contains("Subscribe"), "all of Eve's entries");
        // Eve is added after Dave, whom alice already followed.
        assertEquals(List.of(server.model.user("dave").id, eve.id), List.copyOf(alice.follows));
        open(OptionMenu.class, "Friends", "My friends");
        focus("People I follow");
        key(FIRE);
        assertTrue(screen().contains("Dave Dunn\nEve Evans\n"));
    }

    @Test
    public void changeTheSettings() {
        open(OptionScreen.class, "Settings", "Change password");
        field(top(), 0).setText("alice123");
        // Only the current password is filled in, so the form is refused as incomplete.
        refused("Please fill in all fields.");
        field(top(), 1).setText("secret1");
        field(top(), 2).setText("secret2");
        refused("The new passwords do not match.");
        field(top(), 2).setText("secret1");
        key(OK);
        await(() -> screen().contains("Your password has been changed."), "the password changed");
        key(OK);
        assertEquals("secret1", alice.password);
        open(OptionScreen.class, "Settings", "Upload address");
        assertTrue(screen().contains("alice@upload.radar.example"));
        key(OK);
        open(OptionScreen.class, "Settings", "Privacy");
        key(FIRE);
        key(OK);
        // FIRE changes the privacy option and OK saves it; the model's emailFromFriends is then
        // false.
        await(() -> !alice.emailFromFriends && top() instanceof ThreadListScreen, "the privacy saved");
        menu("Settings", "Profile");
        await(() -> screen().contains("Europe/Berlin"), "the time zones");
        focus("Europe/Berlin");
        key(FIRE);
        // DOWN picks the zone just after Europe/Berlin in the list.
        key(DOWN);
        key(OK);
        await(() -> top() instanceof OptionScreen && !screen().contains("Europe/Berlin"), "the picked zone");
        String zone = field(top(), 2).getText();
        field(top(), 0).setText("Alice A. Archer");
        key(OK);
        await(() -> top() instanceof ThreadListScreen, "the profile saved");
        assertEquals("Alice A. Archer", alice.name);
        // The form shows the zone with spaces where the model stores underscores, so they are
        // compared after replacing them.
        assertTrue(zone + " for " + alice.timeZone, !alice.timeZone.equals("Europe/Berlin") && zone.endsWith(alice.timeZone.replace('_', ' ')));
        open(OptionScreen.class, "Settings", "Update frequency");
        focus("Every hour");
        key(FIRE);
        // DOWN picks the option after Every hour, and the two OK presses save it and close the
        // page. The model then holds frequency 3.
        key(DOWN);
        key(OK);
        key(OK);
        await(() -> alice.frequency == 3 && top() instanceof ThreadListScreen, "the frequency saved");
    }

    @Test
    public void eachKindOfRowInTheFriendsListHasItsOwnOptions() {
        open(OptionMenu.class, "Friends", "My friends");
        // Every menu ends with this tail; "-" stands for a separator.
        String common = "-,Go to,-,Friends,-,Settings,Help,-,Exit";
        assertEquals("Select|Back,Refresh,-,New group," + common, options());
        focus("Bob Baker");
        assertEquals("Open|Back,Refresh,-,Add to group,Remove friend,-,New group," + common, options());
        focus("People I follow");
        assertEquals("Expand|Back,Refresh,-,New group," + common, options());
        key(FIRE);
        focus("Dave Dunn");
        assertEquals("Open|Back,Refresh,-,Unsubscribe,-,New group," + common, options());
        focus("Family (1)");
        assertEquals("Expand|Back,Refresh,-,New group,Rename group,Delete group," + common, options());
        key(FIRE);
        focus("Bob Baker");
        assertEquals("Open|Back,Refresh,-,Add to group,Remove from group,-,New group," + common, options());
        // Bob is already in Family, alice's only group, so Add to group offers nothing else.
        menu("Add to group", "Already in every group");
        open(TitledSubtitlePanel.class, "New group");
        field(top(), 0).setText("  ");
        // A name of only spaces counts as empty.
        refused("Please enter a group name.");
        field(top(), 0).setText("Empty");
        key(OK);
        await(() -> screen().contains("Empty (0)"), "the new group");
        focus("Empty (0)");
        key(FIRE);
        focus("This group is empty.");
        assertEquals("Select|Back,Refresh,-,New group," + common, options());
        // Of all these screens and menus, only the new group sent a request after the login and
        // gallery. getThumbnails is left out of the comparison.
        assertEquals(List.of("loginVerify", "getGallery", "createGroup"),
            server.model.requests.stream().filter(r -> !r.equals("getThumbnails")).toList());
    }

    @Test
    public void settingsRefuseBadInputAndKeepThePageOpenOnAServerError() {
        open(OptionScreen.class, "Settings", "Change password");
        field(top(), 0).setText("wrong");
        field(top(), 1).setText("secret1");
        field(top(), 2).setText("secret1");
        key(OK);
        // The server refuses the wrong current password, and its message is shown.
        await(() -> screen().contains("The current password is wrong."), "the server's refusal");
        key(OK);
        await(() -> top() instanceof OptionScreen, "the page still open");
        // The page stays open and the model keeps the old password.
        assertEquals("alice123", alice.password);
        key(MENU);
        menu("Settings", "Profile");
        await(() -> screen().contains("Europe/Berlin"), "the time zones");
        field(top(), 0).setText(" ");
        refused("Please enter your full name.");
        field(top(), 0).setText("Alice");
        field(top(), 1).setText("");
        // An empty email address is refused on the client side, like the blank name.
        refused("Please enter your email address.");
        key(MENU);
        open(OptionScreen.class, "Settings", "Update frequency");
        key(OK);
        await(() -> top() instanceof ThreadListScreen, "the page closed");
        // The last request is still getTimeZones, so neither the refused profile nor the unchanged
        // frequency page sent anything.
        assertEquals("getTimeZones", server.model.requests.get(server.model.requests.size() - 1));
    }

    /** Picks the Options menu entries and waits for the screen they open. */
    private static void open(Class<? extends ListView> screen, String... path) {
        menu(path);
        // The wait passes as soon as a screen of that class is on top, whichever one it is.
        await(() -> screen.isInstance(top()), screen.getSimpleName());
    }

    /** The soft key's text and the Options menu of the screen on top. */
    private static String options() {
        // getOptions(-1) gives the menu entries for the current focus. The title is the soft key's
        // text, for example Select or Open.
        return top().title + "|" + String.join(",", top().getOptions(-1));
    }

    private static Model.Group group(String name) {
        // The first group with that exact name, or null when there is none.
        return server.model.groups.stream().filter(g -> g.name.equals(name)).findFirst().orElse(null);
    }
}
