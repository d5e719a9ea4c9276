/*
 * Holds a shorter record that starts with the same header as the extended one. readFrom reads the
 * leading byte, recordId, code, a dropped int, label and two dropped dates, then items, rank and
 * entryCount. resolveRefs afterwards replaces items using a Hashtable supplied by the caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemRecord implements Loadable {

    private int recordId;
    private byte kind;
    public int code;
    public String label;
    public Vector items;
    public int rank;
    public int entryCount;

    public ItemRecord() {
    }

    public ItemRecord(byte kind) {
        this.kind = kind;
    }

    public final Integer getId() {
        return new Integer((kind << 24) | (code & 0x00FFFFFF));
    }

    public final Integer getRefKey() {
        // Same layout as getId, with the low 24 bits of recordId instead of code.
        return new Integer((kind << 24) | (recordId & 0x00FFFFFF));
    }

    public final int readFrom(InputStream in) throws IOException {
        int valueCount = in.read();
        this.recordId = SerialReader.readVarInt(in);
        this.code = SerialReader.readInt(in);
        // The dropped int and dates must still be read so that items, rank and entryCount line up
        // with the stream.
        SerialReader.readInt(in);
        this.label = SerialReader.readString(in);
        SerialReader.readDate(in);
        SerialReader.readDate(in);
        this.items = SerialReader.readVector(in);
        this.rank = SerialReader.readInt(in);
        this.entryCount = SerialReader.readInt(in);
        return valueCount;
    }

    public final void resolveRefs(Hashtable ht) {
        this.items = SerialReader.resolveRefs(ht, this.items);
    }
}
