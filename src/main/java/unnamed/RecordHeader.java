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

	public int index;

	public Date timestamp;

	public String title;
	public String author;

	public int count;

	public RecordHeader()
	{
	}

	public RecordHeader(byte typeTag)
	{
		this.typeTag = typeTag;
	}

	/**
	 * typeTag fills the top 8 bits and index the low 24. E.g. typeTag 3 with index 0x1234 gives
	 * 0x03001234. getParentId packs sequence the same way.
	 */
	public final Integer getId()
	{
		return new Integer((typeTag << 24) | (index & 0x00ffffff));
	}

	public final Integer getParentId()
	{
		return new Integer((typeTag << 24) | (sequence & 0x00ffffff));
	}

	public final int readFrom(InputStream is) throws IOException
	{
		// The leading byte is read before the payload and returned as the more-data flag.
		int moreData = is.read();
	
		sequence = SerialReader.readVarInt(is);

		index = SerialReader.readInt(is);

		SerialReader.readInt(is);
		SerialReader.readString(is);
		this.timestamp = SerialReader.readDate(is);
		SerialReader.readDate(is);
		
		title = SerialReader.readString(is);
		
		SerialReader.readBoolean(is);
		SerialReader.readInt(is);
		SerialReader.readInt(is);

		author = SerialReader.readString(is);
		
		count = SerialReader.readInt(is);
		SerialReader.readInt(is);
		SerialReader.readString(is);

		return moreData;
	}

	public final void resolveRefs(Hashtable table)
	{
	}
}
