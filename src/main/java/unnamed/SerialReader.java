/*
 * Decodes a tagged binary record format in two ways: instance getters read fields from an
 * in-memory byte array, and static read methods read the same tags straight from an InputStream.
 * Each value starts with a type byte (1 boolean, 2 byte, 3 short, 4 int, 5 long, 8 string, 9 date,
 * 10 vector, 11 array, 12 record, 15 empty, 28 error), followed by a biased variable-length number
 * or a payload. The field offsets of a record sit after its payload and are decoded into offsets
 * on first field access. References to other records are resolved through the shared objects
 * table, keyed by type in the top byte and id in the low 24 bits. Most decoders move the pos field
 * as a side effect, so calls on one instance affect each other.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SerialReader 
	implements Loadable
{
	/**
	 * Absolute positions of each field's type byte, filled lazily by getOffset.
	 */
	public int[] offsets;
	public Hashtable objects;
	public byte[] data;
	/**
	 * Start of the offset table: the array length minus the value of the last byte.
	 */
	public int end;
	public int recordId;
	/**
	 * Cursor left just past whatever was decoded last.
	 */
	public int pos;
	
	/**
	 * Only types 2, 3 and 4 yield an array; others give null. On OutOfMemoryError it runs the
	 * garbage collector and retries once, and a second failure propagates.
	 */
	public static Object newArray(int len, byte dataType) {
		Object array = null;
		try {
			if (dataType == 2)
				array = new byte[len];
			else if (dataType == 3)
				array = new short[len];
			else if (dataType == 4)
				array = new int[len];
		} catch (OutOfMemoryError ome) {
			System.gc();
			if (dataType == 2)
				array = new byte[len];
			else if (dataType == 3)
				array = new short[len];
			else if (dataType == 4)
				array = new int[len];
		}
		return array;
	}

	/**
	 * Integer entries are looked up in objects: a SerialReader is wrapped in an EncodedObject,
	 * while any other Loadable is replaced by its id. Loadable entries are kept as they are, other
	 * element kinds are dropped, and a null vector gives an empty one.
	 */
	public static Vector resolveRefs(Hashtable objects, Vector vector)
		{
		Vector replace = new Vector();
		if (vector == null)
		 	return replace;

		for (Enumeration it = vector.elements(); it.hasMoreElements(); ) {
			Object o = it.nextElement();
			if (o instanceof Integer) {
				Loadable tab = (Loadable)objects.get(o);
				if (tab instanceof SerialReader)
					replace.addElement(new EncodedObject((SerialReader)tab));
				else
					replace.addElement(tab.getId());
			} else if (o instanceof Loadable)
				replace.addElement(o);
		}
		return replace;
	}				
	
	public final int readFrom(InputStream inputStream)
		throws IOException
	{
		return 0;
	}

	public final void resolveRefs(Hashtable objects) {
	}

	public SerialReader() {
	}
	
	/**
	 * Byte 0 is the kind and byte 1 the value count, so the record id is the varint at byte 2. A
	 * 50-byte array ending in 6 has its offset table starting at 44.
	 */
	public SerialReader(byte[] bytes, Hashtable objects)
		{
		data = bytes;
		recordId = (int)decodeLong(2);
		end = data.length - data[data.length-1];
		this.objects = objects;
	}
	
	public byte getKind() {
		return data[0];
	}
	
	public byte getValueCount() {
		return data[1];
	}
	
	/**
	 * A record is an error when its first field carries the error tag.
	 */
	public final boolean isError() {
		return (data[getOffset((byte)0)] == 28);
	}
	
	public boolean getBoolean(byte index)
		{
		// A missing field or an empty tag yields the default value without a type check; checkType
		// throws when the slot holds an error.
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
		 	return false;
		checkType(index, (byte)1);
		return (data[getOffset(index)+1] != 0) ? true : false;
	}

	public static boolean readBoolean(InputStream stream) throws IOException
		{
		// An empty tag gives false; any other wrong tag makes expectType throw.
		if (expectType(stream, (byte)1))
		 	return stream.read() != 0;
		return false;
	}

	public byte getByte(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
		 	return (byte)0;
		checkType(index, (byte)2);
		return data[getOffset(index)+1];
	}
	
	public short getShort(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
			return 0;
		checkType(index, (byte)3);
		return readShort(getOffset(index)+1);
	}
	
	public int getInt(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
		 	return 0;
		checkType(index, (byte)4);
		return (int)decodeLong(getOffset(index)+1);
	}

	public static int readInt(InputStream stream) throws IOException
		{
		if (expectType(stream, (byte)4))
		 	return readVarInt(stream);
		return 0;
	}
	
	public long getLong(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
			return 0;
		checkType(index, (byte)5);
		return decodeLong(getOffset(index)+1);
	}
	
	public Date getDate(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
		 	return null;
		checkType(index, (byte)9);
		return new Date(decodeLong(getOffset(index)+1));
	}

	public static Date readDate(InputStream stream) throws IOException
		{
		if (expectType(stream, (byte)9))
		 	return new Date(readStreamLong(stream));
		return null;
	}

	public String getString(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
		 	return null;
		checkType(index, (byte)8);
		return readStringAt(getOffset(index)+1);
	}

	public static String readString(InputStream stream) throws IOException
		{
		if (expectType(stream, (byte)8))
		 	return readStreamString(stream);
		return null;
	}
	
	/**
	 * True on an exact match, or on an empty slot when the wanted type is one of 8 to 12. An error
	 * tag throws its message as a RuntimeException, and any other mismatch returns false.
	 */
	public final boolean checkType(byte index, byte type)
		{
		byte t = data[getOffset(index)];
		if (t == type)
			return true;
		// an empty slot is accepted for the reference-like types
		if (t == 15 
			&& type >= 8 && type <= 12)
			return true;
		if (t == 28)
			throw errorAt(index);
		return false;
	}
	
	/**
	 * Consumes one tag byte. An empty tag returns false so callers fall back to a default, an
	 * error tag reads its message and throws, and any other mismatch throws an IOException naming
	 * both types.
	 */
	public static boolean expectType(InputStream stream, byte type) throws IOException
		{
		byte t = (byte)stream.read();
		if (t == type)
		 	return true;
		else if (t == 15)
		 	return false;
		else if (t == 28)
		 	throw readError(stream);
		else
		 	throw new IOException("type mismatch, expected: " + type + ", found: " + t);
	}
	
	/**
	 * After the tag come an element type byte, a varint length and the elements. The length must
	 * be 0 to 1,000,000 and fit the remaining bytes, counting two bytes per short.
	 */
	public Object getArray(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
			return null;
		checkType(index, (byte)11);
		pos = getOffset(index)+1;
		byte etype = data[pos++];
		int len = (int)decodeLong(pos);
		if ((len < 0) || (len > 1000000))
			return null;
		int avail = data.length - pos;
		if (len > avail || (etype == 3 && len > avail / 2))
			return null;
		
		if (etype == 2) {
			byte[] arr = (byte[])newArray(len, (byte)2);
			System.arraycopy(data, pos, arr, 0, len);
			return arr;
		} else if (etype == 3) {
			short[] arr = (short[])newArray(len, (byte)3);
			for (int i = 0; i < len; i++)
				arr[i] = readShort(pos+i*2);
			return arr;
		} else if (etype == 4) {
			int[] arr = (int[])newArray(len, (byte)4);
			// Each decodeLong call leaves pos after its varint, so successive calls read
			// successive ints.
			for (int i = 0; i < arr.length; i++)
				arr[i] = (int)decodeLong(pos);
			return arr;
		} else
			return null;
	}

	public static byte[] readBytes(InputStream stream) throws IOException {
		return (byte[]) readArray(stream);
	}

	public static Object readArray(InputStream stream) throws IOException
		{
		if (!expectType(stream, (byte)11))
		 	return null;
		
		byte etype = (byte)stream.read();
		int len = readVarInt(stream);
		if ((len < 0) || (len > 1000000))
			return null;
		
		if (etype == 2) {
			byte[] arr = (byte[])newArray(len, (byte)2);
			int r = 0;
			// The read is repeated because a single read may return fewer bytes than asked; end of
			// stream gives null.
			while (r < len) {
				int n = stream.read(arr, r, len-r);
				if (n < 0)
					return null;
				r += n;
			}
			return arr;
		} else if (etype == 3) {
			short[] arr = (short[])newArray(len, (byte)3);
			for (int i = 0; i < len; i++)
				arr[i] = (short)((stream.read() << 8) | stream.read());
			return arr;
		} else if (etype == 4) {
			int[] arr = (int[])newArray(len, (byte)4);
			for (int i = 0; i < arr.length; i++)
				arr[i] = readVarInt(stream);
			return arr;
		} else
			return null;
	}

	public final byte[] getBytes(byte index) {
		return (byte[]) getArray(index);
	}
	
	public SerialReader getRecord(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
		 	return null;
		checkType(index, (byte)12);
		return (SerialReader)getObjectAt(getOffset(index)+1);
	}

	/**
	 * Each element is a type byte plus a varint id, resolved through lookup; getObjectAt leaves
	 * pos after the id, so the loop walks the list.
	 */
	public Vector getVector(byte index)
		{
		if (-1 == getOffset(index) || data[getOffset(index)] == 15)
		 	return null;
		checkType(index, (byte)10);
		pos = getOffset(index)+1;
		int size = (int)decodeLong(pos);
		if ((size < 0) || (size > 1000000) || size > data.length - pos)
			return null;
		
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++)
			v.addElement(getObjectAt(pos));
		return v;
	}

	/**
	 * Elements are not resolved here; each becomes the same key that lookup builds, so type 12
	 * with id 5 becomes 0x0C000005.
	 */
	public static Vector readVector(InputStream stream) throws IOException
		{
		if (!expectType(stream, (byte)10))
		 	return null;
		int len = readVarInt(stream);
		if ((len < 0) || (len > 1000000))
			return null;
		
		Vector vec = new Vector(len);
		for (int i = 0; i < len; i++) {
			int type = stream.read() << 24;
			vec.addElement(new Integer(type | (readVarInt(stream) & 0xffffff)));
		}
		return vec;
	}

	/**
	 * The error message is a string stored right after the error tag.
	 */
	public RuntimeException errorAt(byte index)
		{
		int offset = getOffset(index);
		return new RuntimeException(readStringAt(offset + 1));
	}

	public static RuntimeException readError(InputStream stream) throws IOException
		{
		return new RuntimeException(readStreamString(stream));
	}
	
	/**
	 * The first call decodes getValueCount varints starting at end, each decode moving pos to the
	 * next one. Any index outside the table gives -1.
	 */
	public final int getOffset(byte index) {
		if (offsets == null) {
			byte n = getValueCount();
			offsets = new int[n];
			pos = end;
			for (int i = 0; i < n; i++)
				offsets[i] = (int)decodeLong(pos);
		}
		return (index < 0 || index >= offsets.length) ? -1 : offsets[index];
	}
	
	public final short readShort(int pos) {
		// Masking the low byte stops sign extension from spoiling the high byte.
		return (short)((data[pos] << 8) | (data[pos+1] & 0xff));
	}
	
	// 7 bits per byte, high bit set while more bytes follow, stored with a bias of 32
	public final long decodeLong(int idx) {
		// Bytes 0x81 0x05 give 1, then (1 << 7) | 5 = 133, and subtracting the bias returns 101.
		long v = 0;
		long b;
		do {
			b = data[idx++];
			v = (v << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		// Leaves the cursor just past the last byte read.
		pos = idx;
		return v - 32;
	}

	/**
	 * Same encoding read from a stream; end of stream before the last byte throws EOFException.
	 */
	public static int readVarInt(InputStream stream) throws IOException {
		int v = 0;
		int b;
		do {
			if ((b = stream.read()) < 0)
				throw new EOFException();
			v = (v << 7) | (b & 0x7f);
		} while ((b & 0x80) > 0);
		return v - 32;
	}
	
	/**
	 * Same as readVarInt but accumulated in a long, for dates.
	 */
	public static long readStreamLong(InputStream stream) throws IOException {
		long v = 0;
		int b;
		do {
			if ((b = stream.read()) < 0)
				throw new EOFException();
			v = (v << 7) | (b & 0x7f);
		} while ((b & 0x80) > 0);
		return v - 32;
	}
	
	/**
	 * A varint length followed by that many UTF-8 bytes, falling back to the platform charset if
	 * UTF-8 is unsupported. An out-of-range length gives null.
	 */
	public final String readStringAt(int pos) {
		int len = (int)decodeLong(pos);
		if ((len < 0) || (len > 1000000) || len > data.length - this.pos)
			return null;
		
		String str;
		try {
			str = new String(data, this.pos, len, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			str = new String(data, this.pos, len);
		}
		this.pos = pos + len;
		return str;
	}

	public static String readStreamString(InputStream stream) throws IOException {
		int len = readVarInt(stream);
		if ((len < 0) || (len > 1000000))
			return null;
		byte[] buf = new byte[len];
		int r = 0;
		while (r < len) {
			int n = stream.read(buf, r, len-r);
			if (n < 0)
				return null;
			r += n;
		}
		
		String str;
		try {
			str = new String(buf, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			str = new String(buf);
		}
		return str;
	}
	
	/**
	 * A type byte followed by a varint id, resolved through lookup; an unregistered key gives null
	 * from the Hashtable.
	 */
	public final Object getObjectAt(int pos) {
		byte typ = data[pos];
		int id = (int)decodeLong(pos+1);
		return lookup(typ, id);
	}
	
	public final Integer getId() {
		return getRefKey();
	}

	/**
	 * Built the same way as the keys in lookup, so a record stored under this key is found by
	 * references to it.
	 */
	public final Integer getRefKey() {
		return new Integer((getKind() << 24) | (recordId & 0xffffff));
	}
	
	public final Object lookup(byte type, int id) {
		Integer index = new Integer((type << 24) | (id & 0xffffff));
		return objects.get(index);
	}
	
	/**
	 * A missing field reports the empty tag, so getValue returns null for it.
	 */
	public final byte getTypeOf(byte index) {
		int offset = getOffset(index);
		return (offset == -1) ? 15 : data[offset];
	}
	
	public Object getValue(byte index) {
		switch (getTypeOf(index)) {
			case 1: return new Boolean(getBoolean(index));
			case 2: return new Byte(getByte(index));
			case 3: return new Short(getShort(index));
			case 4: return new Integer(getInt(index));
			case 5: return new Long(getLong(index));
			case 8: return getString(index);
			case 9: return getDate(index);
			case 11: return getArray(index);
			case 10: return getVector(index);
			case 12: return getRecord(index);
			// An error field is returned as its exception rather than thrown.
			case 28: return errorAt(index);
			case 15: return null;
		}
		return null;
	}
	
	/**
	 * Two readers are equal when their kind and record id match, whatever their data holds.
	 */
	public boolean equals(Object s) 
		{
		if (s == null)
			return false;
		if (s == this)
			return true;
		else if (s instanceof SerialReader) {
			SerialReader t = (SerialReader)s;
			if (getKind() != t.getKind() || recordId != t.recordId)
				return false;
			return true;
		} else
			return false;
	}

}
