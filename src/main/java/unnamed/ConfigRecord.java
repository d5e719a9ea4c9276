package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigRecord implements Loadable {
	public int id;
	public int flags;
	public String title;
	public int width;
	public int height;
	public Vector entries;
	public int originX;
	public int originY;
	public boolean enabled;
	public boolean visible;
	public int rowCount;
	public int columnCount;

	private byte type;
	private int version;

	public ConfigRecord() {}

	public ConfigRecord(byte type) {
		this.type = type;
	}

	public final Integer getId() {
		// Type goes in the top byte and only the low 24 bits of id are kept. Type 3 with id
		// 0x01000005 gives 0x03000005.
		return new Integer((type << 24) | (id & 0xFFFFFF));
	}

	public final Integer getParentId() {
		return new Integer((type << 24) | (version & 0xFFFFFF));
	}

	public final int readFrom(InputStream stream) throws IOException {
		// The leading byte is returned, not stored into type. It is -1 at end of stream.
		int rawType = stream.read();

		// Fields must be read in the exact order they were written.
		version = SerialReader.readVarInt(stream);
		id = SerialReader.readInt(stream);
		flags = SerialReader.readInt(stream);
		title = SerialReader.readString(stream);
		width = SerialReader.readInt(stream);
		height = SerialReader.readInt(stream);
		entries = SerialReader.readVector(stream);
		originX = SerialReader.readInt(stream);
		originY = SerialReader.readInt(stream);
		enabled = SerialReader.readBoolean(stream);
		visible = SerialReader.readBoolean(stream);
		rowCount = SerialReader.readInt(stream);
		columnCount = SerialReader.readInt(stream);
		// Read and discarded so the stream ends after this record.
		SerialReader.readInt(stream);
		return rawType;
	}

	public final void resolveRefs(Hashtable map) {
		entries = SerialReader.resolveRefs(map, entries);
	}
}
