// Stand-in for the app's server: its in-memory data, loaded from a plain-text file (format in stubs/data.txt).
package stubs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything the server holds. Fields are public so that tests can check what the app changed.
 * Ids: users 1.., folders 1000 + user id, entries 1.. in date order (a higher id is newer; the
 * picture's media id is the entry id), comments 1.., groups 1..
 */
public final class Model {

    public static final class User {
        public int id;
        public String login, password, email, name, timeZone, ticket, phone;
        public int frequency = 2;
        public boolean emailFromFriends = true, friendRequests = true, subscriptions = true;
        public final Set<Integer> friends = new LinkedHashSet<>();
        public final Set<Integer> follows = new LinkedHashSet<>();
        /** MIDlet-Version sent at the last login. */
        public String clientVersion;

        public int folderId() {
            return 1000 + id;
        }
    }

    public static final class Comment {
        public int id, entry, author;
        public Date date;
        public String text;
    }

    public static final class Entry {
        public int id, owner;
        public Date date;
        public String title = "";
        /** Set for a link post (the client opens it; no like or report). */
        public String link;
        /** Who may see it: isPublic = everyone; else hidden = only the owner; else friends minus excluded. */
        public boolean isPublic, hidden;
        public final Set<Integer> excluded = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public final Set<Integer> likes = new LinkedHashSet<>();
        public final Set<Integer> reportedBy = new LinkedHashSet<>();
        public int colour;
        /** The stored picture (rotations change it). */
        public BufferedImage picture;
    }

    public static final class Group {
        public int id, owner;
        public String name;
        public final List<Integer> members = new ArrayList<>();
    }

    public final List<User> users = new ArrayList<>();
    public final List<Entry> entries = new ArrayList<>();
    public final List<Group> groups = new ArrayList<>();
    /** Mails that a real server would send (reset passwords, invitations, links, private messages). */
    public final List<String> mailLog = new CopyOnWriteArrayList<>();
    /** Invitations: "login -> login" or "login -> address". */
    public final List<String> invitations = new CopyOnWriteArrayList<>();
    /** Call names in the order they arrived. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Newest app version; sent to clients that log in with an older one (the update prompt). Empty = none. */
    public volatile String latestVersion = "";

    int nextComment = 1, nextGroup = 1, nextUser = 1;

    // ---- look-ups ----

    public User user(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    public User user(String loginOrEmail) {
        if (loginOrEmail == null) {
            return null;
        }
        String s = loginOrEmail.trim();
        for (User u : users) {
            if (u.login.equalsIgnoreCase(s) || (u.email != null && u.email.equalsIgnoreCase(s))) {
                return u;
            }
        }
        return null;
    }

    public User byTicket(String ticket) {
        for (User u : users) {
            if (ticket != null && ticket.equals(u.ticket)) {
                return u;
            }
        }
        return null;
    }

    public Entry entry(int id) {
        for (Entry e : entries) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    public Entry entry(String title) {
        for (Entry e : entries) {
            if (e.title.equals(title)) {
                return e;
            }
        }
        return null;
    }

    public Group group(int id) {
        for (Group g : groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    public void mail(String to, String subject, String body) {
        String line = "MAIL to " + to + " | " + subject + " | " + body;
        mailLog.add(line);
        System.out.println("[radar-stub] " + line);
    }

    // ---- the picture drawn for an entry ----

    /** A 320x240 vertical gradient from the colour to a dark shade, with a white square at the top left (shows rotations). */
    static BufferedImage picture(int rgb) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(rgb);
        g.setPaint(new GradientPaint(0, 0, c, 0, 240, c.darker().darker()));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect(12, 12, 48, 48);
        g.dispose();
        return img;
    }

    // ---- loading ----

    static Model load(String file) throws IOException {
        Model m = new Model();
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        List<String[]> later = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<Entry> loaded = new ArrayList<>();
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            try {
                switch (f[0]) {
                    case "version":
                        m.latestVersion = f[1];
                        break;
                    case "user": {
                        User u = new User();
                        u.id = m.nextUser++;
                        u.login = f[1];
                        u.password = f[2];
                        u.email = f[3];
                        u.name = f[4];
                        u.timeZone = f[5];
                        u.ticket = f.length > 6 && !f[6].isEmpty() ? f[6] : newTicket();
                        u.phone = f.length > 7 && !f[7].isEmpty() ? f[7] : null;
                        if (!known(u.timeZone)) {
                            throw new IllegalArgumentException("unknown time zone " + u.timeZone);
                        }
                        m.users.add(u);
                        break;
                    }
                    case "friends": {
                        User a = need(m, f[1]), b = need(m, f[2]);
                        a.friends.add(b.id);
                        b.friends.add(a.id);
                        break;
                    }
                    case "follows":
                        need(m, f[1]).follows.add(need(m, f[2]).id);
                        break;
                    case "group": {
                        Group g = new Group();
                        g.id = m.nextGroup++;
                        g.owner = need(m, f[1]).id;
                        g.name = f[2];
                        for (String s : f[3].split(",")) {
                            if (!s.trim().isEmpty()) {
                                g.members.add(need(m, s.trim()).id);
                            }
                        }
                        m.groups.add(g);
                        break;
                    }
                    case "entry": {
                        Entry e = new Entry();
                        e.owner = need(m, f[2]).id;
                        e.date = date(f[3]);
                        e.colour = Integer.parseInt(f[4], 16);
                        String vis = f[5];
                        if (vis.equals("public")) {
                            e.isPublic = true;
                        } else if (vis.equals("private")) {
                            e.hidden = true;
                        } else if (vis.startsWith("except:")) {
                            for (String s : vis.substring(7).split(",")) {
                                e.excluded.add(need(m, s.trim()).id);
                            }
                        } else if (!vis.equals("friends")) {
                            throw new IllegalArgumentException("visibility " + vis);
                        }
                        e.title = f[6];
                        e.link = f.length > 7 && !f[7].isEmpty() ? f[7] : null;
                        e.picture = picture(e.colour);
                        keys.add(f[1]);
                        loaded.add(e);
                        break;
                    }
                    case "comment":
                    case "comments":
                    case "like":
                        later.add(f);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown line kind " + f[0]);
                }
            } catch (RuntimeException | ParseException ex) {
                throw new IOException(file + ":" + n + ": " + ex.getMessage(), ex);
            }
        }
        // entry ids follow the dates, so a higher id is always newer
        List<Entry> sorted = new ArrayList<>(loaded);
        sorted.sort(Comparator.comparing(e -> e.date));
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).id = i + 1;
        }
        m.entries.addAll(sorted);
        for (String[] f : later) {
            try {
                int k = keys.indexOf(f[1]);
                if (k < 0) {
                    throw new IllegalArgumentException("unknown entry " + f[1]);
                }
                Entry e = loaded.get(k);
                if (f[0].equals("like")) {
                    e.likes.add(need(m, f[2]).id);
                } else if (f[0].equals("comment")) {
                    m.addComment(e, need(m, f[2]).id, date(f[3]), f[4]);
                } else {
                    // comments|entry|count|author,author,...|text prefix|first date
                    int count = Integer.parseInt(f[2]);
                    String[] authors = f[3].split(",");
                    Date first = date(f[5]);
                    for (int i = 0; i < count; i++) {
                        int author = need(m, authors[i % authors.length].trim()).id;
                        m.addComment(e, author, new Date(first.getTime() + i * 60000L), f[4] + " " + (i + 1));
                    }
                }
            } catch (RuntimeException | ParseException ex) {
                throw new IOException(file + ": " + String.join("|", f) + ": " + ex.getMessage(), ex);
            }
        }
        for (Entry e : m.entries) {
            e.comments.sort(Comparator.comparing((Comment c) -> c.date).thenComparingInt(c -> c.id));
        }
        return m;
    }

    Comment addComment(Entry e, int author, Date when, String text) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.entry = e.id;
        c.author = author;
        c.date = when;
        c.text = text;
        e.comments.add(c);
        return c;
    }

    private static User need(Model m, String login) {
        User u = m.user(login);
        if (u == null) {
            throw new IllegalArgumentException("unknown user " + login);
        }
        return u;
    }

    private static Date date(String s) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s);
    }

    static boolean known(String zone) {
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.equals(zone)) {
                return true;
            }
        }
        return false;
    }

    static String newTicket() {
        return "T" + java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
