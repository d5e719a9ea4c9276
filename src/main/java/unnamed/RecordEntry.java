/*
 * Loads one record from a stream and keys it by packed integers: typeTag fills the top 8 bits, and
 * id or sequence the low 24. readFrom keeps sequence, id, label and an entries vector, reading
 * past the other fields. resolveRefs later rewrites entries through a table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordEntry implements Loadable
{
	private int sequence;
	private byte typeTag;

	public int id;

	public String label;

	public Vector entries;

	public RecordEntry()
	{
	}

	public RecordEntry(byte typeTag)
	{
		this.typeTag = typeTag;
	}

	public final Integer getId()
	{
		return new Integer((typeTag << 24) | (id & 0x00ffffff));
	}

	public final Integer getRefKey()
	{
		return new Integer((typeTag << 24) | (sequence & 0x00ffffff));
	}

	public final int readFrom(InputStream is) throws IOException
	{
		// The leading byte is returned as the value count, or -1 at end of stream.
		int valueCount = is.read();
		
		this.sequence = SerialReader.readVarInt(is);

		id = SerialReader.readInt(is);

		SerialReader.readInt(is);
		label = SerialReader.readString(is);
		SerialReader.readDate(is);
		SerialReader.readDate(is);
		entries = SerialReader.readVector(is);

		return valueCount;
	}

	public final void resolveRefs(Hashtable table)
	{
		entries = SerialReader.resolveRefs(table, entries);
	}
}
