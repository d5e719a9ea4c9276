/*
 * Tests the wire codec by building records, writing them to bytes and reading them back. rec and
 * written build and serialise EncodedObject records, and read splits the bytes back into
 * SerialReader records. One test compares the bytes with fixed hex. Another writes a request
 * holding one value of each kind, reads each slot back, then writes a copy and expects the same
 * bytes. The last checks that a stream cut off inside a number throws, and that a value with no
 * wire type stops the writing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;

/** The wire codec: EncodedObject writing requests, SerialReader reading records back. */
public class CodecTest {
    /** A record as the app builds one: tag, id and values. */
    static EncodedObject rec(int tag, int id, Object... values) {
        // createTagged(0, 0) only supplies the record object; the tag, id and value array are then
        // replaced outright.
        EncodedObject r = EncodedObject.createTagged(0, 0);
        r.tag = (byte) tag;
        r.recordId = id;
        r.values = values;
        return r;
    }

    static byte[] written(EncodedObject root) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeTo puts the root frame and any records it references into the buffer, which is the
        // framed body that read() takes apart.
        root.writeTo(out);
        return out.toByteArray();
    }

    /** The framed records of a body, read as the app reads records, with one table for the references. */
    static List<SerialReader> read(byte[] framed) {
        // One Hashtable is shared by every record of the body, so a reference slot in one record
        // can resolve to another record. The assertSame in the second test depends on this.
        Hashtable objects = new Hashtable();
        List<SerialReader> records = new ArrayList<SerialReader>();
        // Each frame is a marker byte that must be 1, a four-byte big-endian length (ByteBuffer's
        // default order) and that many record bytes. For example, the first test's header
        // 0100000029 is marker 1 and length 0x29, which is 41 bytes.
        for (ByteBuffer in = ByteBuffer.wrap(framed); in.hasRemaining();) {
            assertEquals(1, in.get());
            byte[] bytes = new byte[in.getInt()];
            in.get(bytes);
            SerialReader r = new SerialReader(bytes, objects);
            objects.put(r.getRefKey(), r);
            records.add(r);
        }
        return records;
    }

    static String join(Object... values) {
        // String.valueOf turns null into "null", so absent slots show up as that word in the
        // joined text.
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(" "));
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte prints a negative value unsigned, so -1 becomes ff and every byte
            // takes exactly two characters.
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    @Test
    public void requestFramingMatchesTheWorkedExampleAndVarLongsAreMostSignificantFirst() {
        // After the 5-byte frame header come 41 record bytes. The groups add up to that:
        // 3+2+2+5+4+2+2+5+4+2+3+3+3+1 = 41.
        assertEquals("0100000029" + "18091f" + "0463" + "0421" + "0823626f62" + "08227077" + "0420" + "042a" + "0823312e30"
                + "08225541" + "0101" + "232527" + "2c3032" + "34393d" + "0a",
                hex(written(RequestFactory.loginVerify("bob", "pw", 0, 10, "1.0", "UA", true))));
        // substring(10, 54) skips the 10 hex digits of the frame header and keeps 44 digits, which
        // is 22 bytes: a 3-byte start beginning with tag 20 (0x14), then the values 96, 3600000
        // and -33 taking 3, 5 and 11 bytes.
        assertEquals("140321" + "048100" + "0481dbdd20" + "0481ffffffffffffffff7f",
                hex(written(rec(20, 1, 96, 3600000, -33))).substring(10, 54));
    }

    @Test
    public void requestWithSessionAndNestedRecordsReadsBackAndItsCopyWritesTheSameBytes() {
        // The session record goes through a full write and read, then is copied back into an
        // EncodedObject so it can be sent again as a value.
        EncodedObject session = new EncodedObject(read(written(rec(21, 7, "TICKET", 3))).get(0));
        EncodedObject a = rec(23, 0, "a"), b = rec(23, 0, "b");
        Date when = new Date(1234567890123L);
        // Slot 1 of this record reads back as 19. The arraycopy fills slots 2 to 14 with one value
        // of each kind.
        EncodedObject request = EncodedObject.createTagged(19, 13);
        // Record a appears twice, inside the Vector and in slot 4, so the test can check it is
        // framed once and read back as one shared object.
        System.arraycopy(new Object[] {session, new Vector(List.of(a, b)), a, new byte[] {9, -1}, new short[] {-2, 300},
            Long.MIN_VALUE, (short) -5, (byte) 7, when, null, new int[] {3, 200, -40}, true, new RuntimeException("bad")},
            0, request.values, 2, 13);
        byte[] bytes = written(request);
        List<SerialReader> records = read(bytes);
        assertEquals("root, then the session and the two nested records once each", 4, records.size());
        SerialReader root = records.get(0);
        assertEquals(24, root.getKind());
        // The root reads back with kind 24 and id -1, not the 19 and 13 passed to createTagged.
        assertEquals(-1, root.recordId);
        assertEquals(19, root.getInt((byte) 1));
        assertEquals("TICKET", root.getRecord((byte) 2).getString((byte) 0));
        assertEquals(7, root.getRecord((byte) 2).recordId);
        Vector nested = root.getVector((byte) 3);
        assertEquals("a", ((SerialReader) nested.elementAt(0)).getString((byte) 0));
        assertEquals("b", ((SerialReader) nested.elementAt(1)).getString((byte) 0));
        assertSame(nested.elementAt(0), root.getRecord((byte) 4));
        // Writing gives each nested record that had id 0 its own id below -1, and stores that id
        // back on a and b.
        assertTrue(a.recordId < -1 && b.recordId < -1 && a.recordId != b.recordId);
        assertArrayEquals(new byte[] {9, -1}, root.getBytes((byte) 5));
        assertArrayEquals(new short[] {-2, 300}, (short[]) root.getArray((byte) 6));
        assertEquals(Long.MIN_VALUE, root.getLong((byte) 7));
        assertEquals(-5, root.getShort((byte) 8));
        assertEquals(7, root.getByte((byte) 9));
        assertEquals(when, root.getDate((byte) 10));
        // A null slot reads as null for object getters and as 0 for getInt.
        assertNull(root.getString((byte) 11));
        assertNull(root.getRecord((byte) 11));
        assertEquals(0, root.getInt((byte) 11));
        assertArrayEquals(new int[] {3, 200, -40}, (int[]) root.getArray((byte) 12));
        assertTrue(root.getBoolean((byte) 13));
        try {
            // Slot 14 held a RuntimeException; reading it as a string throws, with the exception's
            // toString as the message.
            root.getString((byte) 14);
            fail("a Throwable slot throws its text");
        } catch (RuntimeException e) {
            assertEquals("java.lang.RuntimeException: bad", e.getMessage());
        }
        // Slot 15 lies past the two leading slots and the 13 copied values, so it is absent.
        assertEquals("an absent slot reads as the default", 0, root.getInt((byte) 15));
        assertEquals(false, root.getBoolean((byte) 15));
        assertEquals("null null null null null", join(root.getString((byte) 15), root.getDate((byte) 15),
            root.getArray((byte) 15), root.getRecord((byte) 15), root.getVector((byte) 15)));
        // Slot 14 is set back to the request's own exception before writing, because reading that
        // slot from the reader throws instead of returning the value.
        EncodedObject copy = new EncodedObject(root);
        copy.values[14] = request.values[14];
        assertArrayEquals("the copy the app keeps writes the same request again", bytes, written(copy));
    }

    /**
     * The timeout makes a read that waits for bytes that never come fail instead of hanging the
     * build.
     */
    @Test(timeout = 10000)
    public void aStreamCutInsideANumberEndsTheReadAndAValueOfNoWireTypeEndsTheWriting() throws Exception {
        try {
            // The single byte starts a number that the stream ends before it is complete.
            SerialReader.readStreamLong(new ByteArrayInputStream(new byte[] {(byte) 0x81}));
            fail("the stream ended inside the number");
        } catch (EOFException e) {
        }
        // A Hashtable value leaves writeTo producing zero bytes, not even a frame header.
        assertEquals(0, written(rec(20, 1, new Hashtable())).length);
    }
}
