/*
 * Runs one HTTP POST request at a time on a background thread and holds its progress in static
 * fields that callers poll. start resets the shared state and launches a worker, which posts the
 * encoded request and decodes the reply into linked objects. The worker then publishes the first
 * decoded object, or a vector built from it, as the result. getState reports the phase: 0 started,
 * 1 receiving, 2 done, 3 failed, 4 stopped, 5 timed out, and -1 cancelled with a request saved for
 * resume. A worker writes shared fields only while it is still current, so a superseded or stopped
 * worker cannot overwrite newer state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

public final class ActionHandler implements Runnable {
    /**
     * Monitor held by start, stop, cancel, resume, getState and the worker whenever they change
     * current and state together.
     */
    private static final Object lock = new Object();
    private static String baseUrl;
    private static long lastActivity;
    /**
     * The worker whose output counts; replacing it or setting it to null makes the old worker quit
     * at its next check and discard what it read.
     */
    private static ActionHandler current;
    /**
     * Request saved by cancel so that resume can send it again.
     */
    private static EncodedObject pending;
    private static int state; 
    private static String error;
    private static String defaultError;
    private static Object result;
    private final EncodedObject request;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setDefaultError(String message) {
        defaultError = message;
    }

    /**
     * Does not touch pending, and a previous worker still running is not interrupted; it simply
     * can no longer publish anything.
     */
    public static void start(EncodedObject req) {
        synchronized (lock) {
            state = 0;
            result = null;
            error = null;
            lastActivity = System.currentTimeMillis();
            current = new ActionHandler(req);
            Thread t = new Thread(current);
            t.start();
        }
    }

    public static void send(EncodedObject req) { start(req); }

    public static void submit(EncodedObject req) { start(req); }

    public static int getStatus() { return getState(); }

    public static int status() { return getState(); }

    public static Object takeResult() { return getResult(); }

    public static Object getPayload() { return getResult(); }

    /**
     * The timeout also covers the cancelled state -1, since it is below 2. For example, with
     * lastActivity at 10000 ms and a call at 70001 ms, the gap of 60001 exceeds 60000, so stop
     * runs and state becomes 5 even when no worker was current.
     */
    public static int getState() {
        synchronized(lock) {
            // Give up on a request that made no progress for a minute
            if (state < 2) {
                long t = System.currentTimeMillis();
                if (t - lastActivity > 60000L) {
                    stop();
                    state = 5;
                }
            }
            return state;
        }
    }

    public static Object getResult() {
        return result;
    }

    public static String getError() {
        return error;
    }

    /**
     * Changes nothing once the worker has finished and cleared current, so a completed or failed
     * result keeps its state.
     */
    public static void stop() {
        synchronized (lock) {
            if (current != null) {
                current = null;
                state = 4;
            }
        }
    }

    /**
     * pending is replaced only when a worker is current; otherwise it keeps any earlier saved
     * request, and state becomes -1 whenever one is saved.
     */
    public static void cancel() {
        synchronized (lock) {
            if (current != null) pending = current.request;
            stop();
            if (pending != null) state = -1;
        }
    }

    /**
     * pending is cleared in every case, so calling resume while another request is running drops
     * the saved request without sending it.
     */
    public static void resume() {
        synchronized (lock) {
            if (current == null && pending != null) {
                state = 0;
                lastActivity = System.currentTimeMillis();
                current = new ActionHandler(pending);
                Thread t = new Thread(current);
                t.start();
            }
            pending = null;
        }
    }

    private ActionHandler(EncodedObject r) {
        request = r;
    }

    public final void run() {
        HttpConnection http = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // Each of these checks lets a stopped or replaced worker exit before it does more
            // network work; the finally block still closes whatever was opened.
            if (current != this) return;
            http = (HttpConnection) Connector.open(baseUrl + "/" + request.text, Connector.READ_WRITE, true);
            http.setRequestMethod("POST");
            if (current != this) return;
            lastActivity = System.currentTimeMillis();
            out = ((OutputConnection) http).openOutputStream();
            // The request body is preceded by the byte 2, and the reply must also begin with 2, or
            // it is treated as a failure using defaultError.
            out.write(2);
            request.writeTo(out);
            if (current != this) return;
            lastActivity = System.currentTimeMillis();
            in = http.openInputStream();
            synchronized (lock) {
                if (current != this) return;
                // State moves to 1 only after the response stream opens, which is what the timeout
                // in getState measures from.
                state = 1;
            }
            lastActivity = System.currentTimeMillis();
            if (in.read() != 2) {
                synchronized (lock) {
                    if (current == this) {
                        error = defaultError;
                        state = 3;
                    }
                }
                return;
            }
            final InputStream raw = in;
            // Reads fail once this request is no longer current and refresh the activity time
            InputStream guarded = new InputStream() {
                private InputStream source = raw;
                private final ActionHandler owner = ActionHandler.this;
                public final int read(byte[] b, int off, int len) throws IOException {
                    if (ActionHandler.getCurrent() != owner) throw new IOException("Cancelled");
                    ActionHandler.setLastActivity(System.currentTimeMillis());
                    return source.read(b, off, len);
                }
                public final int read(byte[] b) throws IOException {
                    if (ActionHandler.getCurrent() != owner) throw new IOException("Cancelled");
                    ActionHandler.setLastActivity(System.currentTimeMillis());
                    return source.read(b);
                }
                public final int read() throws IOException {
                    if (ActionHandler.getCurrent() != owner) throw new IOException("Cancelled");
                    ActionHandler.setLastActivity(System.currentTimeMillis());
                    return source.read();
                }
            };
            // Because every read goes through the guarded stream, a cancellation during decoding
            // raises an IOException; the catch then records nothing, since this worker is no
            // longer current.
            DataInputStream din = new DataInputStream(guarded);
            byte objectType;
            int oid;
            Vector resources = new Vector();
            Loadable object;
            Object result2 = null;
            Hashtable objs = new Hashtable();
            while (true) {
                synchronized (lock) {
                    if (current != this) return;
                }
                // Each record starts with a marker byte: end of stream ends the loop, and any
                // marker other than 1 aborts the whole response.
                oid = din.read();
                if (oid < 0) break;
                if (oid != 1) throw new IOException("illegal offset encoding (only utf w/ type data supported for now): " + oid);
                // For the type codes matched below, this int is read but not used here. In the
                // default case it is the record length including the type byte: a length of 10
                // gives a 10-byte buffer with the type in buf[0] and nine more bytes read in
                // chunks of at most 512.
                oid = din.readInt();
                objectType = (byte) din.read();
                switch(objectType) {
                    case 2:
                        object = new ItemRecord(objectType);
                        break;
                    case 4:
                        object = new ItemData(objectType);
                        break;
                    case 5:
                        object = new Chunk(objectType);
                        break;
                    case 6:
                        object = new ExtendedItemRecord(objectType);
                        break;
                    case 9:
                        object = new RecordHeader(objectType);
                        break;
                    case 10:
                        object = new ConfigRecord(objectType);
                        break;
                    case 11:
                        object = new RecordEntry(objectType);
                        break;
                    default:
                        if (oid < 1) throw new IOException("illegal object length: " + oid);
                        byte[] buf = ResourceCache.allocateBytes(oid);
                        buf[0] = objectType;
                        int offset = 1;
                        while (offset < oid) {
                            int read = din.read(buf, offset, Math.min(512, oid - offset));
                            if (read < 0) throw new IOException("Premature end-of-stream");
                            offset += read;
                        }
                        object = new SerialReader(buf, null);
                        // An error record stores its text and then throws; the catch keeps that
                        // text because it fills error only when it is still null.
                        if (((SerialReader) object).isError()) {
                            error = ((SerialReader) object).getString((byte) 2);
                            throw new Exception();
                        }
                }
                // When readFrom returns a positive count, that many longs and one more byte are
                // skipped. Chunks then go straight to the cache, while other objects wait for
                // reference resolution; a count of zero leaves the object only in objs.
                int valueCount = object.readFrom(din);
                if (valueCount > 0) {
                    for (int i = 0; i < valueCount; i++) SerialReader.readStreamLong(din);
                    din.readByte();
                    if (object instanceof Chunk) ResourceCache.put(object.getId(), object);
                    else resources.addElement(object);
                }
                objs.put(object.getRefKey(), object);
                // The first record in the reply becomes the result.
                if (result2 == null) result2 = object;
            }
            // Deferred objects are processed in reverse order of arrival. For ExtendedItemRecord,
            // the ids in extras are replaced by the matching objects, and an id absent from objs
            // yields a null element.
            for (int i = resources.size() - 1; i >= 0; --i) {
                Loadable r = (Loadable) resources.elementAt(i);
                if (r instanceof ExtendedItemRecord) {
                    ExtendedItemRecord eir = (ExtendedItemRecord) r;
                    if (eir.extras != null) {
                        Enumeration ids = eir.extras.elements();
                        Vector resolved = new Vector();
                        while (ids.hasMoreElements()) resolved.addElement(objs.get((Integer) ids.nextElement()));
                        eir.extras = resolved;
                    }
                }
                r.resolveRefs(objs);
                ResourceCache.put(r.getId(), r);
            }
            // When the first object's slot 0 has type 10, the reader is given the object table and
            // the result becomes the vector read from that slot.
            if (result2 instanceof SerialReader) {
                SerialReader sr = (SerialReader) result2;
                if (sr.getTypeOf((byte) 0) == 10) {
                    sr.objects = objs;
                    result2 = sr.getVector((byte) 0);
                }
            }
            synchronized (lock) {
                if (current == this) {
                    result = result2;
                    state = 2;
                }
            }
        } catch (Throwable t) {
            synchronized (lock) {
                if (current == this) {
                    // A SecurityException maps to text 208; any other failure uses defaultError.
                    if (error == null) error = t instanceof SecurityException ? ResourceLoader.getText(208) : defaultError;
                    state = 3;
                }
            }
        } finally {
            if (in != null) try{in.close();}catch(Throwable t){}
            if (out != null) try{out.close();}catch(Throwable t){}
            if (http != null) try{http.close();}catch(Throwable t){}
            synchronized (lock) {
                // Cleared only when still this worker, so a newer request started meanwhile stays
                // current.
                if (current == this) current = null;
            }
        }
    }
    /**
     * Read without the lock by the guarded stream on every read.
     */
    public static ActionHandler getCurrent() {
        return current;
    }
    public static long setLastActivity(long nextActivity) {
        return lastActivity = nextActivity;
    }
}
