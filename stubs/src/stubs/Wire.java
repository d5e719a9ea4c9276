// Stand-in for the app's server: the record format on the wire (replies written here, requests read with unnamed.SerialReader).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.SerialReader;

/**
 * Replies: 0x02, then per record 0x01, int32 length, record. A record is
 * tag, value count, var-long id, the values, the var-long offset of each value, and a trailer byte
 * (size of the offset table + 1). Values: null 15, Boolean 1, Integer 4, Long 5, String 8, Date 9,
 * List of Rec 10 (references), byte[]/int[] 11, Rec 12 (reference), Throwable 28.
 * <p>
 * EncodedObject.writeTo writes only what one root reaches, but several replies need records that
 * nothing refers to (the thumbnails after the first, the authors of a page, the folders of the
 * gallery), so the roots are written here in the given order, each followed by the records it
 * refers to, and no (tag, id) twice. The first root is the client's result.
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
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(2);
            Set<Integer> written = new HashSet<>();
            for (Rec r : roots) {
                writeTree(out, r, written);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeTree(DataOutputStream out, Rec r, Set<Integer> written) throws IOException {
        if (!written.add(r.key())) {
            return;
        }
        byte[] b = encode(r);
        out.writeByte(1);
        out.writeInt(b.length);
        out.write(b);
        for (Object o : r.v) {
            if (o instanceof Rec) {
                writeTree(out, (Rec) o, written);
            } else if (o instanceof List) {
                for (Object e : (List<?>) o) {
                    writeTree(out, (Rec) e, written);
                }
            }
        }
    }

    static byte[] encode(Rec r) throws IOException {
        if (r.v.length < 1 || r.v.length > 127) {
            throw new IllegalArgumentException("record with " + r.v.length + " values");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeByte(r.tag);
        d.writeByte(r.v.length);
        varLong(d, r.id);
        int[] offsets = new int[r.v.length];
        for (int i = 0; i < r.v.length; i++) {
            offsets[i] = buf.size();
            value(d, r.v[i]);
        }
        int tableStart = buf.size();
        for (int off : offsets) {
            varLong(d, off);
        }
        int trailer = buf.size() + 1 - tableStart;
        if (trailer > 127) {
            throw new IllegalArgumentException("offset table too large");
        }
        d.writeByte(trailer);
        return buf.toByteArray();
    }

    private static void value(DataOutputStream d, Object o) throws IOException {
        if (o == null) {
            d.writeByte(15);
        } else if (o instanceof Boolean) {
            d.writeByte(1);
            d.writeBoolean((Boolean) o);
        } else if (o instanceof Integer) {
            d.writeByte(4);
            varLong(d, (Integer) o);
        } else if (o instanceof Long) {
            d.writeByte(5);
            varLong(d, (Long) o);
        } else if (o instanceof String) {
            d.writeByte(8);
            utf(d, (String) o);
        } else if (o instanceof Date) {
            d.writeByte(9);
            varLong(d, ((Date) o).getTime());
        } else if (o instanceof byte[]) {
            byte[] a = (byte[]) o;
            d.writeByte(11);
            d.writeByte(2);
            varLong(d, a.length);
            d.write(a);
        } else if (o instanceof int[]) {
            int[] a = (int[]) o;
            d.writeByte(11);
            d.writeByte(4);
            varLong(d, a.length);
            for (int x : a) {
                varLong(d, x);
            }
        } else if (o instanceof List) {
            List<?> l = (List<?>) o;
            d.writeByte(10);
            varLong(d, l.size());
            for (Object e : l) {
                Rec r = (Rec) e;
                d.writeByte(r.tag);
                varLong(d, r.id);
            }
        } else if (o instanceof Rec) {
            Rec r = (Rec) o;
            d.writeByte(12);
            d.writeByte(r.tag);
            varLong(d, r.id);
        } else if (o instanceof Throwable) {
            d.writeByte(28);
            String m = ((Throwable) o).getMessage();
            utf(d, m == null ? o.toString() : m);
        } else {
            throw new IllegalArgumentException("no wire type for " + o.getClass());
        }
    }

    /** value + 32 as 7-bit groups, most significant first, 0x80 on all but the last. */
    static void varLong(DataOutputStream d, long value) throws IOException {
        value += 32;
        byte[] groups = new byte[11];
        int n = 0;
        do {
            groups[n++] = (byte) (value & 0x7F);
            value >>>= 7;
        } while (value != 0);
        while (n > 1) {
            d.write(groups[--n] | 0x80);
        }
        d.write(groups[0]);
    }

    private static void utf(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        varLong(d, b.length);
        d.write(b);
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
            objects.put(r.getParentId(), r);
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
