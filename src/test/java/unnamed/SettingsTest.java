package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.CodecTest.join;
import static unnamed.Phone.*;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** StoreSettings' date format and saved state, ResourceLoader's text format. */
public class SettingsTest {
    /** The app with a login ticket in its properties; the stand-in refuses it, and the app then rests on its notice. */
    @BeforeClass
    public static void begin() throws Exception {
        stopServer();
        start(true, "TJ-Auth: T1");
        // The refusal shows as a PromptForm on top with PageState.ticket cleared.
        await(() -> top() instanceof PromptForm && PageState.ticket == null, "the notice on the refused ticket");
        exit();
    }

    @AfterClass
    public static void end() {
        stopServer();
    }

    /**
     * The month is zero-based, as in Calendar, so 2 is March; clear() also zeroes the
     * milliseconds.
     */
    static Date utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTime();
    }

    /**
     * Each call sets a fresh mailbox with a one-hour timeOffset and drops PageState.calendar. The
     * bare formatDate calls that follow reuse the last one set.
     */
    static String format(String zone, Date date, String pattern) {
        PageState.mailbox = new ExtendedItemRecord();
        PageState.mailbox.timeZone = zone;
        PageState.mailbox.timeOffset = 3600000;
        PageState.calendar = null;
        return StoreSettings.formatDate(date, pattern);
    }

    @Test
    public void formatDateFillsEachPatternLetterInTheMailboxZoneOrAddsTheOffsetToGmt() {
        StoreSettings.isGmt = false;
        Date date = utc(2009, 2, 5, 7, 4, 9);
        // 07:04:09 UTC on 5 March fills each letter with or without padding; "--" comes out as a
        // single "-".
        assertEquals("5.3.2009 7:4:9 05.03 07:04:09 Mar 7 am -", format("UTC", date, "d.M.yyyy H:m:s dd.MM HH:mm:ss MMM h a --"));
        // 19:00 gives "07 pm", and both 00:30 and 12:00 give 12 on the twelve-hour clock.
        assertEquals("07 pm 12 am 12 pm", StoreSettings.formatDate(utc(2009, 2, 5, 19, 0, 0), "hh a ")
            + StoreSettings.formatDate(utc(2009, 2, 5, 0, 30, 0), "h a ")
            + StoreSettings.formatDate(utc(2009, 2, 5, 12, 0, 0), "h a"));
        StringBuilder months = new StringBuilder();
        for (int month = 0; month < 12; month++) {
            months.append(StoreSettings.formatDate(utc(2009, month, 10, 12, 0, 0), "MMM "));
        }
        assertEquals("Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec ", months.toString());
        // Tokyo is UTC+9, so 07:04 becomes 16:04; "GMT" instead adds the mailbox's one-hour
        // offset, giving 08:04.
        assertEquals("16:04", format("Asia/Tokyo", date, "HH:mm"));
        assertEquals("08:04", format("GMT", date, "HH:mm"));
    }

    @Test
    public void formatTextPutsTheArgumentForPercent0AndTheNextCharacterForAnyOtherPercent() throws Exception {
        assertEquals("Entries of bob", ResourceLoader.formatText(235, "bob"));
        Field texts = ResourceLoader.class.getDeclaredField("texts");
        texts.setAccessible(true);
        ((String[]) texts.get(null))[0] = "%0: 100%% %x%0";
        assertEquals("bob: 100% xbob", ResourceLoader.formatText(0, "bob"));
    }

    @Test
    public void aStyleThatNoFontServesIsNotKeptSoLaterStylesStillLoad() {
        assertNull(ResourceLoader.getStyle(9999, 1));
        assertEquals(-2, ResourceLoader.getStyle(-2, 0x123456).styleId);
    }

    @Test
    public void savedStateLoadsBackAndTheLoginTicketOfTheAppPropertiesServesOnlyWithoutUserAndTicket() throws Exception {
        StoreSettings.userName = "alice";
        StoreSettings.password = "pw";
        StoreSettings.rememberPassword = true;
        StoreSettings.lastView = 3;
        StoreSettings.folderId = 40;
        StoreSettings.groupId = 5;
        StoreSettings.selectedIndex = 2;
        StoreSettings.filter = "comments";
        StoreSettings.viewFilter = "ct";
        StoreSettings.promptedVersion = "sun";
        StoreSettings.lastUpdate = new Date(86400000L);
        StoreSettings.tourDone = StoreSettings.keysTipSeen = true;
        StoreSettings.entryTipSeen = StoreSettings.noFriendsTipSeen = false;
        StoreSettings.session = CodecTest.rec(21, 12, "TICKET");
        // The second save leaves 8 records with the next id 9, so it rewrites records 1 to 8
        // instead of adding more.
        StoreSettings.saveState();
        StoreSettings.saveState();
        RecordStore store = RecordStore.openRecordStore("radar", false);
        assertEquals(8, store.getNumRecords());
        assertEquals("records 1-8, again after a second save", 9, store.getNextRecordID());
        store.closeRecordStore();

        StoreSettings.reset();
        // These are cleared so that loadState must refill them from the app properties, where
        // Radar-Verify "0" loads as false.
        StoreSettings.userName = StoreSettings.serverUrl = StoreSettings.appVersion = StoreSettings.userAgent = null;
        StoreSettings.partnerId = 0;
        StoreSettings.loadState();
        assertEquals("alice pw true 3 40 5 2 comments ct sun 86400000 true false true false TICKET",
            join(StoreSettings.userName, StoreSettings.password, StoreSettings.rememberPassword, StoreSettings.lastView,
            StoreSettings.folderId, StoreSettings.groupId, StoreSettings.selectedIndex, StoreSettings.filter,
            StoreSettings.viewFilter, StoreSettings.promptedVersion, StoreSettings.lastUpdate.getTime(), StoreSettings.tourDone,
            StoreSettings.entryTipSeen, StoreSettings.keysTipSeen, StoreSettings.noFriendsTipSeen, StoreSettings.ticket));
        assertEquals("http://127.0.0.1:" + server.port() + " 1 1.0 MicroEmulator false", join(StoreSettings.serverUrl,
            StoreSettings.partnerId, StoreSettings.appVersion, StoreSettings.userAgent, StoreSettings.radarVerify));

        StoreSettings.session = null;
        // An empty user name with no session saved lets the properties' ticket T1 load.
        StoreSettings.userName = "";
        StoreSettings.saveState();
        StoreSettings.ticket = null;
        StoreSettings.loadState();
        assertEquals("an empty user name loads, and so does what follows it", "[] pw 3",
            join("[" + StoreSettings.userName + "]", StoreSettings.password, StoreSettings.lastView));
        assertEquals("T1", StoreSettings.ticket);
        assertTrue(StoreSettings.rememberPassword);

        // Once a user name is saved again, the properties' ticket is not taken.
        StoreSettings.userName = "alice";
        StoreSettings.rememberPassword = false;
        StoreSettings.saveState();
        StoreSettings.ticket = null;
        StoreSettings.loadState();
        assertNull(StoreSettings.ticket);
        assertFalse(StoreSettings.rememberPassword);
    }
}
