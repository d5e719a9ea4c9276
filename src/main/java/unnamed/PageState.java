package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Current navigation state, held in static fields.
 */
public class PageState {
    public static String promptedVersion;
    public static String ticket;
    public static EncodedObject session;
    public static String writeTarget;
    public static int maxMessageSize;
    public static String writeBody;
    public static boolean optionEnabled;
    public static String userName;
    public static Date lastUpdate;
    public static String subtitle;
    public static String password;
    public static ExtendedItemRecord mailbox;
    public static boolean rememberPassword;
    public static Vector entries;
    public static Hashtable cache;
    public static int pageOffset;
    public static int groupId;
    public static int folderId;
    public static String filter;
    public static String viewFilter;
    public static ConfigRecord currentPage;
    public static int resultStart;
    public static int visibleRows;
    public static int currentEntryIndex;
    public static int selectedMessage;
    public static Vector timeZoneIds;
    public static int navStartId;
    public static int lastSelectedItemId;
    public static int remoteAuthState;
    public static String imageFormat = "png";
    public static boolean radarVerify;
    public static int lastView;
    public static int thumbWidth;
    public static int thumbHeight;
    public static String serverUrl;
    public static int partnerId;
    public static String appVersion;
    public static String userAgent;
    public static Calendar calendar;
    
    /** Reset page state */
    public static void reset() {
        // filter, groupId, currentPage, resultStart and currentEntryIndex are left as they
        // are.
        ticket = null;
        session = null;
        mailbox = null;
        entries = null;
        calendar = null;
        // password is set to an empty string, not null, so callers can concatenate it.
        password = "";
        rememberPassword = false;
        pageOffset = 0;
        folderId = 0;
        selectedMessage = 0;
        timeZoneIds = null;
        navStartId = 0;
    }
    
    /** Get current folder item */
    public static ItemRecord getCurrentFolder() {
        ItemRecord item = null;
        // mailbox is dereferenced only when folderId is nonzero, and filter must be
        // non-null. "all" maps to rank 11, and "comments" or "conversations" map to 13 (top level)
        // or 14 (mailbox level). Other views look for rank 0. The result is null when groupId
        // is not 0.
        if (folderId == 0 || (folderId == mailbox.folderId && filter.equals("comments"))) {
            if (groupId == 0) {
                int rank = 0;
                if (filter.equals("all")) {
                    rank = 11;
                } else if (filter.equals("comments") || filter.equals("conversations")) {
                    if (folderId == 0) {
                        rank = 13;
                    } else if (folderId == mailbox.folderId) {
                        rank = 14;
                    }
                }
                // find the extra item with the wanted rank
                Vector extraItems = mailbox.extras;
                Enumeration enumerator = extraItems.elements();
                while (enumerator.hasMoreElements()) {
                    item = (ItemRecord) enumerator.nextElement();
                    if (item.rank == rank) {
                        break;
                    }
                    // This is cleared so that a search with no match returns null rather than the
                    // last element.
                    item = null;
                }
            }
        } else {
            // find element with id folderId in folder cache
            item = (ItemRecord) ResourceCache.getByKey(2, folderId);
        }
        return item;
    }
    
    /** Move to another page ( older/newer ) */
    public static void movePage(ConfigRecord page, boolean forward, int step, int count) {
        int navIndex;
        if (forward && currentPage != null) {
            int d = currentEntryIndex - resultStart; // current position on the visible part of the page
            // The index is shifted by the change in firstIndex and capped at the new page's last
            // index. For example, index 12, old firstIndex 10, new firstIndex 20 and lastIndex 25 give 22.
            currentEntryIndex = Math.min(page.lastIndex, currentEntryIndex - currentPage.firstIndex + page.firstIndex);
            navIndex = Math.max(page.firstIndex, currentEntryIndex - d); // keep the entry at the same place on screen
            resultStart = navIndex;
        } else if (page.height == 0) {
            if (page.direction.equals("NEWER")) {
                currentEntryIndex = page.lastIndex;
                // NEWER selects the last entry and shows it on the bottom row. For example,
                // lastIndex 30 and step 10 give a start of 21.
                navIndex = Math.max(0, page.lastIndex - step + 1);
                resultStart = navIndex;
            } else {
                if (currentPage != null && currentPage.lastIndex - step < 0) {
                    currentEntryIndex = step;
                    navIndex = Math.min(step, page.lastIndex - step + 1);
                    resultStart = navIndex;
                } else {
                    navIndex = 0;
                    resultStart = 0;
                    currentEntryIndex = 0;
                }
                // The folder's item list is replaced by at most count ids from the page.
                ItemRecord activeTab = getCurrentFolder();
                if (activeTab != null) {
                    activeTab.items.removeAllElements();
                    int minMeta = Math.min(count, page.entries.size());
                    for (int i = 0; i < minMeta; i++) {
                        activeTab.items.addElement(page.entries.elementAt(i));
                    }
                }
            }
        } else if (page.direction.equals("NEWER")) {
            currentEntryIndex = page.anchorIndex - step - 1;
            navIndex = Math.max(0, currentEntryIndex - step + 1);
            resultStart = navIndex;
        } else {
            currentEntryIndex = page.anchorIndex + step + 1;
            if (currentEntryIndex >= page.entries.size()) {
                // Past the end of the list, the selection wraps to the first entry.
                currentEntryIndex = 0;
            }
            navIndex = Math.max(0, page.lastIndex - step + 1);
            navIndex = Math.min(navIndex, currentEntryIndex);
            resultStart = navIndex;
        }
        // Every id in entries must have an ItemData in the cache. An empty list sets the
        // selection to 0.
        selectedMessage = (page.entries.size() <= 0) ? 0 : ((ItemData) ResourceCache.get((Integer)page.entries.elementAt(currentEntryIndex))).id;
        currentPage = page;
    }
    
