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
   private int recordId;
   public int id;
   public String title;
   public Date date;
   public boolean liked;
   public int likeCount;
   public boolean enabled;
   public int mediaId;
   public String label;
   public int ownerId;
   public Vector items;
   public boolean hasLink;
   public String linkUrl;
   public boolean hidden;
   public boolean isPublic;
   public Vector excludedFriends;
   public int slot;
   public int commentCount;
   public int mediaType;

   public ItemData() {
   }

   public ItemData(byte kind) {
      this.kind = kind;
   }

   public final Integer getId() {
      // kind fills the top 8 bits and id the low 24. Example: kind 3 and id 0x123456 give
      // 0x03123456; higher id bits are dropped.
      return new Integer(this.kind << 24 | this.id & 16777215);
   }

   public final Integer getRefKey() {
      // Same packing, but using the recordId read from the stream.
      return new Integer(this.kind << 24 | this.recordId & 16777215);
   }

   public final int readFrom(InputStream stream) throws IOException {
      // This first byte is returned to the caller; it is -1 if the stream was already at its end.
      int valueCount = stream.read();
      this.recordId = SerialReader.readVarInt(stream);
      this.id = SerialReader.readInt(stream);
      SerialReader.readInt(stream);
      this.title = SerialReader.readString(stream);
      this.date = SerialReader.readDate(stream);
      SerialReader.readDate(stream);
      this.liked = SerialReader.readBoolean(stream);
      this.likeCount = SerialReader.readInt(stream);
      this.enabled = SerialReader.readBoolean(stream);
      this.mediaId = SerialReader.readInt(stream);
      this.label = SerialReader.readString(stream);
      this.ownerId = SerialReader.readInt(stream);
      this.items = SerialReader.readVector(stream);
      this.hasLink = SerialReader.readBoolean(stream);
      this.linkUrl = SerialReader.readString(stream);
      this.hidden = SerialReader.readBoolean(stream);
      this.isPublic = SerialReader.readBoolean(stream);
      this.excludedFriends = SerialReader.readVector(stream);
      this.slot = SerialReader.readInt(stream);
      SerialReader.readDate(stream);
      this.commentCount = SerialReader.readInt(stream);
      this.mediaType = SerialReader.readInt(stream);
      return valueCount;
   }

   public final void resolveRefs(Hashtable table) {
      // Replaces the references in items and excludedFriends with entries from table, so it only makes sense
      // after readFrom has filled them.
      this.items = SerialReader.resolveRefs(table, this.items);
      this.excludedFriends = SerialReader.resolveRefs(table, this.excludedFriends);
   }
}
