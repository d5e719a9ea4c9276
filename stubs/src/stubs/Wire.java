// Stand-in for the app's server: the record format on the wire (replies written here, requests read with unnamed.SerialReader).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unnamed.EncodedObject;
import unnamed.SerialReader;

/**
 * Replies: 0x02, then per record 0x01, int32 length, record. A record is
 * tag, value count, var-long id, the values, the var-long offset of each value, and a trailer byte
 * (size of the offset table + 1). Values: null 15, Boolean 1, Integer 4, Long 5, String 8, Date 9,
 * List of Rec 10 (references), byte[]/int[] 11, Rec 12 (reference), Throwable 28.
 * <p>
 * EncodedObject.writeTo writes what one root reaches, but several replies need records that
 * nothing refers to (the thumbnails after the first, the authors of a page, the folders of the
 * gallery), so each root is written in turn; a record two roots reach comes twice, which the client
 * takes as one. The first root is the client's result.
 */
final class Wire {
    private Wire() {
    }

    /** One record. For the typed tags 2/4/5/6/9/10/11 the values must match the client's reader exactly. */
    static final class Rec {
        final int tag;
        final int id;
        final Object[] v;

        Rec(int tag, int id, Object... values) {
            this.tag = tag;
            this.id = id;
            this.v = values;
        }

        int key() {
            return (tag << 24) | (id & 0xFFFFFF);
        }
    }

    /** Raw tags (anything outside 2/4/5/6/9/10/11). */
    static final int WRAPPER = 20, SESSION = 21, FRIEND = 22, FLAT = 23, BYTES = 25, ERROR = 30;

    static Rec error(String message) {
        return new Rec(ERROR, 1, new RuntimeException(message), 0, message);
    }

    static byte[] write(List<Rec> roots) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(2);
        Map<Integer, EncodedObject> made = new HashMap<>();
        for (Rec r : roots) {
            encoded(r, made).writeTo(bytes);
        }
        return bytes.toByteArray();
    }

    /** The record for the app's own writer; a record met twice becomes the same object. */
    private static EncodedObject encoded(Rec r, Map<Integer, EncodedObject> made) {
        EncodedObject e = made.get(r.key());
        if (e == null) {
            e = EncodedObject.createTagged(0, 0);
            e.tag = (byte) r.tag;
            e.recordId = r.id;
            e.values = new Object[r.v.length];
            made.put(r.key(), e);
            for (int i = 0; i < r.v.length; i++) {
                Object o = r.v[i];
                if (o instanceof Rec) {
                    o = encoded((Rec) o, made);
                } else if (o instanceof List) {
                    Vector<EncodedObject> refs = new Vector<>();
                    for (Object x : (List<?>) o) {
                        refs.addElement(encoded((Rec) x, made));
                    }
                    o = refs;
                }
                e.values[i] = o;
            }
        }
        return e;
    }

    // ---- requests ----

    /**
     * Parses a request body (0x02, then framed records). Returns the root (the first record); its
     * objects table holds every record of the body, so references in it resolve.
     */
    static SerialReader parseRequest(byte[] body) throws IOException {
        if (body.length < 1 || body[0] != 2) {
            throw new IOException("request does not start with 0x02");
        }
        Hashtable<Integer, SerialReader> objects = new Hashtable<>();
        List<SerialReader> records = new ArrayList<>();
        int p = 1;
        while (p < body.length) {
            if (body[p] != 1 || p + 5 > body.length) {
                throw new IOException("bad record frame at " + p);
            }
            int len = ((body[p + 1] & 0xFF) << 24) | ((body[p + 2] & 0xFF) << 16) | ((body[p + 3] & 0xFF) << 8) | (body[p + 4] & 0xFF);
            p += 5;
            if (len < 2 || p + len > body.length) {
                throw new IOException("bad record length " + len);
            }
            byte[] rec = new byte[len];
            System.arraycopy(body, p, rec, 0, len);
            p += len;
            SerialReader r = new SerialReader(rec, objects);
            objects.put(r.getRefKey(), r);
            records.add(r);
        }
        if (records.isEmpty()) {
            throw new IOException("empty request");
        }
        return records.get(0);
    }

    /** Slot readers that do not trip over absent or null slots. */
    static String str(SerialReader r, int slot) {
        return r.getTypeOf((byte) slot) == 8 ? r.getString((byte) slot) : null;
    }

    static int num(SerialReader r, int slot) {
        return r.getTypeOf((byte) slot) == 4 ? r.getInt((byte) slot) : 0;
    }

    static boolean bool(SerialReader r, int slot) {
        return r.getTypeOf((byte) slot) == 1 && r.getBoolean((byte) slot);
    }

    static int[] ints(SerialReader r, int slot) {
        if (r.getTypeOf((byte) slot) != 11) {
            return null;
        }
        Object a = r.getArray((byte) slot);
        return a instanceof int[] ? (int[]) a : null;
    }

    static SerialReader record(SerialReader r, int slot) {
        return r.getTypeOf((byte) slot) == 12 ? r.getRecord((byte) slot) : null;
    }
}
