package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Uses the same id layout as ItemRecord over a longer record.
 */
public final class ExtendedItemRecord implements Loadable {

    private int flags;
    private byte kind;
    public int code;
    public String label;
    public String caption;
    public String description;
    public String hint;
    public int level;
    public Vector items;
    public Vector options;
    public String unit;
    public int count;
    public boolean enabled;
    public boolean visible;
    public boolean required;
    public Vector children;
    public String tag;
    public String url;
    public int priority;
    public Vector extras;
    public String note;
    public String latestQuery;

    public ExtendedItemRecord() {
    }

    public ExtendedItemRecord(byte kind) {
        this.kind = kind;
    }

    public final Integer getId() {
        // Kind fills the top byte and code the low 24 bits, so kind 3 with code 0x10 gives
        // 0x03000010.
        return new Integer((kind << 24) | (code & 0x00FFFFFF));
    }

    public final Integer getParentId() {
        // Same layout as getId, with the low 24 bits of flags instead of code.
        return new Integer((kind << 24) | (flags & 0x00FFFFFF));
    }

    /**
     * Reads strictly in stream order. The dropped int after code, the two dates and the boolean
     * after hint must still be read, or every following field is misaligned.
     */
    public final int readFrom(InputStream in) throws IOException {
        // The returned value is this first byte; InputStream.read gives -1 at end of stream.
        int fmt = in.read();
        this.flags = SerialReader.readVarInt(in);
        this.code = SerialReader.readInt(in);
        SerialReader.readInt(in);
        this.label = SerialReader.readString(in);
        SerialReader.readDate(in);
        SerialReader.readDate(in);
        this.caption = SerialReader.readString(in);
        this.description = SerialReader.readString(in);
        this.hint = SerialReader.readString(in);
        SerialReader.readBoolean(in);
        this.level = SerialReader.readInt(in);
        this.items = SerialReader.readVector(in);
        this.options = SerialReader.readVector(in);
        this.unit = SerialReader.readString(in);
        this.count = SerialReader.readInt(in);
        this.enabled = SerialReader.readBoolean(in);
        this.visible = SerialReader.readBoolean(in);
        this.required = SerialReader.readBoolean(in);
        this.children = SerialReader.readVector(in);
        this.tag = SerialReader.readString(in);
        this.url = SerialReader.readString(in);
        this.priority = SerialReader.readInt(in);
        this.extras = SerialReader.readVector(in);
        this.note = SerialReader.readString(in);
        this.latestQuery = SerialReader.readString(in);
        return fmt;
    }

    /**
     * Only these four vectors are resolved, and only after readFrom has filled them.
     */
    public final void resolveRefs(Hashtable ht) {
        this.items = SerialReader.resolveRefs(ht, this.items);
        this.options = SerialReader.resolveRefs(ht, this.options);
        this.children = SerialReader.resolveRefs(ht, this.children);
        this.extras = SerialReader.resolveRefs(ht, this.extras);
    }
}