    /** Open a page ( show its items in correct position ) */
    public static void openPage(int topIndex) {
        ItemRecord activeTab = getCurrentFolder();
        ConfigRecord newPage = new ConfigRecord((byte)10);
        Vector encodedMeta = activeTab.items; // page items
        newPage.entries = encodedMeta;
        // For example, topIndex 12 with 20 items gives entryCount 11, lastIndex 10 and hasOlder
        // true. With 5 items it gives entryCount 5, lastIndex 4 and hasOlder false. When
        // entryCount <= 0, newestEntryId and oldestEntryId are not set.
        newPage.entryCount = Math.min(topIndex - 1, encodedMeta.size());
        newPage.height = 0;
        newPage.anchorIndex = -1;
        newPage.firstIndex = 0;
        if (newPage.entryCount > 0) {
            newPage.newestEntryId = ((ItemData)ResourceCache.get((Integer)encodedMeta.elementAt(0))).id;
        }
        newPage.hasNewer = false;
        newPage.lastIndex = Math.min(topIndex - 2, encodedMeta.size() - 1);
        if (newPage.entryCount > 0) {
            newPage.oldestEntryId = ((ItemData)ResourceCache.get((Integer)encodedMeta.elementAt(newPage.lastIndex))).id;
        }
        newPage.hasOlder = encodedMeta.size() >= topIndex;
        newPage.direction = "OLDER";
        currentPage = newPage;
        
        resultStart = 0;
        // The previous selection is restored by matching id. If no entry matches,
        // currentEntryIndex keeps its old value.
        if (selectedMessage != 0) {
            for (int i = 0; i <= newPage.lastIndex; i++) {
                ItemData d = (ItemData)ResourceCache.get((Integer)encodedMeta.elementAt(i));
                if (d.id == selectedMessage) {
                    currentEntryIndex = i;
                    break;
                }
            }
        } else {
            currentEntryIndex = 0;
            // With no earlier selection, the first entry's id becomes the selection.
            selectedMessage = newPage.newestEntryId;
        }
        
        int id = newPage.getId();
        ResourceCache.put(id, newPage);
    }
    
    /** Move current column to absolute position/index on screen */
    public static boolean selectPosition(int pos) {
        boolean repaint = false;
        if (pos >= currentPage.firstIndex && pos <= currentPage.lastIndex) {
            int startIndex;
            if (pos < resultStart) {
                // Scrolling up puts pos on the bottom row. For example, visibleRows 5 and pos 7
                // give a start of 3.
                startIndex = Math.max(currentPage.firstIndex, pos - visibleRows + 1);
            } else if (pos >= resultStart + visibleRows) {
                // Scrolling down puts pos on the top row unless that would pass the page end. For
                // example, lastIndex 20, visibleRows 5 and pos 12 give 12.
                startIndex = Math.max(0, currentPage.lastIndex - visibleRows + 1);
                startIndex = Math.min(startIndex, pos);
            } else {
                startIndex = resultStart;
            }
            resultStart = startIndex;
            currentEntryIndex = pos;

            ItemData d;
            if ((d = (ItemData)ResourceCache.get((Integer)currentPage.entries.elementAt(currentEntryIndex))) != null) {
                selectedMessage = d.id;
            }
        } else {
            // true when a neighbouring page exists in that direction
            repaint = pos < currentPage.firstIndex && currentPage.hasNewer
                    || pos > currentPage.lastIndex && currentPage.hasOlder;
        }
        // An in-range move returns false.
        return repaint;
    }
}
