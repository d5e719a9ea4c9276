// Stand-in for the app's server: HTTP on 127.0.0.1, one handler per call the app makes.
package stubs;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Model.Comment;
import stubs.Model.Entry;
import stubs.Model.Group;
import stubs.Model.User;
import stubs.Wire.Rec;
import unnamed.SerialReader;

/**
 * Requests arrive as POST {@code <anything>/midp/<PartnerId>/<callName>}; the call is taken from
 * the URL tail. Every answer is HTTP 200 with Content-Length; failures are the protocol's error
 * record. See stubs/data.txt for the data file.
 */
public final class RadarServer {

    /** A failure the client shows as the server's message. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /** What one reply holds: the result first, then records nothing refers to; one record per (tag, id). */
    static final class Ctx {
        final User v;
        final Map<Integer, Rec> memo = new HashMap<>();
        final List<Rec> roots = new ArrayList<>();

        Ctx(User viewer) {
            v = viewer;
        }

        Ctx add(Rec r) {
            roots.add(r);
            return this;
        }
    }

    public final Model model;
    /** Replies to the call of this name are held back after the work is done, until it is cleared (cuts a request in flight). */
    public volatile String hold;
    private final HttpServer http;
    private int pageIds = 1;

    private RadarServer(Model model, HttpServer http) {
        this.model = model;
        this.http = http;
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with the data file loaded. */
    public static RadarServer start(int port, String dataFile) throws IOException {
        Model m = Model.load(dataFile);
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RadarServer s = new RadarServer(m, h);
        h.createContext("/", s::exchange);
        h.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        hold = null;
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String file = args.length > 1 ? args[1] : "stubs/data.txt";
        RadarServer s = start(port, file);
        System.out.println("Radar server stand-in listening on http://127.0.0.1:" + s.port() + "/ with " + file);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            String tail = path.substring(path.lastIndexOf('/') + 1);
            byte[] reply;
            synchronized (model) {
                reply = answer(tail, body);
            }
            while (tail.equals(hold)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, reply.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            x.close();
        }
    }

    /** The reply body for one request body. */
    byte[] answer(String name, byte[] body) {
        List<Rec> roots;
        model.requests.add(name);
        try {
            SerialReader q;
            try {
                q = Wire.parseRequest(body);
            } catch (IOException | RuntimeException e) {
                throw new Fail("Bad request: " + e.getMessage());
            }
            roots = call(name, q).roots;
        } catch (Fail f) {
            roots = List.of(Wire.error(f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            roots = List.of(Wire.error("Server error: " + e));
        }
        return Wire.write(roots);
    }

    // ---- the calls ----

    private Ctx call(String name, SerialReader q) {
        switch (name) {
            case "loginVerify": {
                User u = model.user(Wire.str(q, 2));
                if (u == null) {
                    throw new Fail("Unknown user name.");
                }
                if (!u.password.equals(Wire.str(q, 3))) {
                    throw new Fail("Wrong password.");
                }
                u.clientVersion = Wire.str(q, 6);
                return login(u);
            }
            case "loginTicket": {
                User u = model.byTicket(Wire.str(q, 2));
                if (u == null) {
                    throw new Fail("Your login has expired. Please log in again.");
                }
                u.clientVersion = Wire.str(q, 5);
                return login(u);
            }
            case "register":
                return register(q);
            case "getTimeZones":
                return timeZones();
            case "resetPassword": {
                User u = model.user(Wire.str(q, 2));
                if (u == null) {
                    throw new Fail("There is no account with this name or email address.");
                }
                u.password = Long.toString(Math.abs(new java.security.SecureRandom().nextLong()) % 1_000_000_000L + 1_000_000_000L, 36);
                model.mail(u.email, "Your new Radar password", "User name: " + u.login + ", new password: " + u.password);
                return new Ctx(u);
            }
            default:
                break;
        }
        User u = session(q);
        Ctx c = new Ctx(u);
        switch (name) {
            case "refreshProfile":
                return c.add(mailbox(c, u));
            case "changePassword": {
                String newPassword = Wire.str(q, 4);
                if (!u.password.equals(Wire.str(q, 3))) {
                    throw new Fail("The current password is wrong.");
                }
                if (newPassword == null || newPassword.trim().isEmpty()) {
                    throw new Fail("Please enter a password.");
                }
                u.password = newPassword.trim();
                return c;
            }
            case "editProfile": {
                String fullName = Wire.str(q, 3), email = Wire.str(q, 4), zone = Wire.str(q, 6);
                if (fullName == null || fullName.trim().isEmpty()) {
                    throw new Fail("Please enter your full name.");
                }
                if (email == null || email.indexOf('@') < 0) {
                    throw new Fail("Please enter your email address.");
                }
                if (zone == null || !Model.known(zone)) {
                    throw new Fail("Unknown time zone.");
                }
                User other = model.user(email.trim());
                if (other != null && other != u) {
                    throw new Fail("Another account uses this email address.");
                }
                u.name = fullName.trim();
                u.email = email.trim();
                u.timeZone = zone;
                if (Wire.str(q, 5) != null) {
                    u.phone = Wire.str(q, 5);
                }
                return c.add(mailbox(c, u));
            }
            case "setUpdatesFrequency": {
                int f = Wire.num(q, 3);
                if (f < 0 || f > 4) {
                    throw new Fail("Unknown update frequency.");
                }
                u.frequency = f;
                return c.add(mailbox(c, u));
            }
            case "setPrivacy":
                u.emailFromFriends = Wire.bool(q, 3);
                u.friendRequests = Wire.bool(q, 4);
                u.subscriptions = Wire.bool(q, 5);
                return c.add(mailbox(c, u));
            case "getFriendData": {
                User x = someone(Wire.num(q, 3));
                boolean friend = u.friends.contains(x.id);
                boolean canInvite = x != u && !friend && x.friendRequests;
                String address = friend && x.emailFromFriends ? x.email : null;
                List<Rec> five = List.of(new Rec(Wire.FLAT, 1, x.id), new Rec(Wire.FLAT, 2, x.name),
                    new Rec(Wire.FLAT, 3, x.phone), new Rec(Wire.FLAT, 4, address), new Rec(Wire.FLAT, 5, canInvite));
                return c.add(new Rec(Wire.WRAPPER, 1, five));
            }
            case "inviteByUserId": {
                User x = someone(Wire.num(q, 3));
                if (x == u) {
                    throw new Fail("You cannot invite yourself.");
                }
                if (u.friends.contains(x.id)) {
                    throw new Fail(x.name + " is your friend already.");
                }
                if (!x.friendRequests) {
                    throw new Fail(x.name + " does not accept friend requests.");
                }
                model.invitations.add(u.login + " -> " + x.login);
                model.mail(x.email, u.name + " invites you to be friends on Radar", u.name + " (" + u.login + ") would like to be your friend.");
                return c;
            }
            case "inviteByEmail": {
                String address = Wire.str(q, 3);
                if (address == null || address.trim().indexOf('@') < 0) {
                    throw new Fail("Please enter an email address.");
                }
                address = address.trim();
                model.invitations.add(u.login + " -> " + address);
                model.mail(address, u.name + " invites you to Radar", u.name + " (" + u.login + ") shares photos on Radar and invites you to join.");
                return c;
            }
            case "sendByEmail": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                String address = Wire.str(q, 4);
                if (address == null || address.trim().indexOf('@') < 0) {
                    throw new Fail("Please enter an email address.");
                }
                model.mail(address.trim(), u.name + " sends you a photo", "\"" + e.title + "\" http://share.example/see/" + e.id);
                return c.add(itemData(c, e));
            }
            case "getEntry":
                return c.add(itemData(c, visibleEntry(u, Wire.num(q, 3))));
            case "setEntryPrivacy2": {
                Entry e = ownEntry(u, Wire.num(q, 3));
                e.isPublic = Wire.bool(q, 4);
                e.hidden = Wire.bool(q, 5);
                e.excluded.clear();
                int[] ids = Wire.ints(q, 6);
                if (ids != null) {
                    for (int id : ids) {
                        if (u.friends.contains(id)) {
                            e.excluded.add(id);
                        }
                    }
                }
                return c.add(itemData(c, e));
            }
            case "setEntryTitle": {
                Entry e = ownEntry(u, Wire.num(q, 3));
                String t = Wire.str(q, 4);
                e.title = t == null ? "" : t;
                return c.add(itemData(c, e));
            }
            case "addComment": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                String text = Wire.str(q, 4);
                if (text == null || text.trim().isEmpty()) {
                    throw new Fail("Please enter a message.");
                }
                if (Wire.num(q, 5) == 4) {
                    // a private message to the author goes by mail
                    User owner = model.user(e.owner);
                    model.mail(owner.email, "Message from " + u.name + " about \"" + e.title + "\"", text.trim());
                } else {
                    model.addComment(e, u.id, new Date(), text.trim());
                }
                return c.add(itemData(c, e));
            }
            case "deleteEntryComment": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                int id = Wire.num(q, 4);
                Comment found = null;
                for (Comment k : e.comments) {
                    if (k.id == id) {
                        found = k;
                    }
                }
                if (found == null) {
                    throw new Fail("This comment does not exist any more.");
                }
                if (e.owner != u.id && found.author != u.id) {
                    throw new Fail("Only the entry's owner can delete this comment.");
                }
                e.comments.remove(found);
                return c.add(itemData(c, e));
            }
            case "getComments": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                int start = Math.max(0, Wire.num(q, 4));
                int end = Math.min(e.comments.size(), start + Math.max(0, Wire.num(q, 5)));
                List<Rec> list = new ArrayList<>();
                for (int i = start; i < end; i++) {
                    list.add(header(c, e.comments.get(i)));
                }
                return c.add(new Rec(Wire.WRAPPER, 1, list));
            }
            case "setLikeIt": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                if (Wire.bool(q, 4)) {
                    e.likes.add(u.id);
                } else {
                    e.likes.remove(u.id);
                }
                return c.add(itemData(c, e));
            }
            case "reportEntry": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                e.reportedBy.add(u.id);
                System.out.println("[radar-stub] entry " + e.id + " \"" + e.title + "\" reported by " + u.login);
                return c.add(itemData(c, e));
            }
            case "deleteEntry": {
                Entry e = ownEntry(u, Wire.num(q, 3));
                model.entries.remove(e);
                List<Entry> feed = feed(u, Wire.num(q, 6), Wire.num(q, 7), Wire.str(q, 8));
                Rec page = page(c, feed, Wire.num(q, 10), Wire.num(q, 11), "OLDER", true);
                c.add(new Rec(Wire.WRAPPER, 1, List.of(page, mailbox(c, u))));
                return authors(c, page);
            }
            case "getThumbnails": {
                int[] ids = Wire.ints(q, 3);
                int w = Wire.num(q, 4), h = Wire.num(q, 5);
                String format = Wire.str(q, 6);
                for (int id : ids == null ? new int[0] : ids) {
                    Entry e = model.entry(id);
                    if (e != null && visible(e, u)) {
                        BufferedImage img = scale(e.picture, w, h, true);
                        c.add(chunk(e, img, format));
                    }
                }
                return c;
            }
            case "getMedia": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                return c.add(chunk(e, scale(e.picture, Wire.num(q, 4), Wire.num(q, 5), false), Wire.str(q, 6)));
            }
            case "getMediaBytesFitted": {
                Entry e = visibleEntry(u, Wire.num(q, 3));
                byte[] bytes = encode(scale(e.picture, Wire.num(q, 4), Wire.num(q, 5), false), Wire.str(q, 6));
                return c.add(new Rec(Wire.BYTES, 1, (Object) bytes));
            }
            case "rotateMedia": {
                Entry e = ownEntry(u, Wire.num(q, 3));
                e.picture = rotate(e.picture, Wire.num(q, 4) != 0);
                return c.add(chunk(e, scale(e.picture, Wire.num(q, 5), Wire.num(q, 6), false), Wire.str(q, 7)));
            }
            case "getEntries": {
                List<Entry> feed = feed(u, Wire.num(q, 3), Wire.num(q, 4), Wire.str(q, 5));
                Rec page = page(c, feed, Wire.num(q, 7), Wire.num(q, 8), Wire.str(q, 9), false);
                return authors(c.add(page), page);
            }
            case "refreshEntries": {
                List<Entry> feed = feed(u, Wire.num(q, 3), Wire.num(q, 4), Wire.str(q, 5));
                Rec page = page(c, feed, Wire.num(q, 7), Wire.num(q, 8), "OLDER", true);
                return authors(c.add(page), page);
            }
            case "createGroup": {
                String groupName = Wire.str(q, 3);
                if (groupName == null || groupName.trim().isEmpty()) {
                    throw new Fail("Please enter a group name.");
                }
                Group g = new Group();
                g.id = model.nextGroup++;
                g.owner = u.id;
                g.name = groupName.trim();
                model.groups.add(g);
                return c.add(mailbox(c, u));
            }
            case "deleteGroup":
                model.groups.remove(ownGroup(u, Wire.num(q, 3)));
                return c.add(mailbox(c, u));
            case "renameGroup": {
                Group g = ownGroup(u, Wire.num(q, 3));
                String groupName = Wire.str(q, 4);
                if (groupName == null || groupName.trim().isEmpty()) {
                    throw new Fail("Please enter a group name.");
                }
                g.name = groupName.trim();
                return c.add(group(c, g));
            }
            case "addToGroup": {
                Group g = ownGroup(u, Wire.num(q, 3));
                User x = someone(Wire.num(q, 4));
                if (!u.friends.contains(x.id)) {
                    throw new Fail(x.name + " is not your friend.");
                }
                if (!g.members.contains(x.id)) {
                    g.members.add(x.id);
                }
                return c.add(group(c, g));
            }
            case "removeFromGroup": {
                Group g = ownGroup(u, Wire.num(q, 3));
                g.members.remove(Integer.valueOf(Wire.num(q, 4)));
                return c.add(group(c, g));
            }
            case "addSubscription": {
                User x = model.user(Wire.str(q, 3));
                if (x == null) {
                    throw new Fail("Unknown user name.");
                }
                if (x == u) {
                    throw new Fail("You cannot subscribe to your own entries.");
                }
                if (!x.subscriptions) {
                    throw new Fail(x.name + " does not allow subscriptions.");
                }
                if (!u.friends.contains(x.id)) {
                    u.follows.add(x.id);
                }
                return c.add(mailbox(c, u));
            }
            case "dropFriend": {
                User x = someone(Wire.num(q, 3));
                if (u.friends.remove(x.id)) {
                    x.friends.remove(u.id);
                    for (Group g : model.groups) {
                        if (g.owner == u.id) {
                            g.members.remove(Integer.valueOf(x.id));
                        }
                        if (g.owner == x.id) {
                            g.members.remove(Integer.valueOf(u.id));
                        }
                    }
                } else if (!u.follows.remove(x.id)) {
                    throw new Fail(x.name + " is not in your list.");
                }
                return c.add(mailbox(c, u));
            }
            case "getGallery": {
                int offset = Math.max(0, Wire.num(q, 3));
                int count = Wire.num(q, 4) > 0 ? Wire.num(q, 4) : 5;
                List<User> people = new ArrayList<>();
                for (User x : model.users) {
                    if (x != u && latest(u, x) != null) {
                        people.add(x);
                    }
                }
                people.sort(Comparator.comparingInt((User x) -> latest(u, x).id).reversed());
                List<Rec> shown = new ArrayList<>();
                for (int i = offset; i < Math.min(people.size(), offset + count); i++) {
                    shown.add(otherUser(c, people.get(i)));
                }
                c.add(new Rec(Wire.WRAPPER, 1, shown));
                for (int i = offset; i < Math.min(people.size(), offset + count); i++) {
                    c.add(folder(c, people.get(i)));
                }
                return c;
            }
            default:
                throw new Fail("Unknown call " + name + ".");
        }
    }

    private Ctx login(User u) {
        Ctx c = new Ctx(u);
        return c.add(new Rec(Wire.WRAPPER, 1, List.of(session(u), mailbox(c, u))));
    }

    private Ctx register(SerialReader q) {
        String login = trim(Wire.str(q, 2)), fullName = trim(Wire.str(q, 3)), password = trim(Wire.str(q, 4));
        String email = trim(Wire.str(q, 5)), zone = Wire.str(q, 7);
        if (!login.matches("[A-Za-z0-9]{3,12}")) {
            throw new Fail("The user name must have 3 to 12 letters or digits.");
        }
        if (model.user(login) != null) {
            throw new Fail("The user name " + login + " is taken. Please choose another one.");
        }
        if (fullName.isEmpty()) {
            throw new Fail("Please enter your full name.");
        }
        if (password.isEmpty()) {
            throw new Fail("Please enter a password.");
        }
        if (email.indexOf('@') < 0) {
            throw new Fail("Please enter your email address.");
        }
        if (model.user(email) != null) {
            throw new Fail("There is an account with this email address already.");
        }
        User u = new User();
        u.id = model.nextUser++;
        u.login = login;
        u.name = fullName;
        u.password = password;
        u.email = email;
        u.timeZone = zone != null && Model.known(zone) ? zone : TimeZone.getDefault().getID();
        u.ticket = Model.newTicket();
        model.users.add(u);
        return new Ctx(u).add(session(u));
    }

    /** Pairs of flat records [zone id] [display name], at most 256 zones (the app's pick list stops there). */
    private Ctx timeZones() {
        List<Rec> list = new ArrayList<>();
        int i = 1;
        for (String id : zoneIds()) {
            TimeZone z = TimeZone.getTimeZone(id);
            int minutes = z.getRawOffset() / 60000;
            String label = String.format("(GMT%s%02d:%02d) %s", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60, id.replace('_', ' '));
            list.add(new Rec(Wire.FLAT, i++, id));
            list.add(new Rec(Wire.FLAT, i++, label));
        }
        return new Ctx(null).add(new Rec(Wire.WRAPPER, 1, list));
    }

    /** The JVM's zones: the default, UTC, GMT and every user's zone, then per raw offset the first few of the main regions. */
    List<String> zoneIds() {
        Set<String> must = new LinkedHashSet<>(List.of(TimeZone.getDefault().getID(), "UTC", "GMT"));
        for (User u : model.users) {
            must.add(u.timeZone);
        }
        must.removeIf(z -> !Model.known(z));
        List<String> regions = List.of("Europe", "America", "Asia", "Australia", "Africa", "Pacific", "Atlantic", "Indian");
        Map<Integer, List<String>> byOffset = new TreeMap<>();
        String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids, Comparator.comparingInt((String id) -> regions.indexOf(id.substring(0, Math.max(0, id.indexOf('/')))))
            .thenComparing(id -> id));
        for (String id : ids) {
            int slash = id.indexOf('/');
            if (slash > 0 && regions.contains(id.substring(0, slash)) && !must.contains(id)) {
                byOffset.computeIfAbsent(TimeZone.getTimeZone(id).getRawOffset(), k -> new ArrayList<>()).add(id);
            }
        }
        int per = 8;
        while (per > 0) {
            int total = must.size();
            for (List<String> l : byOffset.values()) {
                total += Math.min(per, l.size());
            }
            if (total <= 256) {
                break;
            }
            per--;
        }
        List<String> out = new ArrayList<>(must);
        for (List<String> l : byOffset.values()) {
            out.addAll(l.subList(0, Math.min(per, l.size())));
        }
        out.sort(Comparator.comparingInt((String id) -> TimeZone.getTimeZone(id).getRawOffset()).thenComparing(id -> id));
        return out.size() > 256 ? out.subList(0, 256) : out;
    }

    // ---- who sees what ----

    private User session(SerialReader q) {
        SerialReader s = Wire.record(q, 2);
        User u = s == null ? null : model.byTicket(Wire.str(s, 0));
        if (u == null) {
            throw new Fail("Your login has expired. Please log in again.");
        }
        return u;
    }

    private User someone(int id) {
        User x = model.user(id);
        if (x == null) {
            throw new Fail("Unknown user.");
        }
        return x;
    }

    static boolean visible(Entry e, User v) {
        if (e.owner == v.id || e.isPublic) {
            return true;
        }
        return v.friends.contains(e.owner) && !e.hidden && !e.excluded.contains(v.id);
    }

    private Entry visibleEntry(User v, int id) {
        Entry e = model.entry(id);
        if (e == null || !visible(e, v)) {
            throw new Fail("This entry does not exist any more.");
        }
        return e;
    }

    private Entry ownEntry(User v, int id) {
        Entry e = visibleEntry(v, id);
        if (e.owner != v.id) {
            throw new Fail("Only the owner can change this entry.");
        }
        return e;
    }

    private Group ownGroup(User v, int id) {
        Group g = model.group(id);
        if (g == null || g.owner != v.id) {
            throw new Fail("This group does not exist any more.");
        }
        return g;
    }

    /**
     * The entries a feed shows, newest first. group != 0: that group's members; folder != 0: that
     * user's entries; else own, friends' and followed people's. "comments": only entries with comments.
     */
    List<Entry> feed(User v, int group, int folder, String filter) {
        Group g = group != 0 ? ownGroup(v, group) : null;
        List<Entry> out = new ArrayList<>();
        for (Entry e : model.entries) {
            boolean scope;
            if (g != null) {
                scope = g.members.contains(e.owner);
            } else if (folder != 0) {
                scope = folder == 1000 + e.owner;
            } else {
                scope = e.owner == v.id || v.friends.contains(e.owner) || v.follows.contains(e.owner);
            }
            if (scope && visible(e, v) && (!"comments".equals(filter) || !e.comments.isEmpty())) {
                out.add(e);
            }
        }
        out.sort(Comparator.comparingInt((Entry e) -> e.id).reversed());
        return out;
    }

    private Entry latest(User v, User x) {
        List<Entry> f = feed(v, 0, x.folderId(), "all");
        return f.isEmpty() ? null : f.get(0);
    }

    // ---- records ----

    private static Rec session(User u) {
        return new Rec(Wire.SESSION, u.id, u.ticket, u.id, u.login);
    }

    /** Flat friend record: 0 user id, 1 folder id, 2 name, 3 login, 4-7 unused, 8 only followed (not a friend). */
    private Rec friend(Ctx c, User x) {
        return c.memo.computeIfAbsent((Wire.FRIEND << 24) | x.id, k -> new Rec(Wire.FRIEND, x.id, x.id, x.folderId(), x.name, x.login,
            null, null, null, null, !c.v.friends.contains(x.id)));
    }

    /** RecordHeader (9), 13 values. */
    private Rec header(Ctx c, Comment k) {
        User a = model.user(k.author);
        return c.memo.computeIfAbsent((9 << 24) | k.id, key -> new Rec(9, k.id, k.id, k.entry, "", k.date, k.date, k.text, false, 0, 0,
            a.name, a.id, 0, a.login));
    }

    /** ItemData (4), 21 values; items = the last 20 comments, oldest first. */
    private Rec itemData(Ctx c, Entry e) {
        Rec r = c.memo.get((4 << 24) | e.id);
        if (r != null) {
            return r;
        }
        User o = model.user(e.owner);
        List<Rec> comments = new ArrayList<>();
        for (Comment k : e.comments.subList(Math.max(0, e.comments.size() - 20), e.comments.size())) {
            comments.add(header(c, k));
        }
        List<Rec> excluded = new ArrayList<>();
        if (e.owner == c.v.id) {
            for (int id : e.excluded) {
                excluded.add(friend(c, model.user(id)));
            }
        }
        // hidden: for the owner "only me"; for others "reported by me" (the client disables the report button)
        boolean hidden = e.owner == c.v.id ? e.hidden : e.reportedBy.contains(c.v.id);
        r = new Rec(4, e.id, e.id, 0, e.title, e.date, e.date, e.likes.contains(c.v.id), e.likes.size(), true, e.id,
            o.name, o.id, comments, e.link != null, e.link, hidden, e.isPublic, excluded, 0, e.date,
            e.comments.size(), e.link != null ? 118 : 105);
        c.memo.put(r.key(), r);
        return r;
    }

    /** ItemRecord (2), 8 values: a user's folder with their 10 newest entries the viewer may see. */
    private Rec folder(Ctx c, User x) {
        Rec r = c.memo.get((2 << 24) | x.folderId());
        if (r == null) {
            List<Entry> f = feed(c.v, 0, x.folderId(), "all");
            r = new Rec(2, x.folderId(), x.folderId(), x.id, x.name, null, null, items(c, f), 0, f.size());
            c.memo.put(r.key(), r);
        }
        return r;
    }

    private List<Rec> items(Ctx c, List<Entry> f) {
        List<Rec> list = new ArrayList<>();
        for (Entry e : f.subList(0, Math.min(10, f.size()))) {
            list.add(itemData(c, e));
        }
        return list;
    }

    /** RecordEntry (11), 6 values: a group and its members. */
    private Rec group(Ctx c, Group g) {
        List<Rec> members = new ArrayList<>();
        for (int id : g.members) {
            members.add(friend(c, model.user(id)));
        }
        return new Rec(11, g.id, g.id, g.owner, g.name, null, null, members);
    }

    /** ExtendedItemRecord (6), 24 values: the viewer's own, complete mailbox. */
    private Rec mailbox(Ctx c, User u) {
        List<Rec> folders = new ArrayList<>();
        List<Rec> children = new ArrayList<>();
        folders.add(folder(c, u));
        Set<Integer> people = new LinkedHashSet<>(u.friends);
        people.addAll(u.follows);
        for (int id : people) {
            User x = model.user(id);
            folders.add(folder(c, x));
            children.add(friend(c, x));
        }
        List<Rec> groups = new ArrayList<>();
        for (Group g : model.groups) {
            if (g.owner == u.id) {
                groups.add(group(c, g));
            }
        }
        List<Rec> views = List.of(
            view(c, 11, "All entries", feed(u, 0, 0, "all")),
            view(c, 13, "All comments", feed(u, 0, 0, "comments")),
            view(c, 14, "Comments on my entries", feed(u, 0, u.folderId(), "comments")));
        int own = feed(u, 0, u.folderId(), "all").size();
        String latest = newer(model.latestVersion, u.clientVersion) ? model.latestVersion : "";
        return new Rec(6, u.id, u.id, 0, u.login, null, null, u.email, u.name, u.phone, false, u.folderId(),
            folders, groups, u.timeZone, u.frequency, u.emailFromFriends, u.friendRequests, u.subscriptions,
            children, Integer.toString(u.folderId()), u.login + "@upload.radar.example",
            TimeZone.getTimeZone(u.timeZone).getOffset(System.currentTimeMillis()), views,
            own + (own == 1 ? " entry" : " entries"), latest);
    }

    /** The list views of the mailbox's extras: rank 11 all, 13 comments, 14 comments on own entries (code = rank). */
    private Rec view(Ctx c, int rank, String label, List<Entry> f) {
        return new Rec(2, rank, rank, 0, label, null, null, items(c, f), rank, 0);
    }

    /** ExtendedItemRecord (6) of another user: count = their newest entry the viewer sees, folderId = their folder. */
    private Rec otherUser(Ctx c, User x) {
        Rec r = c.memo.get((6 << 24) | x.id);
        if (r == null) {
            List<Entry> f = feed(c.v, 0, x.folderId(), "all");
            r = new Rec(6, x.id, x.id, 0, x.login, null, null, null, x.name, null, false, x.folderId(),
                new ArrayList<Rec>(), new ArrayList<Rec>(), x.timeZone, f.isEmpty() ? 0 : f.get(0).id, false, false, false,
                new ArrayList<Rec>(), Integer.toString(x.folderId()), null, 0, new ArrayList<Rec>(),
                f.size() + (f.size() == 1 ? " entry" : " entries"), null);
            c.memo.put(r.key(), r);
        }
        return r;
    }

    /** Adds the records of the other authors on a page (the client looks them up by ItemData.ownerId). */
    private Ctx authors(Ctx c, Rec page) {
        for (Object o : (List<?>) page.v[5]) {
            int owner = (Integer) ((Rec) o).v[10];
            if (owner != c.v.id) {
                c.add(otherUser(c, model.user(owner)));
            }
        }
        return c;
    }

    /**
     * ConfigRecord (10), 13 values. OLDER: entries older than the anchor (all when 0); NEWER: the
     * entries just newer than the anchor (the newest when 0); inclusive (refresh): the anchor and
     * older. Always a fresh page: anchorIndex -1, height 0, window 0..n-1.
     */
    private Rec page(Ctx c, List<Entry> feed, int anchor, int count, String direction, boolean inclusive) {
        count = count <= 0 ? 9 : Math.min(count, 50);
        boolean newer = "NEWER".equals(direction);
        List<Entry> sel = new ArrayList<>();
        if (newer && anchor != 0) {
            List<Entry> after = new ArrayList<>();
            for (Entry e : feed) {
                if (e.id > anchor) {
                    after.add(e);
                }
            }
            sel.addAll(after.subList(Math.max(0, after.size() - count), after.size()));
        } else {
            for (Entry e : feed) {
                boolean in = newer || anchor == 0 || e.id < anchor || (inclusive && e.id == anchor);
                if (in && sel.size() < count) {
                    sel.add(e);
                }
            }
        }
        List<Rec> list = new ArrayList<>();
        for (Entry e : sel) {
            list.add(itemData(c, e));
        }
        int n = sel.size();
        boolean newerExist = n > 0 && feed.get(0).id > sel.get(0).id;
        boolean olderExist = n > 0 && feed.get(feed.size() - 1).id < sel.get(n - 1).id;
        int id = pageIds++;
        return new Rec(10, id, id, n, newer ? "NEWER" : "OLDER", -1, 0, list, 0, n - 1, newerExist, olderExist,
            n > 0 ? sel.get(0).id : 0, n > 0 ? sel.get(n - 1).id : 0, 0);
    }

    /** Chunk (5), 15 values: mediaId = the entry id, data, width/height of the picture sent. */
    private static Rec chunk(Entry e, BufferedImage img, String format) {
        String f = fmt(format);
        return new Rec(5, e.id, e.id, 0, f, 0, 0, 0, 0, 0, 0, f.equals("jpg") ? "image/jpeg" : "image/png",
            encode(img, f), e.picture.getWidth(), e.picture.getHeight(), img.getWidth(), img.getHeight());
    }

    // ---- pictures ----

    private static String fmt(String format) {
        return format != null && (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) ? "jpg" : "png";
    }

    /** cover: exactly w x h, cropped to fill; else the largest size that fits in w x h. */
    static BufferedImage scale(BufferedImage src, int w, int h, boolean cover) {
        int sw = src.getWidth(), sh = src.getHeight();
        if (w <= 0 || h <= 0) {
            w = w > 0 ? w : h > 0 ? h * sw / sh : sw;
            h = h > 0 ? h : w * sh / sw;
        }
        w = Math.min(w, 2000);
        h = Math.min(h, 2000);
        double s = cover ? Math.max((double) w / sw, (double) h / sh) : Math.min((double) w / sw, (double) h / sh);
        int dw = Math.max(1, (int) Math.round(sw * s)), dh = Math.max(1, (int) Math.round(sh * s));
        int ow = cover ? w : dw, oh = cover ? h : dh;
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, (ow - dw) / 2, (oh - dh) / 2, dw, dh, null);
        g.dispose();
        return out;
    }

    /** A quarter turn: right = clockwise, else counter-clockwise. */
    static BufferedImage rotate(BufferedImage src, boolean right) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (right) {
                    out.setRGB(h - 1 - y, x, src.getRGB(x, y));
                } else {
                    out.setRGB(y, w - 1 - x, src.getRGB(x, y));
                }
            }
        }
        return out;
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, fmt(format), out)) {
                throw new IllegalStateException("no image writer for " + fmt(format));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small helpers ----

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** true when version a is newer than b (dotted numbers; a missing b counts as older). */
    static boolean newer(String a, String b) {
        if (a == null || a.isEmpty()) {
            return false;
        }
        if (b == null || b.isEmpty()) {
            return true;
        }
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", r = i < y.length ? y[i] : "0";
            int d;
            try {
                d = Integer.compare(Integer.parseInt(p.trim()), Integer.parseInt(r.trim()));
            } catch (NumberFormatException e) {
                d = p.compareTo(r);
            }
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }
}
