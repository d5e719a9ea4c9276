package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

/**
 * readFrom must consume fields in stream order; discarded reads skip unused fields.
 */
public final class RecordHeader implements Loadable
{
	private int sequence;
	private byte typeTag;

	public int id;

	public Date timestamp;

	public String text;
	public String author;

	public int authorId;

	public RecordHeader()
	{
	}

	public RecordHeader(byte typeTag)
	{
		this.typeTag = typeTag;
	}

	/**
	 * typeTag fills the top 8 bits and id the low 24. E.g. typeTag 3 with id 0x1234 gives
	 * 0x03001234. getRefKey packs sequence the same way.
	 */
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
		// The leading byte is read before the payload and returned as the value count.
		int valueCount = is.read();
	
		sequence = SerialReader.readVarInt(is);

		id = SerialReader.readInt(is);

		SerialReader.readInt(is);
		SerialReader.readString(is);
		this.timestamp = SerialReader.readDate(is);
		SerialReader.readDate(is);
		
		text = SerialReader.readString(is);
		
		SerialReader.readBoolean(is);
		SerialReader.readInt(is);
		SerialReader.readInt(is);

		author = SerialReader.readString(is);
		
		authorId = SerialReader.readInt(is);
		SerialReader.readInt(is);
		SerialReader.readString(is);

		return valueCount;
	}

	public final void resolveRefs(Hashtable table)
	{
	}
}
