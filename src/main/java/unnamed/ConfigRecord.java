/*
 * Reads one serialized record from a stream into public fields and builds packed hashtable keys
 * for it. readFrom consumes the values in a fixed order that must match the writer, and
 * resolveRefs is meant to run afterwards to replace the raw entries vector with values looked up
 * in a shared map.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigRecord implements Loadable {
	public int id;
	public int entryCount;
	public String direction;
	public int anchorIndex;
	public int height;
	public Vector entries;
	public int firstIndex;
	public int lastIndex;
	public boolean hasNewer;
	public boolean hasOlder;
	public int newestEntryId;
	public int oldestEntryId;

	private byte type;
	private int recordId;

	public ConfigRecord() {}

	public ConfigRecord(byte type) {
		this.type = type;
	}

	public final Integer getId() {
		// The type goes in the top 8 bits and the low 24 bits of the id below it, so type 3 with
		// id 0x1000005 gives 0x03000005, the same key as id 5.
		return new Integer((type << 24) | (id & 0xFFFFFF));
	}

	public final Integer getRefKey() {
		return new Integer((type << 24) | (recordId & 0xFFFFFF));
	}

	public final int readFrom(InputStream stream) throws IOException {
		// This leading byte is only returned to the caller, and it is -1 if the stream is already
		// at its end.
		int valueCount = stream.read();

		recordId = SerialReader.readVarInt(stream);
		id = SerialReader.readInt(stream);
		entryCount = SerialReader.readInt(stream);
		direction = SerialReader.readString(stream);
		anchorIndex = SerialReader.readInt(stream);
		height = SerialReader.readInt(stream);
		entries = SerialReader.readVector(stream);
		firstIndex = SerialReader.readInt(stream);
		lastIndex = SerialReader.readInt(stream);
		hasNewer = SerialReader.readBoolean(stream);
		hasOlder = SerialReader.readBoolean(stream);
		newestEntryId = SerialReader.readInt(stream);
		oldestEntryId = SerialReader.readInt(stream);
		// A trailing int is read and dropped so the stream ends up positioned after the record.
		SerialReader.readInt(stream);
		return valueCount;
	}

	public final void resolveRefs(Hashtable map) {
		// Expects readFrom to have filled entries first.
		entries = SerialReader.resolveRefs(map, entries);
	}
}
