/*
 * Drives the app through the Phone helpers against a test server whose model the tests edit
 * directly: each test starts as alice on a gallery of four rows, presses keys and waits for the
 * screen it expects. It covers the gallery, the entries feed and the entry screen with its
 * picture, comments and icons. rows and items walk the top screen's widget tree, collecting the
 * ItemData of every MessageItem in tree order. openEntry, pictureShown and the icon helpers let a
 * test reach an entry and act on it. After all tests the app exits and the server stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import stubs.Model;

/** Jobs J07-J16: the gallery, the entries feed, an entry with its picture and comments, and what can be done with it. */
public class EntryJobsTest {
    @AfterClass
    public static void end() throws Exception {
        // Exit comes before stopServer, so the app is gone before its server.
        exit();
        stopServer();
    }

    @Before
    public void aliceOnTheGallery() throws Exception {
        // Every test logs in afresh and skips the tips, so none depends on the screens an earlier
        // test left open.
        startAtLogin();
        login("alice", "alice123");
        skipTips();
        // Four rows is a full first gallery page, which the first test checks by name.
        await(() -> rows().size() == 4, "the gallery");
    }

    @Test
    public void galleryShowsFourPeopleAtATimeWithThumbnailsRefreshesAndOpensAPersonsEntries() {
        assertEquals(List.of("Eve Evans", "Dave Dunn", "Bob Baker", "Carol Chen"), rows());
        await(EntryJobsTest::thumbnailsShown, "the thumbnails");
        // Next shows only Frank Fox, so there are five people in the gallery.
        focus("Next >>");
        key(FIRE);
        await(() -> rows().equals(List.of("Frank Fox")), "the next four");
        focus("<< Previous");
        key(FIRE);
        await(() -> rows().size() == 4, "the previous four");
        // The removal holds the model's monitor, the same lock every block that synchronises on
        // server.model takes.
        synchronized (server.model) {
            server.model.entries.removeIf(e -> e.owner == server.model.user("eve").id);
        }
        // After key 53, eve, now without entries, drops out of the gallery and Frank Fox moves
        // onto the first page.
        key(53);
        await(() -> rows().equals(List.of("Dave Dunn", "Bob Baker", "Carol Chen", "Frank Fox")), "the refreshed gallery");
        focus("Bob Baker");
        key(FIRE);
        await(() -> rows().equals(List.of("Coffee art", "Concert", "Central park", "Pizza night", "Snowed in")), "Bob's entries");
        assertTrue(screen().startsWith("Entries of Bob Baker\n"));
    }

    @Test
    public void feedShowsEachViewPagesOlderAndNewerRefreshesAndOpensAPersonsEntries() {
        menu("Go to", "All entries");
        // All entries lists nine titles newest first.
        await(() -> rows().equals(List.of("New bike", "Cherry blossoms", "Coffee art", "Garden shed", "Spring flowers",
            "Sunset from the roof", "Concert", "Harbour at noon", "Market stall")), "all entries");
        // thumbnailsShown checks the first three rows only, so the list needs at least three rows.
        await(EntryJobsTest::thumbnailsShown, "the thumbnails");
        // Each press of key 48 moves to the next view: first all comments with seven rows, then
        // comments on alice's entries.
        key(48);
        await(() -> screen().startsWith("All comments\n") && rows().size() == 7, "all comments");
        key(48);
        await(() -> rows().equals(List.of("New bike", "Sunset from the roof", "Climbing wall", "Botanical garden")), "comments on mine");
        assertTrue(screen().startsWith("Comments on my entries\n"));
        menu("Go to", "My entries");
        await(() -> rows().size() == 9 && rows().get(8).equals("Morning run"), "my entries");
        // Key 56 moves the focus down one row at a time, at most nine presses, until the focused
        // row reads "<< Older".
        for (int i = 0; i < 9 && !texts(top().getDeepSelected()).equals("<< Older\n"); ++i) {
            key(56);
        }
        key(FIRE);
        await(() -> rows().equals(List.of("Botanical garden", "Bakery window", "Frozen lake")), "my older entries");
        // Key 50 moves the focus back up in the same way until it reaches "Newer >>".
        for (int i = 0; i < 9 && !texts(top().getDeepSelected()).equals("Newer >>\n"); ++i) {
            key(50);
        }
        key(FIRE);
        await(() -> rows().size() == 9 && rows().get(0).equals("New bike"), "my newer entries");
        // The title is changed in the server model only, so the list can show Tulips only after
        // the refresh that key 53 brings.
        server.model.entry("Spring flowers").title = "Tulips";
        key(53);
        await(() -> rows().get(1).equals("Tulips"), "the refreshed list");
        menu("Go to", "All entries");
        openEntry("Coffee art");
        menu("Go to", "Entries of Bob Baker");
        await(() -> rows().size() == 5 && screen().startsWith("Entries of Bob Baker\n"), "Bob's entries");
        // Here key 48 leads back from Bob's entries to all entries.
        key(48);
        await(() -> screen().startsWith("All entries\n"), "all entries again");
    }

