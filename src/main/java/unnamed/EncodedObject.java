/*
 * Holds one record as a tag, a record id and an array of values, and writes a whole graph of such
 * records to an OutputStream. writeTo walks the graph with a stack. encode writes one record's
 * bytes through writeValue. writeRef is called for each nested record: it writes only that
 * record's kind and id, and queues the record for a frame of its own when its key is not yet in
 * the written list. The copy constructor first turns any other SerialReader graph into
 * EncodedObject instances, because only EncodedObject references get queued and written out in
 * full. The typed getters read the values array back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

public final class EncodedObject extends SerialReader {
   public byte tag;
   /**
    * One slot per value; its length is the value count that encode writes, and a null slot is
    * written as tag 15.
    */
   public Object[] values;
   public String text;
   private static final Integer TAG_OBJECT = new Integer(67);

   private EncodedObject(int tag, int recordId, int valueCount) {
      this((byte)tag, recordId, (byte)valueCount);
   }

   private EncodedObject(byte tag, int recordId, byte valueCount) {
      this.tag = tag;
      this.recordId = recordId;
      this.values = new Object[valueCount];
   }

   // Copies a record, converting nested records into EncodedObject instances
   public EncodedObject(SerialReader source) {
      this(source.getKind(), source.recordId, source.getValueCount());
      byte next = 0;

      while(true) {
         byte index = next;
         if (index >= this.values.length) {
            return;
         }

         this.values[index] = source.getValue(index);
         // Nested records that are already EncodedObject are kept as they are; any other
         // SerialReader is copied recursively, so the recursion goes as deep as the nesting.
         if (this.values[index] instanceof SerialReader && !(this.values[index] instanceof EncodedObject)) {
            this.values[index] = new EncodedObject((SerialReader)this.values[index]);
         } else if (this.values[index] instanceof Vector) {
            Vector list;
            int size = (list = (Vector)this.values[index]).size();

            // Vector elements are cast to SerialReader, so a vector of other objects throws
            // ClassCastException here; each element is replaced in place in the same Vector object
            // rather than in a new one.
            for(int i = 0; i < size; ++i) {
               SerialReader element;
               if (!((element = (SerialReader)list.elementAt(i)) instanceof EncodedObject)) {
                  list.setElementAt(new EncodedObject(element), i);
               }
            }
         }

         next = (byte)(index + 1);
      }
   }

   /**
    * Builds a record with tag 24 and id 0, with slot 0 holding 67 and slot 1 holding the given id;
    * the extraCount further slots start null. Example: createTagged(5, 3) gives five values, 67,
    * 5, null, null, null.
    */
   public static EncodedObject createTagged(int id, int extraCount) {
      EncodedObject result;
      (result = new EncodedObject(24, 0, extraCount + 2)).values[0] = TAG_OBJECT;
      result.values[1] = new Integer(id);
      return result;
   }

   public final void writeTo(OutputStream out) {
      // Any IOException, or a record that encode could not write, silently ends writing, and
      // records already written stay in out.
      try {
         // A recordId of 0 is replaced by -1 before anything refers to the root.
         if (this.recordId == 0) {
            this.recordId = -1;
         }

         DataOutputStream data = new DataOutputStream(out);
         Stack pending;
         (pending = new Stack()).push(this);
         Vector written;
         (written = new Vector()).addElement(this.getRefKey());

         // Popping from a stack makes the order depth first: records queued while the current one
         // is encoded are written before siblings that were queued earlier.
         while(!pending.isEmpty()) {
            EncodedObject current;
            byte[] bytes = (current = (EncodedObject)pending.pop()).encode(pending, written);
            if (bytes == null) return;
            // Each frame is the byte 1, then a 4-byte big-endian length, then the record bytes.
            data.writeByte(1);
            data.writeInt(bytes.length);
            data.write(bytes);
         }

      } catch (IOException e) {
      }
   }

   // Writes tag, value count, id, the values, then their offsets and the trailer length
   private byte[] encode(Stack pending, Vector written) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream data;
         (data = new DataOutputStream(buffer)).writeByte(this.tag);
         byte count = (byte)this.values.length;
         data.writeByte(count);
         writeVarLong(data, this.recordId);
         int[] offsets = new int[count];

         for(int i = 0; i < count; ++i) {
            // Offsets are measured from the start of this record's buffer, after the tag, the
            // count and the id. Example: with recordId -1 the id takes one byte, so the first
            // offset is 3.
            offsets[i] = buffer.size();
            writeValue(data, this.values[i], pending, written);
         }

         int offsetsStart = buffer.size();

         for(int i = 0; i < count; ++i) {
            writeVarLong(data, offsets[i]);
         }

         // The trailer is the size of the offset table plus one for the trailer itself, written as
         // a single byte. Example: three offsets that are each below 96 take one byte each, so the
         // trailer is 4.
         data.writeByte(buffer.size() + 1 - offsetsStart);
         return buffer.toByteArray();
      } catch (IOException e) {
         // Any IOException, including the one writeValue throws for an unsupported type, makes
         // encode return null.
         return null;
      }
   }

   /**
    * Writes a one-byte type tag and then the payload; Integer, Long and Date share the
    * variable-length format, while Boolean, Byte and Short use the fixed DataOutputStream widths.
    */
   private static void writeValue(DataOutputStream data, Object value, Stack pending, Vector written) throws IOException {
      if (value == null) {
         data.writeByte(15);
      } else if (value instanceof Boolean) {
         data.writeByte(1);
         data.writeBoolean(((Boolean)value).booleanValue());
      } else if (value instanceof Byte) {
         data.writeByte(2);
         data.writeByte(((Byte)value).byteValue());
      } else if (value instanceof Short) {
         data.writeByte(3);
         data.writeShort(((Short)value).shortValue());
      } else if (value instanceof Integer) {
         data.writeByte(4);
         writeVarLong(data, ((Integer)value).intValue());
      } else if (value instanceof Long) {
         data.writeByte(5);
         writeVarLong(data, ((Long)value).longValue());
      } else if (value instanceof Date) {
         data.writeByte(9);
         writeVarLong(data, ((Date)value).getTime());
      } else if (value instanceof String) {
         data.writeByte(8);
         writeUtf(data, (String)value);
      } else if (value.getClass().isArray()) {
         data.writeByte(11);
         writeArray(data, value);
      } else {
         Vector list;
         int i;
         // Vector elements and single records are written as references through writeRef rather
         // than inline, so an EncodedObject is queued at most once per distinct ref key and cycles
         // do not repeat.
         if (value instanceof Vector) {
            data.writeByte(10);
            int size = (list = (Vector)value).size();
            writeVarLong(data, size);

            for(i = 0; i < size; ++i) {
               writeRef(data, (SerialReader)list.elementAt(i), pending, written);
            }
         } else if (value instanceof SerialReader) {
            data.writeByte(12);
            writeRef(data, (SerialReader)value, pending, written);
         } else {
            // Any other type that is not a Throwable throws an IOException naming its class, which
            // makes encode return null; a Throwable is kept only as its toString text, under tag
            // 28.
            if (!(value instanceof Throwable)) {
               throw new IOException(new StringBuffer().append("MW.NS:").append(value.getClass()).toString());
            }

            data.writeByte(28);
            writeUtf(data, ((Throwable)value).toString());
         }
      }
   }

   // Offset by 32, then written as big-endian 7-bit groups with a continuation bit
   private static void writeVarLong(DataOutputStream data, long value) throws IOException {
      // Adding 32 lets every value from -32 to 95 fit in one byte. Example: 100 becomes 132, which
      // splits into groups 4 and 1 and is written as 0x81 then 0x04.
      value += 32L;
      // Eleven slots hold the ten or fewer 7-bit groups of a 64-bit value.
      byte[] groups = new byte[11];
      int length = 0;

      byte group;
      do {
         group = (byte)((int)(value & 127L));
         groups[length++] = group;
         // The unsigned shift makes a negative sum end after ten groups instead of looping
         // forever.
         value >>>= 7;
      } while(value != 0L);

      // Groups are written from the most significant down; every byte except the last has bit 7
      // set, and the last one, groups[0], has it clear.
      while(length > 1) {
         --length;
         data.write(groups[length] | 128);
      }

      data.write(groups[0]);
   }

   private static void writeUtf(DataOutputStream data, String text) throws IOException {
      byte[] bytes;
      try {
         // The length prefix counts bytes, not chars; if the runtime lacks UTF-8, the platform
         // default encoding is used instead.
         bytes = text.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         bytes = text.getBytes();
      }

      int length = bytes.length;
      writeVarLong(data, length);
      data.write(bytes, 0, length);
   }

   /**
    * The length is the element count; short elements are fixed two-byte big-endian values, while
    * int elements use the offset variable-length form.
    */
   private static void writeArray(DataOutputStream data, Object array) throws IOException {
      if (array instanceof byte[]) {
         data.writeByte(2);
         byte[] bytes = (byte[]) array;
         writeVarLong(data, bytes.length);
         data.write(bytes, 0, bytes.length);
      } else if (array instanceof short[]) {
         short[] shorts = (short[]) array;
         data.writeByte(3);
         writeVarLong(data, shorts.length);

         for(int i = 0; i < shorts.length; ++i) {
            data.writeShort(shorts[i]);
         }
      } else if (array instanceof int[]) {
         int[] ints = (int[]) array;
         data.writeByte(4);
         writeVarLong(data, ints.length);

         for(int i = 0; i < ints.length; ++i) {
            writeVarLong(data, ints[i]);
         }
      }

   }

   // Writes a reference and queues unseen records for later encoding
   private static void writeRef(DataOutputStream data, SerialReader record, Stack pending, Vector written) throws IOException {
      // An unnumbered record gets a negative id from the current written count before getRefKey is
      // called. Example: with only the root written, the first new record gets -2, and if that one
      // is queued, the next gets -3.
      if (record.recordId == 0) {
         record.recordId = -written.size() - 1;
      }

      data.writeByte(record.getKind());
      writeVarLong(data, record.recordId);
      Integer key = record.getRefKey();
      // Only EncodedObject records are queued; any other SerialReader is written as its kind and
      // id alone.
      if (record instanceof EncodedObject && !written.contains(key)) {
         written.addElement(key);
         pending.push(record);
      }

   }

   public final byte getKind() {
      return this.tag;
   }

   public final byte getValueCount() {
      return (byte)this.values.length;
   }

   public final Object getValue(byte index) {
      return this.values[index];
   }

   /**
    * getBoolean, getByte, getShort and getInt return false or 0 for a null slot; getLong throws on
    * a null slot, and the remaining getters return null for one.
    */
   public final boolean getBoolean(byte index) {
      return this.values[index] != null ? (Boolean)this.values[index] : false;
   }

   public final byte getByte(byte index) {
      return this.values[index] != null ? (Byte)this.values[index] : 0;
   }

   public final short getShort(byte index) {
      return this.values[index] != null ? (Short)this.values[index] : 0;
   }

   public final int getInt(byte index) {
      return this.values[index] != null ? (Integer)this.values[index] : 0;
   }

   public final long getLong(byte index) {
      return (Long)this.values[index];
   }

   public final Date getDate(byte index) {
      return (Date)this.values[index];
   }

   public final String getString(byte index) {
      return (String)this.values[index];
   }

   public final Object getArray(byte index) {
      return this.values[index];
   }

   public final SerialReader getRecord(byte index) {
      return (SerialReader)this.values[index];
   }

   public final Vector getVector(byte index) {
      return (Vector)this.values[index];
   }

   /**
    * Returns the stored value cast to RuntimeException; any other type in the slot throws
    * ClassCastException.
    */
   public final RuntimeException errorAt(byte index) {
      return (RuntimeException)this.values[index];
   }
}
