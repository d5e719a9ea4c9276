package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads one stored record field by field. The reads must stay in stream order, including those
 * whose values are discarded.
 */
public final class ItemData implements Loadable {
   private byte kind;
   private int hash;
   public int count;
   public String title;
   public Date date;
   public boolean flagged;
   public int level;
   public boolean enabled;
   public int rank;
   public String label;
   public int size;
   public Vector items;
   public boolean active;
   public String note;
   public boolean hidden;
   public boolean locked;
   public Vector links;
   public int slot;
   public int weight;
   public int extra;

   public ItemData() {
   }

   public ItemData(byte kind) {
      this.kind = kind;
   }

   public final Integer getId() {
      // kind fills the top 8 bits and count the low 24. Example: kind 3 and count 0x123456 give
      // 0x03123456; higher count bits are dropped.
      return new Integer(this.kind << 24 | this.count & 16777215);
   }

   public final Integer getParentId() {
      // Same packing, but using the hash read from the stream.
      return new Integer(this.kind << 24 | this.hash & 16777215);
   }

   public final int readFrom(InputStream stream) throws IOException {
      // This first byte is returned to the caller; it is -1 if the stream was already at its end.
      int header = stream.read();
      this.hash = SerialReader.readVarInt(stream);
      this.count = SerialReader.readInt(stream);
      SerialReader.readInt(stream);
      this.title = SerialReader.readString(stream);
      this.date = SerialReader.readDate(stream);
      SerialReader.readDate(stream);
      this.flagged = SerialReader.readBoolean(stream);
      this.level = SerialReader.readInt(stream);
      this.enabled = SerialReader.readBoolean(stream);
      this.rank = SerialReader.readInt(stream);
      this.label = SerialReader.readString(stream);
      this.size = SerialReader.readInt(stream);
      this.items = SerialReader.readVector(stream);
      this.active = SerialReader.readBoolean(stream);
      this.note = SerialReader.readString(stream);
      this.hidden = SerialReader.readBoolean(stream);
      this.locked = SerialReader.readBoolean(stream);
      this.links = SerialReader.readVector(stream);
      this.slot = SerialReader.readInt(stream);
      SerialReader.readDate(stream);
      this.weight = SerialReader.readInt(stream);
      this.extra = SerialReader.readInt(stream);
      return header;
   }

   public final void resolveRefs(Hashtable table) {
      // Replaces the references in items and links with entries from table, so it only makes sense
      // after readFrom has filled them.
      this.items = SerialReader.resolveRefs(table, this.items);
      this.links = SerialReader.resolveRefs(table, this.links);
   }
}