    @Test
    public void entryShowsItsPictureAndDetailsStepsAcrossPageEndsRefreshesAndShowsFullSize() {
        menu("Go to", "All entries");
        // Neon street is on the older page, so the steps below cross both ends of that page.
        focus("<< Older");
        key(FIRE);
        openEntry("Neon street");
        assertTrue(screen().contains("Neon street\n19 Feb 2025, 22:00\nDave Dunn\n"));
        // DOWN moves the focus off the icon row, so that RIGHT and LEFT step between entries.
        key(DOWN);
        key(RIGHT);
        await(() -> screen().contains("Old bridge\n"), "the newer entry");
        key(DOWN);
        key(RIGHT);
        // Market stall is the last row of the first page, so this step has to load the newer page.
        await(() -> screen().contains("Market stall\n"), "the newer entry across the page start");
        key(DOWN);
        key(LEFT);
        await(() -> screen().contains("Old bridge\n"), "the older entry across the page end");
        await(EntryJobsTest::pictureShown, "the picture");
        // The title changes only on the server, so only the refresh on key 53 can show New bridge.
        server.model.entry("Old bridge").title = "New bridge";
        key(53);
        await(() -> screen().contains("New bridge\n") && pictureShown(), "the refreshed entry");
        pressIcon("Show full size");
        // Full size opens an ImageLoaderScreen whose first child is the picture. OK then returns
        // to the entry.
        await(() -> top() instanceof ImageLoaderScreen && top().getChild(0) instanceof ImageItem, "the full-size picture");
        key(OK);
        await(() -> top() instanceof RecipeListScreen, "the entry again");
    }

    @Test
    public void entryCommentsPageToEarlierAndLaterOnesAndStayWithTheirEntryAcrossPageEnds() throws Exception {
        // bob's first page of all entries ends with Old bridge; Climbing wall starts the next one
        startAtLogin();
        login("bob", "bob123");
        skipTips();
        menu("Go to", "All entries");
        openEntry("Old bridge");
        key(DOWN);
        key(LEFT);
        await(() -> screen().contains("Climbing wall\n") && !screen().contains("No comments yet."), "the older entry across the page end");
        // Lines are compared whole, because "Nice route, move 1" would also match inside move 10
        // to 19. The checks that use contains end the text with a newline for the same reason.
        List<String> lines = List.of(screen().split("\n"));
        // Of the 25 comments, the newest 20 (6 to 25) show first, with no way to newer ones.
        assertTrue(lines.contains("Nice route, move 6") && lines.contains("Nice route, move 25"));
        assertFalse(lines.contains("Nice route, move 5") || lines.contains("Newer >>"));
        focus("<< Older");
        key(FIRE);
        await(() -> List.of(screen().split("\n")).contains("Nice route, move 1"), "the earlier comments");
        assertFalse(screen().contains("Nice route, move 6\n"));
        focus("Newer >>");
        key(FIRE);
        await(() -> screen().contains("Nice route, move 25\n") && !screen().contains("Nice route, move 5\n"), "the later comments");
        focus("<< Older");
        key(FIRE);
        await(() -> screen().contains("Nice route, move 5\n"), "the earlier comments again");
        // RIGHT steps back to the newer entry, which has no comments, so none of Climbing wall's
        // comments may remain.
        key(RIGHT);
        await(() -> screen().contains("Old bridge\n"), "the newer entry across the page start");
        assertTrue(screen().contains("No comments yet.") && !screen().contains("Nice route"));
    }

