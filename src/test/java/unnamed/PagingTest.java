/*
 * Tests how PageState picks the current folder and moves and selects within pages of entries, how
 * ResourceCache splits chunks by size and prunes on reload, and how StoreSettings builds tab
 * titles. The class setup starts a fresh app at its login form and then destroys it. The tests
 * then drive the static state directly. Before each test, the cache and PageState are cleared and
 * a mailbox with three cached folders is rebuilt. Helpers put each item, folder and chunk into
 * ResourceCache under its getId key, so the code under test can find it by key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.CodecTest.join;
import static unnamed.Phone.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** PageState's pages of entries, ResourceCache, and the tab titles of StoreSettings. */
public class PagingTest {
    /**
     * The mailbox's three folders, with codes 2, 3 and 4, rebuilt before each test.
     */
    ItemRecord all, comments, ownComments;

    @BeforeClass
    public static void begin() throws Exception {
        startAtLogin();
        exit();
    }

    @AfterClass
    public static void end() {
        stopServer();
    }

    @Before
    public void mailbox() {
        // Both are cleared first, so no entry, folder or page from an earlier test is left for a
        // lookup to find.
        ResourceCache.clearAll();
        PageState.reset();
        PageState.mailbox = new ExtendedItemRecord((byte) 6);
        // A folderId of 40 on the mailbox is what makes PageState.folderId 40 pick ownComments in
        // the first test.
        PageState.mailbox.code = 1;
        PageState.mailbox.folderId = 40;
        // Code 2 holds twelve entries with ids 100 to 111.
        all = folder(2, 11, entries(100, 12));
        comments = folder(3, 13, new Vector());
        ownComments = folder(4, 14, new Vector());
        PageState.mailbox.extras = new Vector(List.of(all, comments, ownComments));
        PageState.filter = "all";
        PageState.groupId = 0;
        PageState.currentPage = null;
        PageState.currentEntryIndex = PageState.resultStart = PageState.visibleRows = 0;
    }

    /** An entry with the given id, and media id + 1000, in the cache. */
    static Integer entry(int id) {
        // The media id is id + 1000, so chunk(1100, ...) in the chunk test belongs to entry 100.
        ItemData item = new ItemData((byte) 4);
        item.id = id;
        item.mediaId = id + 1000;
        // The chunk test writes such keys out as type << 24 | id, e.g. 4 << 24 | 910 for entry
        // 910.
        ResourceCache.put(item.getId(), item);
        return item.getId();
    }

    static Vector entries(int firstId, int count) {
        Vector keys = new Vector();
        for (int i = 0; i < count; i++) {
            keys.addElement(entry(firstId + i));
        }
        return keys;
    }

    static String selection() {
        return join(PageState.currentEntryIndex, PageState.selectedMessage);
    }

    static ItemRecord folder(int code, int rank, Vector items) {
        ItemRecord folder = new ItemRecord((byte) 2);
        folder.code = code;
        folder.rank = rank;
        folder.items = items;
        ResourceCache.put(folder.getId(), folder);
        return folder;
    }

    /**
     * Parameter names differ from the fields they fill: title goes to direction, width to
     * anchorIndex, and originX and originY to firstIndex and lastIndex. Unlike the other helpers,
     * this one does not put the page into the cache.
     */
    static ConfigRecord page(String title, int width, int height, int originX, int originY, Vector entries) {
        ConfigRecord page = new ConfigRecord((byte) 10);
        page.direction = title;
        page.anchorIndex = width;
        page.height = height;
        page.firstIndex = originX;
        page.lastIndex = originY;
        page.entries = entries;
        return page;
    }

    /**
     * The chunk test shows that a chunk of thumbWidth by thumbHeight goes into sizedObjects and
     * any other size into otherObjects.
     */
    static Chunk chunk(int mediaId, int width, int height) {
        Chunk chunk = new Chunk((byte) 5);
        chunk.mediaId = mediaId;
        chunk.width = width;
        chunk.height = height;
        ResourceCache.put(chunk.getId(), chunk);
        return chunk;
    }

