/*
 * Holds one record decoded from a stream. readFrom fills the fields in a fixed order, and
 * afterwards resolveRefs passes each of the four Vector fields through SerialReader.resolveRefs
 * with a Hashtable supplied by the caller. getId and getRefKey both pack kind into the top 8 bits
 * of an Integer key, taking the low 24 bits from code or from recordId, so equal numbers of
 * different kinds give different keys.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ExtendedItemRecord implements Loadable {

    private int recordId;
    private byte kind;
    public int code;
    public String label;
    public String email;
    public String fullName;
    public String phone;
    public int folderId;
    public Vector items;
    public Vector groups;
    public String timeZone;
    public int count;
    public boolean allowEmail;
    public boolean allowFriendRequests;
    public boolean allowSubscriptions;
    public Vector children;
    public String tag;
    public String uploadAddress;
    public int timeOffset;
    public Vector extras;
    public String note;
    public String latestVersion;

    public ExtendedItemRecord() {
    }

    public ExtendedItemRecord(byte kind) {
        this.kind = kind;
    }

    /**
     * Example: kind 3 and code 0x01000005 give 0x03000005 because the top byte of code is masked
     * off, so two codes that differ only there map to the same key.
     */
    public final Integer getId() {
        return new Integer((kind << 24) | (code & 0x00FFFFFF));
    }

    public final Integer getRefKey() {
        // Same layout as getId, with the low 24 bits of recordId instead of code.
        return new Integer((kind << 24) | (recordId & 0x00FFFFFF));
    }

    /**
     * Reads strictly in stream order. The dropped int after code, the two dates and the boolean
     * after phone must still be read, or every following field is misaligned.
     */
    public final int readFrom(InputStream in) throws IOException {
        // The leading byte is returned as read and is not checked here; at end of stream
        // InputStream.read gives -1, which is passed on to the caller.
        int valueCount = in.read();
        this.recordId = SerialReader.readVarInt(in);
        this.code = SerialReader.readInt(in);
        SerialReader.readInt(in);
        this.label = SerialReader.readString(in);
        SerialReader.readDate(in);
        SerialReader.readDate(in);
        this.email = SerialReader.readString(in);
        this.fullName = SerialReader.readString(in);
        this.phone = SerialReader.readString(in);
        SerialReader.readBoolean(in);
        this.folderId = SerialReader.readInt(in);
        this.items = SerialReader.readVector(in);
        this.groups = SerialReader.readVector(in);
        this.timeZone = SerialReader.readString(in);
        this.count = SerialReader.readInt(in);
        this.allowEmail = SerialReader.readBoolean(in);
        this.allowFriendRequests = SerialReader.readBoolean(in);
        this.allowSubscriptions = SerialReader.readBoolean(in);
        this.children = SerialReader.readVector(in);
        this.tag = SerialReader.readString(in);
        this.uploadAddress = SerialReader.readString(in);
        this.timeOffset = SerialReader.readInt(in);
        this.extras = SerialReader.readVector(in);
        this.note = SerialReader.readString(in);
        this.latestVersion = SerialReader.readString(in);
        return valueCount;
    }

    /**
     * Call this only after readFrom, because it works on the Vectors that readFrom stored; each
     * field is replaced by whatever SerialReader.resolveRefs returns for it.
     */
    public final void resolveRefs(Hashtable ht) {
        this.items = SerialReader.resolveRefs(ht, this.items);
        this.groups = SerialReader.resolveRefs(ht, this.groups);
        this.children = SerialReader.resolveRefs(ht, this.children);
        this.extras = SerialReader.resolveRefs(ht, this.extras);
    }
}