    @Test
    public void commentOnAnEntryAndMessageItsAuthorButNotWithEmptyText() {
        menu("Go to", "All entries");
        openEntry("Coffee art");
        // Key 57 opens the comment form for the entry on screen.
        key(57);
        await(() -> top() instanceof TitledSubtitlePanel, "the comment form");
        // The form is still empty here, and the app must refuse it with this message.
        refused("Please enter a comment.");
        field(top(), 0).setText("Looks tasty");
        key(OK);
        await(() -> screen().contains("Alice Archer\n") && screen().contains("Looks tasty\n"), "the new comment");
        // The new comment is the first in the model's list for the entry.
        assertEquals("Looks tasty", server.model.entry("Coffee art").comments.get(0).text);
        focus("Add comment");
        // RIGHT from Add comment reaches the button that writes to the entry's author.
        key(RIGHT);
        key(FIRE);
        await(() -> screen().startsWith("Message to Bob Baker\n"), "the message form");
        field(top(), 0).setText("Hi Bob");
        key(OK);
        await(() -> top() instanceof RecipeListScreen, "the entry");
        assertTrue(server.model.mailLog.get(0).startsWith("MAIL to bob@example.com | Message from Alice Archer"));
        // The message does not add a comment: there is still exactly one.
        assertEquals(1, server.model.entry("Coffee art").comments.size());
    }

    @Test
    public void likeAnEntryAndSeeItLiked() {
        menu("Go to", "All entries");
        openEntry("Cherry blossoms");
        // The focus starts on the icon row, so FIRE presses the first icon, Like it.
        assertEquals("Like it", icon());
        key(FIRE);
        await(() -> "You like this".equals(icon()), "the entry liked");
        assertTrue(server.model.entry("Cherry blossoms").likes.contains(server.model.user("alice").id));
    }

    @Test
    public void reportAnEntryAfterConfirming() {
        menu("Go to", "All entries");
        openEntry("Cherry blossoms");
        pressIcon("Report abuse");
        await(() -> screen().contains("Report this entry as inappropriate?"), "the question");
        key(OK);
        await(() -> top() instanceof RecipeListScreen, "the entry");
        assertTrue(server.model.entry("Cherry blossoms").reportedBy.contains(server.model.user("alice").id));
        // Once the entry is reported, its Report abuse icon is gone from the row.
        assertFalse(icons().contains("Report abuse"));
    }

    @Test
    public void ownEntryGetsANewTitleLosesACommentTurnsAndIsDeleted() {
        menu("Go to", "All entries");
        openEntry("New bike");
        menu("Edit title");
        await(() -> top() instanceof TitledSubtitlePanel, "the title form");
        field(top(), 0).setText("Red bike");
        key(OK);
        await(() -> screen().contains("Red bike\n"), "the new title");
        // The model entry is found by its new title, which shows the rename reached the server.
        assertEquals("Red bike", server.model.entry("Red bike").title);
        menu("Manage comments");
        key(DOWN);
        // One DOWN is enough to reach the only comment, a PageListItem, which OK offers to delete.
        assertTrue(top().getDeepSelected() instanceof PageListItem);
        key(OK);
        await(() -> screen().contains("Delete this comment?"), "the question");
        key(OK);
        await(() -> screen().contains("There are no comments."), "no comments");
        // MENU leaves the comment list and goes back to the entry.
        key(MENU);
        await(() -> screen().contains("No comments yet."), "the entry without comments");
        assertTrue(server.model.entry("Red bike").comments.isEmpty());
        pressIcon("Rotate left");
        // A rotated picture is known only by its shape: rotating left makes it taller than wide,
        // rotating right makes it wider again.
        await(() -> pictureShown() && picture().getHeight() > picture().getWidth(), "the upright picture");
        pressIcon("Rotate right");
        await(() -> pictureShown() && picture().getHeight() < picture().getWidth(), "the picture turned back");
        // The server's picture has a height of 240 after both rotations.
        assertEquals(240, server.model.entry("Red bike").picture.getHeight());
        pressIcon("Delete entry");
        await(() -> screen().contains("Delete this entry permanently?"), "the question");
        key(OK);
        // After deletion the app lands on the HistoryPanel list, where Cherry blossoms is now
        // first.
        await(() -> top() instanceof HistoryPanel && rows().get(0).equals("Cherry blossoms"), "the list without it");
        assertEquals(null, server.model.entry("Red bike"));
    }

