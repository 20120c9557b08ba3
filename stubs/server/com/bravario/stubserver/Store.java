// Stand-in for the app's REST server (QueryService.HOST), which is not served here.
// The server's in-memory store: accounts with their profiles and settings, photos, messages,
// profile views, reports and geocodable places. Callers hold the store's lock (synchronized on
// the Store) while they read or change it.
package com.bravario.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class Store {
    /** The app appends the EST5EDT offset to the server's local times (SAMApplication.timeZoneOffset). */
    static final TimeZone SERVER_ZONE = TimeZone.getTimeZone("EST5EDT");

    public static final class Account {
        public final String name;
        public String password, email, fbid, fbtoken, fcmToken, deviceId;
        /** Every profile field the app sent at registration or profile update, incl. profileAnswers. */
        public final JsonObject profile = new JsonObject();
        public final long registeredAt = System.currentTimeMillis();
        public long lastOnline = registeredAt;
        public Double lat, lon;            // last known position (gps updates, login, registration)
        public long locationTime;
        public int privacyGps = 0, privacyProfile = 0;   // gps: 0 exact, 1 hidden, 2 approximate; profile: 1 hidden
        public final Map<String, Integer> notifications = new LinkedHashMap<>();
        public Integer messageDistance;    // metres; null = never set
        public JsonObject searchCriteria;  // null = never set
        public long premiumUntil;
        public final List<double[]> byChance = new ArrayList<>();   // {lat, lon, time}
        public final Set<String> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>(),
                blocks = new LinkedHashSet<>(), hot = new LinkedHashSet<>();
        /** Interlocutor -> highest message id hidden by "hide thread". */
        public final Map<String, Long> hiddenThreads = new HashMap<>();

        Account(String name) {
            this.name = name;
            for (String k : new String[]{"weeklyMatch", "viewedMe", "receiveWink", "receiveMessage", "nearMe",
                    "receiveLikes", "receiveMutualLikes"})
                notifications.put(k, k.equals("weeklyMatch") ? 1 : 3);
        }

        public int intField(String key) {
            JsonElement e = profile.get(key);
            try { return e == null || e.isJsonNull() ? 0 : e.getAsInt(); } catch (RuntimeException ex) { return 0; }
        }

        public String strField(String key) {
            JsonElement e = profile.get(key);
            return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
        }

        public int gender() { return intField("gender"); }
        public int interestedIn() { return intField("interestedIn"); }

        public int age() {
            int y = intField("birthYear"), m = intField("birthMonth"), d = intField("birthDay");
            if (y <= 0) return intField("age");
            Calendar now = Calendar.getInstance(SERVER_ZONE);
            int month = now.get(Calendar.MONTH) + 1;   // birthMonth is 1-12
            boolean hadBirthday = month > m || (month == m && now.get(Calendar.DAY_OF_MONTH) >= d);
            return Math.max(now.get(Calendar.YEAR) - y - (hadBirthday ? 0 : 1), 0);
        }
    }

    public static final class Photo {
        public final int id;
        public final String owner;
        public final byte[] data;
        public boolean primary;
        public final boolean attachment;   // sent with a message, not part of the gallery
        public final String name, desc;

        Photo(int id, String owner, byte[] data, boolean primary, boolean attachment, String name, String desc) {
            this.id = id; this.owner = owner; this.data = data; this.primary = primary; this.attachment = attachment; this.name = name; this.desc = desc;
        }
    }

    public static final class Msg {
        public final long id, time = System.currentTimeMillis();
        public final String sender, recipient, body;
        public final Integer photoId;
        public final int winkType;        // -1 = plain message
        public boolean read;

        Msg(long id, String sender, String recipient, String body, Integer photoId, int winkType) {
            this.id = id; this.sender = sender; this.recipient = recipient; this.body = body; this.photoId = photoId; this.winkType = winkType;
        }
    }

    public record View(String viewer, String target, long time) {}
    public record Report(String reporter, String target, String type, Integer photoId, String text, long time) {}
    public record Place(String name, double lat, double lng) {}

    /** Keyed by lower-case user name (user names are case-insensitive, as on the original server). */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<Integer, Photo> photos = new LinkedHashMap<>();
    public final List<Msg> messages = new ArrayList<>();
    public final List<View> views = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    private int nextPhotoId = 1001;
    private long nextMessageId = 5001;

    public synchronized Account account(String name) {
        return name == null ? null : accounts.get(name.trim().toLowerCase(Locale.ROOT));
    }

    synchronized Account addAccount(String name) {
        Account a = new Account(name);
        accounts.put(name.toLowerCase(Locale.ROOT), a);
        return a;
    }

    synchronized Account byFacebookId(String fbid) {
        if (fbid == null || fbid.isEmpty()) return null;
        for (Account a : accounts.values()) if (fbid.equals(a.fbid)) return a;
        return null;
    }

    synchronized Photo addPhoto(String owner, byte[] data, boolean primary, boolean attachment, String name, String desc) {
        if (primary) for (Photo p : gallery(owner)) p.primary = false;
        Photo p = new Photo(nextPhotoId++, owner, data, primary, attachment, name, desc);
        photos.put(p.id, p);
        return p;
    }

    /** The user's gallery photos, primary first, then in upload order. */
    synchronized List<Photo> gallery(String owner) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : photos.values())
            if (p.owner.equals(owner) && !p.attachment) {
                if (p.primary) out.add(0, p); else out.add(p);
            }
        return out;
    }

    synchronized Photo primaryPhoto(String owner) {
        for (Photo p : gallery(owner)) if (p.primary) return p;
        return null;
    }

    synchronized Msg addMessage(String sender, String recipient, String body, Integer photoId, int winkType) {
        Msg m = new Msg(nextMessageId++, sender, recipient, body, photoId, winkType);
        messages.add(m);
        return m;
    }

    /** Whether either user blocks the other. */
    synchronized boolean blocked(Account a, Account b) {
        return a.blocks.contains(b.name) || b.blocks.contains(a.name);
    }

    /** Removes an account and everything that refers to it. */
    synchronized void deleteAccount(Account a) {
        accounts.remove(a.name.toLowerCase(Locale.ROOT));
        photos.values().removeIf(p -> p.owner.equals(a.name));
        messages.removeIf(m -> m.sender.equals(a.name) || m.recipient.equals(a.name));
        views.removeIf(v -> v.viewer().equals(a.name) || v.target().equals(a.name));
        for (Account o : accounts.values()) {
            o.likes.remove(a.name); o.dislikes.remove(a.name); o.blocks.remove(a.name);
            o.hot.remove(a.name); o.hiddenThreads.remove(a.name);
        }
    }

    // ---- shared helpers -------------------------------------------------------------------

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The position others may see: exact, none (hidden) or rounded to about a kilometre. */
    static double[] publicPosition(Account a) {
        if (a.lat == null || a.lon == null || a.privacyGps == 1) return null;
        if (a.privacyGps == 2) return new double[]{Math.round(a.lat * 100) / 100.0, Math.round(a.lon * 100) / 100.0};
        return new double[]{a.lat, a.lon};
    }

    /** Profile.lastOnline format ("yyyy-MM-dd hh:mm:ss a", the app adds the zone). */
    static String lastOnlineText(long millis) {
        return format("yyyy-MM-dd hh:mm:ss a", millis);
    }

    /** Mingle room and by-chance format ("yyyy-MM-dd'T'HH:mm:ss", which the app reads as the device's time: this machine's zone). */
    static String listTimeText(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss", millis, TimeZone.getDefault());
    }

    /** Messenger format ("yyyy/MM/dd HH:mm:ss", the app adds the zone). */
    static String messengerText(long millis) {
        return format("yyyy/MM/dd HH:mm:ss", millis);
    }

    private static String format(String pattern, long millis) {
        return format(pattern, millis, SERVER_ZONE);
    }

    private static String format(String pattern, long millis, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CANADA);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }
}