    @Test
    public void theFolderFollowsFolderModeAndFilterAndOpenPageShowsItsFirstNineEntries() {
        // With folderId 0, group 0 and filter "all", the folder of code 2 is current.
        assertSame(all, PageState.getCurrentFolder());
        PageState.filter = "comments";
        assertSame(comments, PageState.getCurrentFolder());
        // A folderId equal to the mailbox's own folderId picks the code-4 folder under "comments".
        PageState.folderId = 40;
        assertSame(ownComments, PageState.getCurrentFolder());
        // Code 50 is cached but not among the mailbox's extras, and it is still found by folderId.
        ItemRecord other = folder(50, 0, entries(200, 5));
        PageState.folderId = 50;
        assertSame(other, PageState.getCurrentFolder());
        PageState.folderId = 0;
        // No group with id 3 is cached here, so there is no folder.
        PageState.groupId = 3;
        assertNull(PageState.getCurrentFolder());

        PageState.groupId = 0;
        PageState.filter = "all";
        PageState.openPage(10);
        ConfigRecord page = PageState.currentPage;
        assertSame(all.items, page.entries);
        // Entries 100 to 108 fill indexes 0 to 8 of twelve, so there is no newer page but an older
        // one exists, and the selection starts at index 0, id 100.
        assertEquals("OLDER 0 8 false true 100 108 0 100", join(page.direction, page.firstIndex, page.lastIndex, page.hasNewer,
            page.hasOlder, page.newestEntryId, page.oldestEntryId, PageState.currentEntryIndex, PageState.selectedMessage));
        assertSame(page, ResourceCache.get(page.getId()));
        // Reopening keeps the selected entry: id 105 sits at index 5.
        PageState.selectedMessage = 105;
        PageState.openPage(10);
        assertEquals(5, PageState.currentEntryIndex);
        PageState.folderId = 50;
        PageState.openPage(10);
        // Folder 50 has only five entries (200 to 204), so the page ends at index 4 with nothing
        // older.
        assertEquals("4 false 204", join(PageState.currentPage.lastIndex, PageState.currentPage.hasOlder,
            PageState.currentPage.oldestEntryId));
    }

    @Test
    public void movePageSelectsByDirectionAndAnchorAndAFreshOlderPageBecomesTheFolderList() {
        ConfigRecord older = page("OLDER", -1, 0, 0, 8, entries(300, 12));
        // With anchor -1, an OLDER page selects its firstIndex, and the folder's list becomes the
        // page's first ten entries.
        PageState.movePage(older, false, 0, 10);
        assertEquals("0 300", selection());
        assertSame(older, PageState.currentPage);
        assertEquals(older.entries.subList(0, 10), all.items);
        // With anchor -1, a NEWER page selects its lastIndex, 2, which is id 402.
        PageState.movePage(page("NEWER", -1, 0, 0, 2, entries(400, 3)), false, 0, 3);
        assertEquals("2 402", selection());
        assertEquals("a newer page leaves the list", older.entries.subList(0, 10), all.items);
        Vector anchored = entries(500, 9);
        // With anchor 4, NEWER selects the index before it (3), and OLDER the index after it (5).
        PageState.movePage(page("NEWER", 4, 1, 0, 8, anchored), false, 0, 10);
        assertEquals("3 503", selection());
        PageState.movePage(page("OLDER", 4, 1, 0, 8, anchored), false, 0, 10);
        assertEquals("5 505", selection());
        // With anchor 8, which is the page's lastIndex, OLDER does not go to 9 but selects 0.
        PageState.movePage(page("OLDER", 8, 1, 0, 8, anchored), false, 0, 10);
        assertEquals("0 500", selection());

        PageState.currentPage = page("OLDER", -1, 0, 0, 8, anchored);
        PageState.currentEntryIndex = 5;
        PageState.resultStart = 3;
        // With true, index and resultStart both end 2 higher (5 to 7, 3 to 5), the same as the new
        // page's firstIndex of 2.
        PageState.movePage(page("OLDER", -1, 0, 2, 10, entries(600, 11)), true, 0, 10);
        assertEquals("7 5 607", join(PageState.currentEntryIndex, PageState.resultStart, PageState.selectedMessage));
        // An empty page (lastIndex -1) selects nothing and empties the folder's list.
        PageState.movePage(page("OLDER", -1, 0, 0, -1, new Vector()), false, 0, 10);
        assertEquals(0, PageState.selectedMessage);
        assertTrue(all.items.isEmpty());
    }

    @Test
    public void selectPositionMovesWithinThePageAndOutsideReportsWhetherANeighbouringPageExists() {
        // The page spans indexes 2 to 8 (ids 700 to 708), and three rows show at a time, starting
        // at 2.
        PageState.currentPage = page("OLDER", -1, 0, 2, 8, entries(700, 9));
        PageState.visibleRows = 3;
        PageState.resultStart = 2;
        assertFalse(PageState.selectPosition(7));
        // Selecting 7 scrolls so the rows shown are 6 to 8, the page's last three.
        assertEquals("7 6 707", join(PageState.currentEntryIndex, PageState.resultStart, PageState.selectedMessage));
        PageState.selectPosition(5);
        // Selecting 5 moves back up so the rows are 3 to 5; selecting 4 inside them leaves
        // resultStart at 3.
        assertEquals("5 3 705", join(PageState.currentEntryIndex, PageState.resultStart, PageState.selectedMessage));
        PageState.selectPosition(4);
        assertEquals("4 3", join(PageState.currentEntryIndex, PageState.resultStart));
        // Positions 1 and 9 fall outside 2 to 8; with hasNewer and hasOlder false, the result is
        // false.
        assertFalse(PageState.selectPosition(1));
        assertFalse(PageState.selectPosition(9));
        PageState.currentPage.hasNewer = PageState.currentPage.hasOlder = true;
        assertTrue(PageState.selectPosition(1));
        assertTrue(PageState.selectPosition(9));
        // The calls outside the page did not move the selection.
        assertEquals("4 704", selection());
    }

