/*
 * Holds app-wide settings as static fields and saves them to, and restores them from, the "radar"
 * record store. saveState deletes and recreates the store, then adds records in a fixed order:
 * version byte, user name, password, remember flag, view state, prompted version with last update,
 * four tip flags, and an optional session string. loadState sets defaults, reads the same records
 * back by ids 1 to 8, then overlays values from application properties. getTabTitle picks a title
 * from the folder, group and filter shared through PageState. formatDate renders a Date with a
 * small pattern language, using a calendar and month table built lazily on first use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import net.bridatro.midp.Radar;

public final class StoreSettings extends PageState {
    /**
     * Twelve month texts indexed by the Calendar month value 0–11; stays null until the first
     * formatDate call builds it.
     */
    public static String[] monthNames;
    /**
     * Set when the mailbox time zone resolves to the ID "GMT"; formatDate then adds
     * mailbox.timeOffset to the time itself.
     */
    public static boolean isGmt;
    public static int intSetting;
    /**
     * Saved and restored as the fourth int of record 5.
     */
    public static int selectedIndex;
    public static String textSetting;
    /**
     * This and the next three flags are stored as one byte each in record 7, with 1 meaning true;
     * reset clears all four.
     */
    public static boolean tourDone;
    public static boolean entryTipSeen;
    public static boolean keysTipSeen;
    public static boolean noFriendsTipSeen;
    public static int backView;
    /**
     * Offset of the first gallery entry shown; ThreadListScreen moves it by 4 only after a page
     * request succeeds.
     */
    public static int galleryOffset;
    public static String lastTitle;
    
    /**
     * Returns an empty string whenever no case matches or a cache lookup finds nothing. For the
     * mailbox folder, "comments" gives text 236, "all" gives 240, and any other filter gives "".
     * For folder 0 with a group set, it formats text 235 with the group label in upper case.
     * Otherwise the filter picks 239 or 238. Any other folder formats text 235 with that folder's
     * label.
     */
    public static String getTabTitle() {
        String string = "";
        int n = 0;
        if (PageState.folderId == PageState.mailbox.folderId) {
            if (PageState.filter.equals("comments")) {
                n = 236;
            }
            else {
                if (!PageState.filter.equals("all")) {
                    return string;
                }
                n = 240;
            }
        }
        else if (PageState.folderId == 0) {
            if (PageState.groupId != 0) {
                final RecordEntry recordEntry;
                // The group record comes from cache kind 11 by group id; a miss leaves the result
                // empty.
                if ((recordEntry = (RecordEntry)ResourceCache.getByKey(11, PageState.groupId)) != null) {
                    string = ResourceLoader.formatText(235, recordEntry.label.toUpperCase());
                }
                return string;
            }
            if (PageState.filter.equals("all")) {
                n = 239;
            }
            else if (PageState.filter.equals("comments")) {
                n = 238;
            }
        }
        else {
            final ItemRecord itemRecord;
            // The folder record comes from cache kind 2; a miss returns "" without reaching
            // getText.
            if ((itemRecord = (ItemRecord)ResourceCache.getByKey(2, PageState.folderId)) == null) {
                return string;
            }
            n = 235;
            string = ResourceLoader.formatText(n, itemRecord.label);
            return string;
        }
        // Only the mailbox and folder-0 branches get here; in the folder-0 branch a filter other
        // than "all" or "comments" leaves n at 0, so getText(0) is returned.
        string = ResourceLoader.getText(n);
        return string;
    }
    
    /**
     * Clears the shared page state, then the four tip flags, so the next saveState writes zeros
     * into record 7.
     */
    public static void reset() {
        PageState.reset();
        StoreSettings.tourDone = false;
        StoreSettings.entryTipSeen = false;
        StoreSettings.keysTipSeen = false;
        StoreSettings.noFriendsTipSeen = false;
    }
    
    /**
     * Pattern letters M, d, y, H, h, m, a and s each become a calendar field; any other character
     * is copied. For day 5, hour 9 and minute 7, the pattern "dd HH:mm" yields "05 09:07", while
     * "d H:m" yields "5 9:7".
     */
    public static String formatDate(final Date date, final String s) {
        // The calendar and month table are built only once, so the mailbox time zone is read only
        // on the first call while calendar is null.
        if (PageState.calendar == null) {
            final TimeZone timeZone;
            if ((timeZone = TimeZone.getTimeZone(PageState.mailbox.timeZone)).getID().equals("GMT")) {
                StoreSettings.isGmt = true;
            }
            PageState.calendar = Calendar.getInstance(timeZone);
            // Each array position is the Calendar month value it names, so reordering these
            // entries changes which name prints for each month.
            StoreSettings.monthNames = new String[] { ResourceLoader.getText(198), ResourceLoader.getText(197), ResourceLoader.getText(201), ResourceLoader.getText(194), ResourceLoader.getText(202), ResourceLoader.getText(200), ResourceLoader.getText(199), ResourceLoader.getText(195), ResourceLoader.getText(205), ResourceLoader.getText(204), ResourceLoader.getText(203), ResourceLoader.getText(196) };
        }
        // a GMT zone means the offset has to be applied by hand
        if (StoreSettings.isGmt) {
            PageState.calendar.setTime(new Date(date.getTime() + PageState.mailbox.timeOffset));
        }
        else {
            PageState.calendar.setTime(date);
        }
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        final int length = s.length();
        // each run of the same pattern letter is one field; its length picks the form
        while (i < length) {
            char char1;
            int n;
            // Consumes a whole run of one character: for "MMM", char1 is 'M', n becomes 3 and i
            // moves past the run.
            for (char1 = s.charAt(i++), n = 1; i < length && s.charAt(i) == char1; ++i, ++n) {}
            if (char1 == 'M') {
                final int value = PageState.calendar.get(2);
                // Three or more M print the month name. One M prints the 1-based number as is, and
                // two pad it, so month value 2 prints "3" or "03".
                if (n >= 3) {
                    sb.append(StoreSettings.monthNames[value]);
                }
                else {
                    final int n2 = value + 1;
                    if (n > 1 && n2 < 10) {
                        sb.append('0');
                    }
                    sb.append(n2);
                }
            }
            else if (char1 == 'd') {
                final int value2 = PageState.calendar.get(5);
                if (n > 1 && value2 < 10) {
                    sb.append('0');
                }
                sb.append(value2);
            }
            else if (char1 == 'y') {
                int value3;
                // One or two y print the year modulo 100 without padding, so a year ending in 05
                // prints "5".
                if (n <= 2) {
                    value3 = PageState.calendar.get(1) % 100;
                }
                else {
                    value3 = PageState.calendar.get(1);
                }
                sb.append(value3);
            }
            else if (char1 == 'H') {
                final int value4 = PageState.calendar.get(11);
                if (n > 1 && value4 < 10) {
                    sb.append('0');
                }
                sb.append(value4);
            }
            else if (char1 == 'h') {
                int value5;
                // Calendar field 10 runs 0–11; 0 is shown as 12, so both midnight and noon print
                // 12.
                if ((value5 = PageState.calendar.get(10)) == 0) {
                    value5 = 12;
                }
                if (n > 1 && value5 < 10) {
                    sb.append('0');
                }
                sb.append(value5);
            }
            else if (char1 == 'm') {
                final int value6 = PageState.calendar.get(12);
                if (n > 1 && value6 < 10) {
                    sb.append('0');
                }
                sb.append(value6);
            }
            else if (char1 == 'a') {
                // The run length is ignored; text 305 is used from hour 12 of the day on, and text
                // 304 before that.
                sb.append(ResourceLoader.getText((PageState.calendar.get(11) >= 12) ? 305 : 304));
            }
            else if (char1 == 's') {
                final int value7 = PageState.calendar.get(13);
                if (n > 1 && value7 < 10) {
                    sb.append('0');
                }
                sb.append(value7);
            }
            else {
                // A run of the same literal character appends one copy only, so "::" prints ":".
                sb.append(char1);
            }
        }
        return sb.toString();
    }
    
    /**
     * Deletes the store first so the new store's record ids start again at 1 and line up with the
     * fixed ids loadState reads. The record order below must therefore stay the same as
     * loadState's reads.
     */
    public static void saveState() {
        try {
            // A failed delete, such as when no store exists yet, is ignored and the open below
            // creates the store.
            RecordStore.deleteRecordStore("radar");
        }
        catch (Exception ex) {}
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("radar", true);
            // record 1 holds the store format version
            byte[] bytes = { 2 };
            open.addRecord(bytes, 0, bytes.length);
            // getBytes uses the platform default encoding; an empty name or password becomes a
            // zero-length record, which loadState maps back to "".
            bytes = StoreSettings.userName.getBytes();
            open.addRecord(bytes, 0, bytes.length);
            bytes = StoreSettings.password.getBytes();
            open.addRecord(bytes, 0, bytes.length);
            bytes = new byte[1];
            if (StoreSettings.rememberPassword) {
                bytes[0] = 1;
            }
            open.addRecord(bytes, 0, 1);
            // Record 5 is four ints followed by two UTF strings, read back by loadState in the
            // same order.
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(StoreSettings.lastView);
            dataOutputStream.writeInt(StoreSettings.folderId);
            dataOutputStream.writeInt(StoreSettings.groupId);
            dataOutputStream.writeInt(StoreSettings.selectedIndex);
            dataOutputStream.writeUTF(StoreSettings.filter);
            dataOutputStream.writeUTF(StoreSettings.viewFilter);
            bytes = byteArrayOutputStream.toByteArray();
            open.addRecord(bytes, 0, bytes.length);
            final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream2;
            (dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2)).writeUTF(PageState.promptedVersion);
            dataOutputStream2.writeLong(StoreSettings.lastUpdate.getTime());
            bytes = byteArrayOutputStream2.toByteArray();
            open.addRecord(bytes, 0, bytes.length);
            bytes = new byte[4];
            if (StoreSettings.tourDone) {
                bytes[0] = 1;
            }
            if (StoreSettings.entryTipSeen) {
                bytes[1] = 1;
            }
            if (StoreSettings.keysTipSeen) {
                bytes[2] = 1;
            }
            if (StoreSettings.noFriendsTipSeen) {
                bytes[3] = 1;
            }
            open.addRecord(bytes, 0, bytes.length);
            // Record 8 is written only when a session exists; without it loadState's read of
            // record 8 fails and ticket is left as it was.
            if (StoreSettings.session != null) {
                bytes = StoreSettings.session.getString((byte)0).getBytes();
                open.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (Exception ex2) {
            // An exception stops any remaining records from being added; the store is still closed
            // in finally.
            ex2.printStackTrace();
        }
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (Exception ex3) {}
            }
        }
    }
    
    /**
     * Defaults are set before reading, so a missing store, a wrong version or a failed read leaves
     * every field not yet read at its default. Reads stop at the first failure. The application
     * properties below are applied whatever happened with the store.
     */
    public static void loadState() {
        // jpg is used when the /37 image resource can be loaded
        try {
            Image.createImage("/37");
            StoreSettings.imageFormat = "jpg";
        }
        catch (Exception ex) {}
        StoreSettings.userName = "";
        StoreSettings.password = "";
        PageState.lastView = 7;
        PageState.folderId = 0;
        StoreSettings.groupId = 0;
        StoreSettings.selectedIndex = 0;
        StoreSettings.filter = "all";
        StoreSettings.viewFilter = "pt";
        StoreSettings.promptedVersion = "";
        StoreSettings.lastUpdate = new Date(0L);
        RecordStore open = null;
        try {
            // Passing false does not create the store; if it is absent this throws and all
            // defaults stay.
            open = RecordStore.openRecordStore("radar", false);
            byte[] array = open.getRecord(1);
            // The version byte must equal the 2 written by saveState, otherwise nothing more is
            // read.
            if (array[0] != 2) {
                throw new Exception("Incompatible store format.");
            }
            // A record saved with zero bytes reads back as null, which maps to an empty user name
            // or password.
            array = open.getRecord(2);
            StoreSettings.userName = ((array == null) ? "" : new String(array));
            byte[] record = open.getRecord(3);
            StoreSettings.password = ((record == null) ? "" : new String(record));
            array = open.getRecord(4);
            // Record 4 holds a single byte, and 1 means remember the password.
            StoreSettings.rememberPassword = (array[0] == 1);
            record = open.getRecord(5);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            StoreSettings.lastView = dataInputStream.readInt();
            StoreSettings.folderId = dataInputStream.readInt();
            StoreSettings.groupId = dataInputStream.readInt();
            StoreSettings.selectedIndex = dataInputStream.readInt();
            StoreSettings.filter = dataInputStream.readUTF();
            StoreSettings.viewFilter = dataInputStream.readUTF();
            dataInputStream.close();
            record = open.getRecord(6);
            final DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(record));
            StoreSettings.promptedVersion = dataInputStream2.readUTF();
            StoreSettings.lastUpdate = new Date(dataInputStream2.readLong());
            dataInputStream2.close();
            array = open.getRecord(7);
            StoreSettings.tourDone = (array[0] == 1);
            StoreSettings.entryTipSeen = (array[1] == 1);
            StoreSettings.keysTipSeen = (array[2] == 1);
            StoreSettings.noFriendsTipSeen = (array[3] == 1);
            array = open.getRecord(8);
            // Record 8 exists only if a session was present when the store was saved.
            StoreSettings.ticket = new String(array);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (Exception ex3) {}
            }
        }
        StoreSettings.serverUrl = Radar.readAppProperty("Wirmi-Default");
        // The "TJ-Auth" ticket is used only when no ticket was stored and the user name is empty. A
        // nonempty ticket sets rememberPassword.
        if (StoreSettings.ticket == null && StoreSettings.userName.equals("")) {
            StoreSettings.ticket = Radar.readAppProperty("TJ-Auth");
            if (StoreSettings.ticket != null && !StoreSettings.ticket.equals("")) {
                StoreSettings.rememberPassword = true;
            }
        }
        StoreSettings.appVersion = Radar.readAppProperty("MIDlet-Version");
        final String appProperty;
        // Only a nonzero integer sets radarVerify; nothing here sets it false. This parseInt is
        // outside any try, so a non-numeric value raises NumberFormatException from loadState.
        if ((appProperty = Radar.readAppProperty("Radar-Verify")) != null && Integer.parseInt(appProperty) != 0) {
            StoreSettings.radarVerify = true;
        }
        StoreSettings.userAgent = Radar.readAppProperty("UserAgent");
        // A missing or non-numeric "PartnerId" leaves partnerId at 0.
        try {
            StoreSettings.partnerId = Integer.parseInt(Radar.readAppProperty("PartnerId"));
        }
        catch (Exception ex) {
            StoreSettings.partnerId = 0;
        }
    }
}
