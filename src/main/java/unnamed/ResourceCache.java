package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * objects holds every loaded object by composite id. sizedObjects and otherObjects hold chunks by
 * their mediaId, which items refer to through their own mediaId.
 */
public class ResourceCache {
	public static Hashtable objects = new Hashtable();
	public static Hashtable sizedObjects = new Hashtable();
	public static Hashtable otherObjects = new Hashtable();

	public static void clearAll() {
		objects.clear();
		sizedObjects.clear();
		otherObjects.clear();
		System.gc();
	}

	public static void put(Object key, Object value) {
		if (value instanceof Chunk) {
			Chunk chunk = (Chunk) value;
			Integer rank = new Integer(chunk.mediaId);
			// Only chunks whose width and height equal thumbWidth and thumbHeight go into
			// sizedObjects. In both tables, a chunk with the same mediaId replaces the earlier
			// one.
			if (chunk.width == PageState.thumbWidth 
				 && chunk.height == PageState.thumbHeight) {
				sizedObjects.put(rank, value);
			} else {
				otherObjects.put(rank, value);
			}
		}
		objects.put(key, value);
	}

	public static Object get(Object key) {
		return objects.get(key);
	}

	public static Object getByKey(int tag, int key) {
		// The tag takes the top 8 bits and the key the low 24, so key bits above 24 are dropped.
		// For example, tag 2 with key 0x1234 gives 0x02001234.
		return objects.get(new Integer((tag << 24) | (key & 0xFFFFFF)));
	}

	public static byte[] allocateBytes(int size) {
		try {
			return new byte[size];
		} catch (OutOfMemoryError err) {
			// After an OutOfMemoryError the whole cache is dropped and the allocation is tried
			// once more; a second failure propagates.
			clearAll();
			return new byte[size];
		}
	}

	// Keeps only the objects still reachable from the mailbox, the entries and the current page.
	public static void reload() {
		Hashtable oldObjects = objects;
		Hashtable oldSizedObjects = sizedObjects;
		Hashtable oldOtherObjects = otherObjects;
		// The live tables are replaced first and refilled only from the old ones. With no mailbox,
		// the cache ends up empty.
		objects = new Hashtable();
		sizedObjects = new Hashtable();
		otherObjects = new Hashtable();
		if (PageState.mailbox != null) {
			ExtendedItemRecord mailbox = PageState.mailbox;
			objects.put(mailbox.getId(), mailbox);
			Enumeration enumeration1 = mailbox.groups.elements();
			while (enumeration1.hasMoreElements()) {
				Integer id1 = (Integer) enumeration1.nextElement();
				RecordEntry options = (RecordEntry) oldObjects.get(id1);
				if (options != null) objects.put(id1, options);
			}
			enumeration1 = mailbox.items.elements();
			while (enumeration1.hasMoreElements()) {
				Integer id1 = (Integer) enumeration1.nextElement();
				ItemRecord item1 = (ItemRecord) oldObjects.get(id1);
				if (item1 != null) {
					objects.put(id1, item1);
					copyRelated(item1.items, oldObjects,
						 oldSizedObjects, oldOtherObjects);
				}
			}
			enumeration1 = PageState.mailbox.extras.elements();
			while (enumeration1.hasMoreElements()) {
				ItemRecord record = (ItemRecord) enumeration1.nextElement();
				copyRelated(record.items, oldObjects, 
					 oldSizedObjects, oldOtherObjects);
			}
			if (PageState.entries != null) {
				enumeration1 = PageState.entries.elements();
				while (enumeration1.hasMoreElements()) {
					ExtendedItemRecord entry = (ExtendedItemRecord) 
						 enumeration1.nextElement();
					// Entries use tag 6 for their code, tag 4 for their count and tag 2 for their
					// folderId record.
					Integer id = new Integer((6 << 24) | (entry.code & 0xFFFFFF));
					objects.put(id, entry);
					id = new Integer((4 << 24) | (entry.count & 0xFFFFFF));
					ItemData item = (ItemData) oldObjects.get(id);
					if (item != null) objects.put(id, item);
					id = new Integer((2 << 24) | (entry.folderId & 0xFFFFFF));
					ItemRecord record = (ItemRecord) oldObjects.get(id);
					if (record != null) {
						objects.put(id, record);
						copyRelated(record.items, oldObjects,
							 oldSizedObjects, oldOtherObjects);
					}
				}
			}
			if (PageState.currentPage != null) {
				copyRelated(PageState.currentPage.entries, oldObjects,
					 oldSizedObjects, oldOtherObjects);
			}
			// The old tables are emptied so nothing they hold stays reachable through them before
			// gc.
			oldObjects.clear();
			oldSizedObjects.clear();
			oldOtherObjects.clear();
			System.gc();
		}
	}

	private static void copyRelated(Vector keys, Hashtable sourceObjects, 
			Hashtable sourceSization, Hashtable sourceOther) {
		if (keys == null) return;
		Enumeration enumeration = keys.elements();
		while (enumeration.hasMoreElements()) {
			Integer id = (Integer) enumeration.nextElement();
			ItemData item = (ItemData) sourceObjects.get(id);
			if (item != null) {
				objects.put(id, item);
				Integer rank = new Integer(item.mediaId);
				Object sizedObject = sourceSization.get(rank);
				// Chunks are found through the item's mediaId, because the chunk tables are keyed by
				// mediaId.
				if (sizedObject != null) sizedObjects.put(rank, sizedObject);
				Object other = sourceOther.get(rank);
				if (other != null) otherObjects.put(rank, other);
				if (item.items != null) {
					int counter = item.items.size();
					for (int i = 0; i < counter; i++) {
						// The category id is ORed in without a mask, so it has to stay below 2^24
						// to keep tag 9.
						Integer categoryId = new Integer((9 << 24) | 
							 ((Integer) item.items.elementAt(i)).intValue());
						RecordHeader category = (RecordHeader) 
							 sourceObjects.get(categoryId);
						if (category != null) objects.put(categoryId, category);
					}
				}
				Integer rankId = new Integer((5 << 24) | (0xFFFFFF & item.mediaId));
				Object rankObject = sourceObjects.get(rankId);
				if (rankObject != null) objects.put(rankId, rankObject);
			}
		}
	}
}
