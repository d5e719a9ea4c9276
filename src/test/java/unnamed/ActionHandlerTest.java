/*
 * Tests ActionHandler's request, reply and pause handling without the emulator. Before the tests
 * the app runs once, then an HTTP server on a free loopback port records each request's path and
 * body, may block on a latch, and answers with the shared reply bytes. The tests set reply, gate
 * and missing, start a request and read the handler's state: 2 with a result, 3 with an error
 * text, 4 after stop, 5 after a timeout and -1 after cancel. Helpers build reply bytes, wait for
 * an end state and join request threads still running.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.CodecTest.hex;
import static unnamed.CodecTest.join;
import static unnamed.CodecTest.rec;
import static unnamed.CodecTest.written;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** ActionHandler's request states against a loopback HTTP server that answers what a test sets. */
public class ActionHandlerTest {
    static HttpServer http;
    /**
     * Copy-on-write lists, since the server's pool threads append while the test thread reads.
     */
    static final List<String> paths = new CopyOnWriteArrayList<String>();
    static final List<byte[]> bodies = new CopyOnWriteArrayList<byte[]>();
    static volatile byte[] reply;
    /**
     * Extra bytes claimed in the reply's length but never sent, to make a cut-off body.
     */
    static volatile int missing;
    /**
     * The next exchange takes the latch and clears it, so only one request is held per latch.
     */
    static volatile CountDownLatch gate;

