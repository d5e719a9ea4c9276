package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Only mediaId, key, data, width and height are kept. The other fields are read just to move past
 * them.
 */
public final class Chunk implements Loadable {
    private int key;
    private byte type;
    public int mediaId;
    public byte[] data;
    public int width;
    public int height;

    public Chunk() { }

    public Chunk(byte t) {
        type = t;
    }

    /**
     * The type goes in the top 8 bits and the low 24 bits of mediaId go below it. Type 2 with mediaId
     * 0x1234 gives 0x02001234. Ids above 0xFFFFFF lose their high bits.
     */
    public final Integer getId() {
        return new Integer((type << 24) | (mediaId & 0xFFFFFF));
    }

    public final Integer getRefKey() {
        return new Integer((type << 24) | (key & 0xFFFFFF));
    }

    /**
     * Fields must be read in exactly this order. The returned valueCount is the first byte, or -1 if
     * the stream had already ended.
     */
    public final int readFrom(InputStream in) throws IOException {
        int valueCount = in.read();
        key = SerialReader.readVarInt(in);
        mediaId = SerialReader.readInt(in);
        // Fields read without being kept are skipped to stay in step with the stream.
        SerialReader.readInt(in);
        SerialReader.readString(in);
        SerialReader.readInt(in);
        SerialReader.readInt(in);
        SerialReader.readInt(in);
        SerialReader.readInt(in);
        SerialReader.readInt(in);
        SerialReader.readInt(in);
        SerialReader.readString(in);
        data = SerialReader.readBytes(in);
        SerialReader.readInt(in);
        SerialReader.readInt(in);
        width = SerialReader.readInt(in);
        height = SerialReader.readInt(in);
        return valueCount;
    }

    public final void resolveRefs(Hashtable table) { }
}