    @Test
    public void shareOwnEntryWithFriendsChosenInTheTreeOnlyMeOrEveryoneAndByEmail() {
        menu("Go to", "All entries");
        openEntry("New bike");
        // Key 55 opens the sharing screen of the entry on screen.
        key(55);
        await(() -> screen().contains("Visible to:\nAll friends\n"), "the sharing screen");
        // bike is fetched once; the later checks read the same model object as the sharing choices
        // change it.
        Model.Entry bike = server.model.entry("New bike");
        key(FIRE);
        focus("Selected friends");
        key(OK);
        await(() -> top() instanceof TreeScreen, "the friends tree");
        focus("Carol Chen");
        // LEFT moves Carol into the Cannot see column. Her x lying left of that column's right
        // edge shows she was drawn there.
        key(LEFT);
        WrappedText carol = (WrappedText) top().getDeepSelected();
        WrappedText left = (WrappedText) top().getChild(2);
        assertEquals("Cannot see", left.getText());
        assertTrue(carol.x < left.getRight());
        key(OK);
        await(() -> screen().contains("Visible to:\nSelected friends\n"), "the choice");
        // Only Carol is shut out, by her user id.
        assertEquals(Set.of(server.model.user("carol").id), bike.excluded);
        visibleTo("Only me");
        assertTrue(bike.hidden && !bike.isPublic);
        visibleTo("Everyone");
        // Everyone also shows a public link built by the server.
        assertTrue(screen().contains("Public link:\nhttp://share.example/see/30\n") && bike.isPublic);
        visibleTo("All friends");
        // Going back to all friends clears every flag and the excluded set.
        assertTrue(!bike.hidden && !bike.isPublic && bike.excluded.isEmpty());
        focus("Send by email");
        key(FIRE);
        await(() -> top() instanceof TitledSubtitlePanel, "the address form");
        field(top(), 0).setText("zoe@example.com");
        key(OK);
        await(() -> screen().contains("The email has been sent."), "the confirmation");
        assertTrue(server.model.mailLog.get(0).startsWith("MAIL to zoe@example.com |"));
    }

    @Test
    public void commentAuthorsProfileLeadsToAnInvitation() {
        menu("Go to", "All comments");
        openEntry("Botanical garden");
        // Dave Dunn, who wrote a comment on alice's entry, is not alice's friend, so his profile
        // ends with an invitation.
        focus("Dave Dunn");
        key(FIRE);
        await(() -> screen().contains("Dave Dunn has no public contact details."), "the profile");
        assertTrue(screen().contains("Invite Dave Dunn to become your friend?"));
        key(OK);
        await(() -> screen().contains("The invitation has been sent."), "the confirmation");
        // The model records the invitation as inviter -> invitee.
        assertEquals(List.of("alice -> dave"), server.model.invitations);
    }

    @Test
    public void aFriendsProfileShowsHowToReachThemAndOffersNoInvitation() {
        menu("Go to", "All entries");
        openEntry("New bike");
        focus("Bob Baker");
        key(FIRE);
        // Bob is a friend, so his profile shows his phone and address and offers no invitation.
        await(() -> screen().contains("Phone: +1 212 5550102"), "the profile");
        assertTrue(screen().contains("Address: bob@example.com") && !screen().contains("Invite"));
        key(OK);
        await(() -> top() instanceof RecipeListScreen, "the entry");
        // Closing the profile sends no inviteByUserId request.
        assertFalse(server.model.requests.contains("inviteByUserId"));
    }

    @Test
    public void theIconsOfferWhatTheEntryAllows() throws Exception {
        menu("Go to", "All entries");
        openEntry("New bike");
        // On her own entry alice gets the sharing, rotating and delete icons, but no Report abuse.
        assertEquals(Set.of("Like it", "Sharing", "Show full size", "Rotate left", "Rotate right", "Delete entry"), icons());
        key(48);
        openEntry("Coffee art");
        // On another person's entry that she already likes, the like icon reads You like this and
        // Report abuse appears.
        assertEquals(Set.of("You like this", "Show full size", "Report abuse"), icons());
        key(48);
        openEntry("Harbour at noon");
        // Harbour at noon is a link post of alice's: she gets no like or full-size icons.
        assertEquals(Set.of("Sharing", "Rotate left", "Rotate right", "Delete entry"), icons());
        // to bob the icons of alice's link post offer nothing, so the focus starts on its link
        startAtLogin();
        login("bob", "bob123");
        skipTips();
        menu("Go to", "All entries");
        openEntry("Harbour at noon");
        // Bob gets none of those icons, so FIRE acts on the link itself.
        key(FIRE);
        await(() -> screen().contains("Open http://maps.example/harbour in the browser?"), "the link's prompt");
    }