    @BeforeClass
    public static void begin() throws Exception {
        // Connector works without the emulator; the app runs once so that the harness keeps the
        // app's statics from before this class changes them.
        startAtLogin();
        exit();
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets later exchanges run while one is held on the latch.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            // The answer is read before the latch wait, so a reply set while a request is held
            // does not change that request's answer.
            byte[] answer = reply;
            CountDownLatch held = gate;
            gate = null;
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(exchange.getRequestBody().readAllBytes());
            try {
                if (held != null) {
                    held.await();
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The length is the answer plus missing; with missing above 0 the body ends early and
            // the client reads short.
            exchange.sendResponseHeaders(200, answer.length + missing);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        ActionHandler.setBaseUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/midp/1");
        // The default text is the error expected whenever a reply holds no server error record.
        ActionHandler.setDefaultError("offline");
    }

    @AfterClass
    public static void end() throws Exception {
        http.stop(0);
        stopServer();
    }

    /**
     * A reply is byte 2 and then each written root, the same leading byte the request body gets.
     */
    static byte[] reply(EncodedObject... roots) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        for (EncodedObject root : roots) {
            out.writeBytes(written(root));
        }
        return out.toByteArray();
    }

    static Vector vec(Object... elements) {
        return new Vector(List.of(elements));
    }

    /**
     * The same request every time, so sent bodies can be compared byte for byte.
     */
    static EncodedObject request() {
        return RequestFactory.loginVerify("bob", "pw", 0, 10, "1.0", "UA", true);
    }

    static int run(EncodedObject request) {
        ActionHandler.start(request);
        // Waits until the state is 2 or above and returns it; the tests that call this end with 2
        // or 3.
        return await(() -> ActionHandler.getState() >= 2 ? ActionHandler.getState() : null, "the reply");
    }

    /** Waits for the request threads still running, so that what they would change is seen. */
    static void settle() throws InterruptedException {
        // Joins, for up to 15 seconds each, every thread with an ActionHandler frame on its stack,
        // so a late reply has been handled before the state is checked again.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals(ActionHandler.class.getName())) {
                    e.getKey().join(15000);
                    break;
                }
            }
        }
    }

    @Test
    public void aReplyIsReadIntoTypedRecordsWithResolvedReferencesAndTheWrapperGivesTheResult() {
        EncodedObject friend = rec(22, 31, 31, 40, "carol", null, null, null, null, null, false);
        EncodedObject comment = rec(9, 801, 801, null, null, new Date(5000), null, "Nice", null, null, null, "carol", 31, null, "x");
        EncodedObject entry = rec(4, 501, 501, null, "Sunset", new Date(9000), null, true, 2, null, 77, "bob", 12, vec(comment),
            false, "a note", false, true, vec(friend), 3, null, 1, 105);
        EncodedObject folder = rec(2, 40, 40, null, "bob's", null, null, vec(entry), 0, 2);
        EncodedObject group = rec(11, 3, 3, null, "Family", null, null, vec(friend));
        EncodedObject views = rec(2, 41, 41, null, "all", null, null, vec(), 11, 0);
        EncodedObject mailbox = rec(6, 12, 12, null, "alice", null, null, "cap", "desc", "hint", null, 40, vec(folder), vec(group),
            "Europe/Berlin", 2, true, false, true, vec(friend), "tag", "url", 3600000, vec(views), "note", "2.0");
        EncodedObject page = rec(10, 1, 1, 0, "OLDER", -1, 0, vec(entry), 0, 0, false, true, 501, 501, null);
        EncodedObject picture = rec(5, 77, 77, null, null, null, null, null, null, null, null, null, new byte[] {1, 2, 3}, null, null,
            30, 20);
        // The wrapper holds the ticket, the mailbox and the page; the picture is a second root,
        // reached only through the cache.
        reply = reply(rec(20, 1, vec(rec(21, 12, "TICKET"), mailbox, page)), picture);
        // Clearing the cache means the lookups below can only find records from this reply.
        ResourceCache.clearAll();

        assertEquals(2, run(request()));
        assertEquals("/midp/1/loginVerify", paths.get(paths.size() - 1));
        // The sent body is byte 2 followed by the written request.
        assertEquals("02" + hex(written(request())), hex(bodies.get(bodies.size() - 1)));
        Vector result = (Vector) ActionHandler.getResult();
        assertEquals("TICKET", ((SerialReader) result.elementAt(0)).getString((byte) 0));
        ExtendedItemRecord box = (ExtendedItemRecord) result.elementAt(1);
        assertEquals("12 alice cap desc hint 40 Europe/Berlin 2 true false true tag url 3600000 note 2.0",
            join(box.code, box.label, box.email, box.fullName, box.phone, box.folderId, box.timeZone, box.count, box.allowEmail,
            box.allowFriendRequests, box.allowSubscriptions, box.tag, box.uploadAddress, box.timeOffset, box.note, box.latestVersion));
        // Nested records become keys of type << 24 | id, e.g. type 2, id 40 gives 33554472, which
        // getByKey(2, 40) finds below.
        assertEquals(vec(2 << 24 | 40), box.items);
        assertEquals(vec(11 << 24 | 3), box.groups);
        assertEquals("carol", ((SerialReader) box.children.elementAt(0)).getString((byte) 2));
        assertEquals(11, ((ItemRecord) box.extras.elementAt(0)).rank);
        ConfigRecord onPage = (ConfigRecord) result.elementAt(2);
        assertEquals("OLDER -1 0 0 0 false true 501 501", join(onPage.direction, onPage.anchorIndex, onPage.height, onPage.firstIndex,
            onPage.lastIndex, onPage.hasNewer, onPage.hasOlder, onPage.newestEntryId, onPage.oldestEntryId));
        assertEquals(vec(4 << 24 | 501), onPage.entries);
        // get takes the packed key straight from the list.
        ItemData item = (ItemData) ResourceCache.get(onPage.entries.elementAt(0));
        assertEquals("501 Sunset 9000 true 2 77 bob 12 false a note false true 3 1 105", join(item.id, item.title,
            item.date.getTime(), item.liked, item.likeCount, item.mediaId, item.label, item.ownerId, item.hasLink, item.linkUrl, item.hidden,
            item.isPublic, item.slot, item.commentCount, item.mediaType));
        assertEquals(31, ((SerialReader) item.excludedFriends.elementAt(0)).getInt((byte) 0));
        RecordHeader header = (RecordHeader) ResourceCache.get(item.items.elementAt(0));
        assertEquals("801 5000 Nice carol 31", join(header.id, header.timestamp.getTime(), header.text, header.author,
            header.authorId));
        RecordEntry members = (RecordEntry) ResourceCache.getByKey(11, 3);
        assertEquals("Family", members.label);
        assertEquals("carol", ((SerialReader) members.entries.elementAt(0)).getString((byte) 2));
        ItemRecord list = (ItemRecord) ResourceCache.getByKey(2, 40);
        assertEquals("bob's 2", join(list.label, list.entryCount));
        assertEquals(vec(4 << 24 | 501), list.items);
        Chunk chunk = (Chunk) ResourceCache.getByKey(5, 77);
        assertArrayEquals(new byte[] {1, 2, 3}, chunk.data);
        assertEquals("30 20", join(chunk.width, chunk.height));
    }

    @Test
    public void failuresEndInState3WithTheServersMessageOrTheDefaultText() {
        // A type 30 record ends in state 3 with its own message as the error.
        reply = reply(rec(30, 1, new RuntimeException("no"), 0, "Wrong password"));
        assertEquals(3, run(request()));
        assertEquals("Wrong password", ActionHandler.getError());
        // A body that is not a record falls back to the default text.
        reply = "<html>".getBytes();
        assertEquals(3, run(request()));
        assertEquals("offline", ActionHandler.getError());
        // A record with a wrong field type also ends with the default text.
        reply = reply(rec(4, 501, "not an id"));
        assertEquals(3, run(request()));
        assertEquals("offline", ActionHandler.getError());
        byte[] whole = reply(rec(20, 1, "cut off"));
        // Nine bytes are sent while the length claims the whole reply; finally resets missing so
        // later replies are whole.
        reply = Arrays.copyOf(whole, 9);
        missing = whole.length - 9;
        try {
            assertEquals(3, run(request()));
        } finally {
            missing = 0;
        }
        assertEquals("offline", ActionHandler.getError());
    }

    @Test
    public void stopAndTimeoutDropTheLateReplyAndCancelThenResumeRunsTheSameRequestAgain() throws Exception {
        reply = reply(rec(30, 1, new RuntimeException("no"), 0, "late"));
        // Ending 4 is stop; ending 5 sets the last activity 60001 ms back, and the state must read
        // 5 right away.
        for (int ending = 4; ending <= 5; ending++) {
            // The latch holds the request in the server, so its reply comes after the stop or
            // timeout.
            CountDownLatch held = gate = new CountDownLatch(1);
            int sent = bodies.size();
            ActionHandler.start(request());
            // Waits until the body has arrived, so stop acts on a request in flight.
            await(() -> bodies.size() > sent, "the request");
            if (ending == 4) {
                ActionHandler.stop();
            } else {
                ActionHandler.setLastActivity(System.currentTimeMillis() - 60001);
            }
            assertEquals(ending, ActionHandler.getState());
            held.countDown();
            settle();
            // After the late reply is handled, the state and the empty error are unchanged.
            assertEquals(ending, ActionHandler.getState());
            assertNull(ActionHandler.getError());
        }

        CountDownLatch held = gate = new CountDownLatch(1);
        int sent = bodies.size();
        ActionHandler.start(RequestFactory.refreshProfile(rec(21, 12, "TICKET")));
        await(() -> bodies.size() > sent, "the request");
        ActionHandler.cancel();
        assertEquals(-1, ActionHandler.getState());
        // The held request already read its answer, so only the request that resume sends gets
        // this reply.
        reply = reply(rec(20, 1, vec(rec(21, 12, "resumed"))));
        held.countDown();
        settle();
        assertEquals(-1, ActionHandler.getState());
        ActionHandler.resume();
        assertEquals(2, (int) await(() -> ActionHandler.getState() >= 2 ? ActionHandler.getState() : null, "the reply"));
        assertEquals("resumed", ((SerialReader) ((Vector) ActionHandler.getResult()).elementAt(0)).getString((byte) 0));
        // The cancelled request and the resumed one were both sent, with equal bodies.
        assertEquals(sent + 2, bodies.size());
        assertArrayEquals(bodies.get(sent), bodies.get(sent + 1));

        // Cancel and resume after state 2 must keep the result and send nothing.
        ActionHandler.cancel();
        ActionHandler.resume();
        settle();
        assertEquals("a pause after the reply keeps it and sends nothing", 2, ActionHandler.getState());
        assertEquals(sent + 2, bodies.size());
    }
}