    @Test
    public void chunksGoToTheThumbnailOrPreviewTableAndReloadKeepsOnlyWhatTheViewsReach() {
        PageState.thumbWidth = 40;
        PageState.thumbHeight = 30;
        Chunk thumbnail = chunk(1100, 40, 30), preview = chunk(1100, 100, 80);
        // Both chunks share media id 1100 but sit in different tables; getByKey with type 5
        // returns the one in otherObjects.
        assertSame(thumbnail, ResourceCache.sizedObjects.get(1100));
        assertSame(preview, ResourceCache.otherObjects.get(1100));
        assertSame(preview, ResourceCache.getByKey(5, 1100));

        RecordEntry group = new RecordEntry((byte) 11);
        group.id = 3;
        ResourceCache.put(group.getId(), group);
        RecordHeader comment = new RecordHeader((byte) 9);
        comment.id = 801;
        ResourceCache.put(comment.getId(), comment);
        ((ItemData) ResourceCache.get(all.items.elementAt(0))).items = new Vector(List.of(comment.getId(), 9 << 24 | 802));
        ItemRecord mine = folder(40, 0, entries(900, 1));
        PageState.mailbox.groups = new Vector(List.of(group.getId()));
        PageState.mailbox.items = new Vector(List.of(mine.getId()));
        ExtendedItemRecord friend = new ExtendedItemRecord((byte) 6);
        friend.code = 12;
        friend.count = 910;
        entry(910);
        // The friend reaches entry 910 through count and folder 60 (entry 920) through folderId.
        friend.folderId = folder(60, 0, entries(920, 1)).code;
        // Entry 911 of this record is never cached, so only the record itself can be kept.
        ExtendedItemRecord uncached = new ExtendedItemRecord((byte) 6);
        uncached.code = 13;
        uncached.count = 911;
        PageState.entries = new Vector(List.of(friend, uncached));
        PageState.currentPage = page("OLDER", -1, 0, 0, 0, entries(930, 1));
        // Entry 990 and chunk 1990 are reachable from nothing, so reload should drop them.
        entries(990, 1);
        chunk(1990, 40, 30);
        // Every key the mailbox, its groups and items, the friends, the current page and entry
        // 100's media reach; the 1100 chunk is kept in both tables.
        Set<Object> kept = new HashSet<Object>(all.items);
        kept.addAll(List.of(PageState.mailbox.getId(), group.getId(), comment.getId(), mine.getId(), mine.items.elementAt(0),
            friend.getId(), uncached.getId(), 4 << 24 | 910, 2 << 24 | 60, 4 << 24 | 920, PageState.currentPage.entries.elementAt(0), 5 << 24 | 1100));
        ResourceCache.reload();
        assertEquals(kept, ResourceCache.objects.keySet());
        assertEquals(Set.of(1100), ResourceCache.sizedObjects.keySet());
        assertEquals(Set.of(1100), ResourceCache.otherObjects.keySet());
    }

    /**
     * The "|" after each title makes an empty title show as "||" in the joined result.
     */
    static String title(int folderId, int folderMode, String filter) {
        PageState.folderId = folderId;
        PageState.groupId = folderMode;
        PageState.filter = filter;
        return StoreSettings.getTabTitle() + "|";
    }

    @Test
    public void theTabTitleNamesTheFolderAndFilter() {
        RecordEntry group = new RecordEntry((byte) 11);
        group.id = 3;
        group.label = "Family";
        ResourceCache.put(group.getId(), group);
        folder(50, 0, null).label = "bob";
        // From left: own folder 40 under "comments", "all" and "pt"; group 3, whose label is shown
        // upper-cased; group 4, which is not cached; no folder under "all" and "comments"; folder
        // 50 by its label; folder 51, which is not cached.
        assertEquals("Comments on my entries|My entries||Entries of FAMILY||All entries|All comments|Entries of bob||",
            title(40, 0, "comments") + title(40, 0, "all") + title(40, 0, "pt") + title(0, 3, "all") + title(0, 4, "all")
            + title(0, 0, "all") + title(0, 0, "comments") + title(50, 0, "all") + title(51, 0, "all"));
    }
}