    @Test
    public void anEntryGoneFromTheServerShowsTheServersMessageAndStays() {
        menu("Go to", "All entries");
        openEntry("Coffee art");
        synchronized (server.model) {
            // The entry is removed only on the server; the app still has it open.
            server.model.entries.remove(server.model.entry("Coffee art"));
        }
        key(FIRE);
        await(() -> screen().contains("This entry does not exist any more."), "the like refused");
        key(OK);
        // After the refusal, the screen keeps the entry as it was, still liked.
        await(() -> "You like this".equals(icon()), "the entry as it was");
        key(57);
        await(() -> top() instanceof TitledSubtitlePanel, "the comment form");
        field(top(), 0).setText("Still there?");
        key(OK);
        await(() -> screen().contains("This entry does not exist any more."), "the comment refused");
        key(OK);
        // The refused comment stays in its form, so the text is not lost.
        await(() -> top() instanceof TitledSubtitlePanel && screen().contains("Still there?"), "the comment kept");
    }

    /** What the rows of the top screen's list show: a person's name in the gallery, else the entry's title. */
    private static List<String> rows() {
        List<String> out = new ArrayList<String>();
        for (ItemData d : items(top(), new ArrayList<ItemData>())) {
            // The gallery is a ThreadListScreen; there the row's label is used, on every other
            // screen its title.
            out.add(top() instanceof ThreadListScreen ? d.label : d.title);
        }
        return out;
    }

    private static List<ItemData> items(Widget w, List<ItemData> out) {
        if (w instanceof MessageItem) {
            out.add(((MessageItem) w).item);
        } else if (w instanceof ContainerWidget) {
            // toArray takes a snapshot of the children, so the walk does not run over a list that
            // changes while it reads.
            for (Object child : ((ContainerWidget) w).children.toArray()) {
                items((Widget) child, out);
            }
        }
        return out;
    }

    /** The rows of the first screen have their thumbnails, at the size the app asked for. */
    private static boolean thumbnailsShown() {
        // subList(0, 3) throws if fewer than three rows are shown. The thumbnail of each row is
        // looked up in ResourceCache.sizedObjects by the row's mediaId.
        for (ItemData d : items(top(), new ArrayList<ItemData>()).subList(0, 3)) {
            if (ResourceCache.sizedObjects.get(d.mediaId) == null) {
                return false;
            }
        }
        return true;
    }

    private static void openEntry(String title) {
        // The wait first makes sure the title is listed, so focus has a row to find.
        await(() -> rows().contains(title), title + " in the list");
        focus(title);
        key(FIRE);
        // The entry counts as open only once the RecipeListScreen shows the title and the server's
        // picture.
        await(() -> top() instanceof RecipeListScreen && screen().contains(title + "\n") && pictureShown(), title);
    }

    /** The entry screen's picture (the first part of its content list). */
    private static Image picture() {
        // Child 2 of the entry screen is its content list, and the picture is that list's first
        // child.
        return ((ImageItem) ((ContainerWidget) top().getChild(2)).getChild(0)).image;
    }

    /** The picture from the server has replaced the black one the entry screen draws while it loads. */
    private static boolean pictureShown() {
        // An image drawn into at run time is mutable in MIDP, while one made from decoded data is
        // not. isMutable therefore tells the placeholder from the real picture.
        return top() instanceof RecipeListScreen && !picture().isMutable();
    }

    /** The tip of the focused icon of the entry's icon row (the focus is there when the entry opens). */
    private static String icon() {
        Widget w = top().getDeepSelected();
        // null comes back when the focus is not on an icon.
        return w instanceof ImageButton ? ((ImageButton) w).tooltip : null;
    }

    /** The icons the focus can reach along the row. */
    private static Set<String> icons() {
        Set<String> tips = new TreeSet<String>();
        // Seven RIGHT presses is one more than the largest icon set checked; the TreeSet keeps
        // each tip once, however often the focus passes it.
        for (int i = 0; i < 7; ++i) {
            tips.add(icon());
            key(RIGHT);
        }
        return tips;
    }

    private static void pressIcon(String tip) {
        // The search stops at seven presses; the assertion then fails if the tip was never
        // reached.
        for (int i = 0; i < 7 && !tip.equals(icon()); ++i) {
            key(RIGHT);
        }
        assertEquals(tip, icon());
        key(FIRE);
    }

    /** Picks who can see the entry on the sharing screen, whose first part is that choice. */
    private static void visibleTo(String choice) {
        key(FIRE);
        // Three UP presses come between opening the choice and focusing on the wanted option.
        keys(UP, UP, UP);
        focus(choice);
        key(OK);
        // The choice counts as saved once the DetailScreen shows it under Visible to.
        await(() -> top() instanceof DetailScreen && screen().contains("Visible to:\n" + choice + "\n"), choice);
    }
}
