// Stand-in for the app's REST server (QueryService.HOST), which is not served here.
// Every endpoint the app calls, answered from the Store.
// Error bodies use the shapes the app's ServiceMessageParser reads: {"messages":{key:text}}
// for account, profile and list calls, {"Message":text} for message and wink sends.
package com.bravario.stubserver;

import com.bravario.stubserver.StubServer.ApiError;
import com.bravario.stubserver.StubServer.Req;
import com.bravario.stubserver.StubServer.Res;
import com.bravario.stubserver.Store.Account;
import com.bravario.stubserver.Store.Msg;
import com.bravario.stubserver.Store.Photo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.ToLongFunction;

/**
 * Routes each request to a handler by its method and path segments and answers with JSON built
 * from the Store. Handlers signal errors by throwing ApiError, which carries a status and a body
 * in one of the two shapes the app parses.
 */
final class Api {
    /**
     * PAGE_SIZE is the length of one search page. LARGE and SMALL are the size arguments passed to
     * server.photoUrl for the large and small photo links.
     */
    static final int PAGE_SIZE = 25, LARGE = 2000, SMALL = 450;      // sizes as PhotoUrls' MEDIUM and SMALL
    /**
     * Radii in metres: 200 km for the pre-login map, 100 km for reverse geocoding and for picking
     * the registration city, and 1 km for a by-chance crossing.
     */
    static final double PRELOGIN_RADIUS_M = 200_000, GEO_MATCH_M = 100_000, BYCHANCE_M = 1000;
    /**
     * 2 × 3,600,000 = 7,200,000 ms, so two by-chance points count as a crossing only when their
     * recorded times are at most two hours apart.
     */
    static final long BYCHANCE_WINDOW_MS = 2 * 3600_000L, DAY_MS = 86_400_000L;
    /**
     * Only these keys are read from a PUT of notification settings; any other key in the body is
     * ignored.
     */
    private static final String[] NOTIFICATION_KEYS = {"weeklyMatch", "viewedMe", "receiveWink", "receiveMessage",
            "nearMe", "receiveLikes", "receiveMutualLikes"};

    private final Store store;
    private final StubServer server;

    Api(Store store, StubServer server) { this.store = store; this.server = server; }

    /**
     * Every handler reads and changes the Store's lists with no locks of its own, so each request
     * runs the whole dispatch while holding the store's monitor.
     */
    Res handle(Req r) {
        synchronized (store) { return dispatch(r); }
    }

    /** Whether the request has this method and path ("*" = any one segment; literals ignore case). */
    private static boolean is(Req r, String method, String pattern) {
        String[] p = pattern.split("/");
        if (!r.method.equals(method) || r.seg.size() != p.length) return false;
        for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equalsIgnoreCase(r.seg.get(i))) return false;
        return true;
    }

    /**
     * Patterns are tried in order and the first match wins. A request that matches none falls
     * through to the 404 at the end. The body is parsed once, before any route is chosen.
     */
    private Res dispatch(Req r) {
        JsonObject b = r.json();
        // accounts and profiles
        if (is(r, "POST", "user/login/*")) return login(r.seg(2), b);
        if (is(r, "POST", "user/login")) return login(null, b);   // Facebook login: no user name after the slash
        // Segment 2 is the new user name; the body carries the password, the e-mail and the
        // profile fields.
        if (is(r, "POST", "user/new/*")) return register(r.seg(2), b);
        // Segment 2 is the viewer and segment 3 is the target; the viewer may be unknown, which
        // profile() allows.
        if (is(r, "GET", "user/profile/*/*")) return profile(r.seg(2), r.seg(3));
        // The app fetches its own profile here (command 17), to edit it: the owner's view.
        if (is(r, "GET", "user/profile/*")) return json(profileJson(other(r.seg(2)), null, true));
        // Passing false for registering means a password in the body is checked against
        // confirmPassword before it replaces the stored one.
        if (is(r, "PUT", "user/profile/*")) { mergeProfile(me(r.seg(2)), b, false); return ok(); }
        if (is(r, "POST", "user/forgotPassword/*")) return forgot(r.seg(2), str(b, "email"));
        if (is(r, "POST", "user/delete/*")) return deleteAccount(me(r.seg(2)), str(b, "password"));
        // Unlike most routes, an unknown name here is not an error, because store.account is
        // called directly instead of me().
        if (is(r, "DELETE", "user/logout/*")) {
            Account a = store.account(r.seg(2));
            if (a != null) a.fcmToken = null;   // no more pushes to that device
            return ok();
        }
        if (is(r, "PUT", "user/updateLastOnline/*")) {
            Account a = me(r.seg(2));
            a.lastOnline = System.currentTimeMillis();
            // The device token is replaced only when the header is non-empty, so an update without
            // the header keeps the old token.
            if (!empty(r.headers.getFirst("devicetoken"))) a.fcmToken = r.headers.getFirst("devicetoken");
            return ok();
        }
        if (is(r, "PUT", "user/token/*")) {
            // A missing or empty deviceToken is rejected before the account is looked up, so a bad
            // token gives 400 even for an unknown member.
            if (empty(str(b, "deviceToken"))) throw fail(400, "message", "No device token.");
            me(r.seg(2)).fcmToken = str(b, "deviceToken");
            return ok();
        }
        if (is(r, "GET", "user/accountInfo/*")) return accountInfo(me(r.seg(2)));
        // billingPlan is -1 when absent or unreadable; applySubscription rejects any plan that is
        // not a key of Meta.TIER_MONTHS.
        if (is(r, "PUT", "data/applySub/*")) return applySubscription(me(r.seg(2)), intOf(b, "billingPlan", -1));
        if (is(r, "POST", "user/report/*/*")) {
            Account a = me(r.seg(2)), t = other(r.seg(3));
            // photoid becomes null when it is absent or JSON null. A value intOf can't read
            // becomes 0.
            Integer photo = b.has("photoid") && !b.get("photoid").isJsonNull() ? intOf(b, "photoid", 0) : null;
            // Both the reporter and the target must exist, because me() and other() throw 404
            // before the report is stored.
            store.reports.add(new Store.Report(a.name, t.name, str(b, "type"), photo, str(b, "report"), System.currentTimeMillis()));
            return ok();
        }
        // lists
        if (is(r, "GET", "user/block/*")) return json(obj("data", arr(me(r.seg(2)).blocks)));
        if (is(r, "GET", "user/hot/*")) return json(obj("data", arr(me(r.seg(2)).hot)));
        // The stored entry is the account's own name, not the path text, because it is taken from
        // other(). The target must therefore exist.
        if (is(r, "POST", "user/block/*/*")) { me(r.seg(2)).blocks.add(other(r.seg(3)).name); return ok(); }
        if (is(r, "POST", "user/hot/*/*")) { me(r.seg(2)).hot.add(other(r.seg(3)).name); return ok(); }
        // Removal compares the path text ignoring case and does not look the target up, so an
        // entry for a deleted member can still be removed.
        if (is(r, "DELETE", "user/block/*/*")) { me(r.seg(2)).blocks.removeIf(n -> n.equalsIgnoreCase(r.seg(3))); return ok(); }
        if (is(r, "DELETE", "user/hot/*/*")) { me(r.seg(2)).hot.removeIf(n -> n.equalsIgnoreCase(r.seg(3))); return ok(); }
        // like() keeps likes and dislikes apart; the same handler serves dislike with false.
        if (is(r, "POST", "user/like/*/*")) return like(me(r.seg(2)), other(r.seg(3)), true);
        if (is(r, "POST", "user/dislike/*/*")) return like(me(r.seg(2)), other(r.seg(3)), false);
        if (is(r, "GET", "user/alllikes/*")) return allLikes(me(r.seg(2)));
        if (is(r, "GET", "user/profileNotification/*/*")) {
            Account a = me(r.seg(2)), t = other(r.seg(3));
            // Views of one's own profile are not recorded. Every other view is appended with its
            // time, and viewedMe later keeps only the latest view per viewer.
            if (a != t) store.views.add(new Store.View(a.name, t.name, System.currentTimeMillis()));
            return ok();
        }
        if (is(r, "GET", "user/viewedme/*")) return viewedMe(me(r.seg(2)));
        if (is(r, "GET", "data/newByCountry/*")) return newUsers(me(r.seg(2)));
        if (is(r, "GET", "data/mingleRoomList/*")) {   // members online in the last 7 days, most recent first
            Account a = me(r.seg(2));
            // 7 × 86,400,000 ms before now; members whose lastOnline is older are left out.
            long since = System.currentTimeMillis() - 7 * DAY_MS;
            // profileList sorts by lastOnline, newest first, and keeps at most 50 entries.
            JsonArray room = profileList(a, visibleTo(a).stream().filter(o -> o.lastOnline >= since).toList(), o -> o.lastOnline);
            // profileJson wrote lastOnlineText; this loop overwrites it with listTimeText, looking
            // each account up by the username already in the entry.
            for (JsonElement e : room) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("lastOnline", Store.listTimeText(store.account(o.get("username").getAsString()).lastOnline));
            }
            return json(room);
        }
        if (is(r, "POST", "ByChance/recordGPS/*/*/*")) {
            Account a = me(r.seg(2));
            // Segment 3 is the latitude and segment 4 the longitude. Each stored point is {lat,
            // lon, time in ms} held as doubles.
            Double lat = dbl(r.seg(3)), lon = dbl(r.seg(4));
            if (lat == null || lon == null) throw fail(400, "message", "Invalid position.");
            a.byChance.add(new double[]{lat, lon, System.currentTimeMillis()});
            // Dropping the oldest point keeps at most 500 per member. This bounds byChanceMatches,
            // which compares every pair: at most 500 × 500 = 250,000 distance checks per other
            // member.
            if (a.byChance.size() > 500) a.byChance.remove(0);
            return ok();
        }
        if (is(r, "GET", "ByChance/getByChanceMatches/*")) return byChanceMatches(me(r.seg(2)));
        // metadata, places, locations
        if (is(r, "GET", "data/meta")) return json(Meta.metadata());
        if (is(r, "GET", "data/regions/*")) return json(arr(Meta.regions(r.seg(2))));
        if (is(r, "GET", "data/cities/*/*")) return json(arr(Meta.cities(r.seg(2), r.seg(3))));
        // Both paths share one handler; the address comes from the query string, not the path.
        if (is(r, "GET", "maps/api/geocode/json") || is(r, "GET", "gps/addressAuth")) return geocode(r.query.get("address"));
        if (is(r, "GET", "gps/latlngAuth")) return reverseGeocode(r.query.get("latlng"));
        // The false/true flag tells updateLocation whether to also set the registration country,
        // region and city.
        if (is(r, "PUT", "gps/updateAuth/*")) return updateLocation(me(r.seg(2)), b, false);
        if (is(r, "PUT", "gps/updateRegLocationFromLatLonAuth/*")) return updateLocation(me(r.seg(2)), b, true);
        // settings
        if (is(r, "GET", "privacy/mysettings/*")) return privacy(me(r.seg(2)));
        if (is(r, "PUT", "privacy/update/*")) {
            Account a = me(r.seg(2));
            // A key that is absent or unreadable keeps the current value, because intOf falls back
            // to it.
            a.privacyGps = intOf(b, "gps", a.privacyGps);
            a.privacyProfile = intOf(b, "profile", a.privacyProfile);
            return privacy(a);
        }
        if (is(r, "GET", "notification/settings/*")) return notifications(me(r.seg(2)));
        if (is(r, "PUT", "notification/settings/*")) {
            Account a = me(r.seg(2));
            // Each key keeps its current value when the body omits it or gives something
            // unreadable.
            for (String k : NOTIFICATION_KEYS) a.notifications.put(k, intOf(b, k, a.notifications.get(k)));
            return notifications(a);
        }
        if (is(r, "GET", "message/distance/*")) return messageDistance(me(r.seg(2)));
        if (is(r, "PUT", "message/distance/*")) {
            Account a = me(r.seg(2));
            // A missing distance gives 0 and a negative one is raised to 0. send() enforces the
            // limit only when it is above 0, so 0 turns the limit off.
            a.messageDistance = Math.max(0, intOf(b, "distance", 0));
            return messageDistance(a);
        }
        if (is(r, "GET", "search/criteria/*")) return json(criteria(me(r.seg(2))));
        if (is(r, "PUT", "search/criteria/*")) return updateCriteria(me(r.seg(2)), b);
        // search and map
        if (is(r, "GET", "search/savednew/*")) {
            Account a = me(r.seg(2));
            // The search runs at the caller's stored position; when the caller has none, search()
            // finds no members and returns an empty page.
            return search(a, a.lat, a.lon, r, "search/savednew/" + a.name);
        }
        if (is(r, "GET", "search/destinationnew/*/*") || is(r, "GET", "search/destinationnew/*")) {
            Account a = me(r.seg(2));
            // Each coordinate falls back to the stored one on its own, so a query with only lat
            // still uses the stored longitude.
            Double lat = dbl(r.query.get("lat")), lon = dbl(r.query.get("long"));
            // The next-page link keeps segment 3 when it was given and writes "false" for the
            // shorter form of the path.
            return search(a, lat != null ? lat : a.lat, lon != null ? lon : a.lon, r,
                    "search/destinationnew/" + a.name + "/" + (r.seg(3) == null ? "false" : r.seg(3)));
        }
        // This route has no caller in the path and checks no account.
        if (is(r, "GET", "api/map/search/prelogin")) return preLoginMap(dbl(r.query.get("latitude")), dbl(r.query.get("longitude")));
        // photos
        if (is(r, "POST", "photo/add/*")) return addPhoto(me(r.seg(2)), b);
        if (is(r, "GET", "photo/list/*")) {
            JsonArray list = new JsonArray();
            // Any existing member's gallery can be listed; other() turns an unknown name into 404
            // "Deleted".
            for (Photo p : store.gallery(other(r.seg(2)).name)) list.add(photoMeta(p));
            return json(obj("data", list));
        }
        if (is(r, "PUT", "photo/primary/*")) {
            Account a = me(r.seg(2));
            // ownPhoto refuses photos owned by others and message attachments, so only the
            // caller's gallery photos can become primary.
            Photo p = ownPhoto(a, intOf(b, "id", 0));
            // Every gallery flag is cleared before the chosen photo is set, so afterwards it is
            // the only primary photo in the gallery.
            for (Photo g : store.gallery(a.name)) g.primary = false;
            p.primary = true;
            return json(photoMeta(p));
        }
        if (is(r, "DELETE", "photo/delete/*/*")) {
            Account a = me(r.seg(2));
            // The id is parsed as a double and cut to an int, so "7.0" selects photo 7. Text that
            // is not a number becomes 0.
            Double id = dbl(r.seg(3));
            Photo p = ownPhoto(a, id == null ? 0 : id.intValue());
            store.photos.remove(p.id);
            List<Photo> rest = store.gallery(a.name);
            // When the deleted photo was primary, the first remaining gallery photo takes over. An
            // empty gallery is left with no primary photo.
            if (p.primary && !rest.isEmpty()) rest.get(0).primary = true;
            return ok();
        }
        // messages
        if (is(r, "POST", "message/send/*/*")) return send(me(r.seg(2)), r.seg(3), b, -1);
        // winkType defaults to 0; plain messages pass -1, which send() reads as "not a wink".
        if (is(r, "POST", "wink/send/*/*")) return send(me(r.seg(2)), r.seg(3), b, intOf(b, "winkType", 0));
        if (is(r, "GET", "message/view/*/*")) return viewMessage(me(r.seg(2)), dbl(r.seg(3)));
        if (is(r, "GET", "wink/view/*/*")) {
            Account a = me(r.seg(2));
            int n = 0;
            // Only unread winks from that sender to the caller are marked. The sender is compared
            // ignoring case, the recipient exactly. The answer is the number marked, e.g. 0 when
            // all were already read.
            for (Msg m : store.messages)
                if (m.winkType >= 0 && m.recipient.equals(a.name) && m.sender.equalsIgnoreCase(r.seg(3)) && !m.read) { m.read = true; n++; }
            return json(obj("read", n));
        }
        // In "api/{me}/messenger/..." the caller is segment 1 and the other member segment 4.
        if (is(r, "GET", "api/*/messenger/threads")) return threads(me(r.seg(1)));
        if (is(r, "GET", "api/*/messenger/thread/*")) return thread(me(r.seg(1)), r.seg(4));
        if (is(r, "DELETE", "api/*/messenger/threads/*")) {
            Account a = me(r.seg(1));
            // Each put overwrites the last, so the map keeps the id of the last message listed for
            // that member. conversation() then shows only messages with a greater id.
            for (Msg m : conversation(a, r.seg(4)))   // hides what is there now; newer messages show again
                a.hiddenThreads.put(m.sender.equals(a.name) ? m.recipient : m.sender, m.id);
            return ok();
        }
        // The fallback 404 uses the {"Message":text} shape and echoes the joined path segments.
        throw new ApiError(404, obj("Message", "No HTTP resource was found that matches the request URI '" + String.join("/", r.seg) + "'."));
    }

    // ---- helpers ------------------------------------------------------------------------

    /** A JSON object from key/value pairs (String, Number, Boolean, JsonElement or null values). */
    static JsonObject obj(Object... kv) {
        // Keys and values alternate. null becomes JSON null, JsonElements are used as they are,
        // Numbers and Booleans become primitives, and anything else becomes its toString text. For
        // example obj("a", 1, "b", null) gives {"a":1,"b":null}, and a repeated key keeps the
        // later value.
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean f ? new JsonPrimitive(f)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /**
     * Items that are neither JsonElement nor Number become strings, so a Boolean item is sent as
     * "true" or "false".
     */
    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(o instanceof JsonElement e ? e : o instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(o.toString()));
        return a;
    }

    /**
     * Builds the {"messages":{key:text}} body that the account, profile and list errors use.
     */
    static JsonObject messages(String key, String text) { return obj("messages", obj(key, text)); }

    /**
     * Returns the error instead of throwing it, so call sites write "throw fail(...)" and the
     * compiler sees that the branch ends.
     */
    static ApiError fail(int status, String key, String text) { return new ApiError(status, messages(key, text)); }

    /** ASP.NET-style error, read by getSingleMessage (message and wink sends). */
    static ApiError failMessage(int status, String text) { return new ApiError(status, obj("Message", text)); }

    static Res json(JsonElement e) { return Res.json(200, e); }

    static Res ok() { return json(new JsonObject()); }

    /** The account named in the path as the caller ({me}); 404 if there is none. */
    private Account me(String name) {
        // me() and other() look up in the same way and differ only in the error key and text they
        // send.
        Account a = store.account(name);
        if (a == null) throw fail(404, "message", "There is no member named " + name + ".");
        return a;
    }

    /** Another member named in the path; 404 ("Deleted") if there is none. */
    private Account other(String name) {
        Account a = store.account(name);
        if (a == null) throw fail(404, "Deleted", "This member no longer exists.");
        return a;
    }

    static String str(JsonObject o, String key) {
        // Objects, arrays and JSON null give null. A number comes back as its text, e.g. 5 gives
        // "5".
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static int intOf(JsonObject o, String key, int def) {
        // Absent or null gives def, and so does any value Gson can't read as an int, because its
        // exception is caught.
        try { JsonElement e = o.get(key); return e == null || e.isJsonNull() ? def : e.getAsInt(); } catch (RuntimeException e) { return def; }
    }

    static Double dbl(JsonObject o, String key) {
        try { JsonElement e = o.get(key); return e == null || e.isJsonNull() ? null : e.getAsDouble(); } catch (RuntimeException e) { return null; }
    }

    static Double dbl(String s) {
        // Surrounding spaces are trimmed before parsing, so " 48.1 " gives 48.1. Unparsable text
        // gives null.
        try { return s == null ? null : Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    /**
     * A missing photo passes id -1 to server.photoUrl, so an absent primary photo still yields a
     * URL value.
     */
    private String photoUrl(Photo p) { return server.photoUrl(p == null ? -1 : p.id, LARGE); }

    private static void setLocation(Account a, Double lat, Double lon) {
        // A missing coordinate, or exactly 0,0, leaves the old position and locationTime
        // unchanged.
        if (lat == null || lon == null || (lat == 0 && lon == 0)) return;
        a.lat = lat;
        a.lon = lon;
        a.locationTime = System.currentTimeMillis();
    }

    // ---- accounts and profiles ---------------------------------------------------------------

    private Res login(String name, JsonObject b) {
        // There are three paths. A name with a password checks the password. A name without a
        // password needs the stored Facebook id. No name at all looks the account up by Facebook
        // id.
        String password = str(b, "password"), fbid = str(b, "fbid"), fbtoken = str(b, "fbtoken");
        Account a;
        // The literal path text "null" counts as no name.
        if (!empty(name) && !name.equalsIgnoreCase("null")) {
            a = me(name);
            if (!empty(password)) {
                // The password is compared exactly, so case matters.
                if (!password.equals(a.password)) throw fail(401, "message", "The user name or password is incorrect.");
                // A Facebook id is joined only when isNewFbMatch is 1. An id already held by a
                // different account is refused with 409.
                if (intOf(b, "isNewFbMatch", 0) == 1 && !empty(fbid)) {   // join this Facebook login to the account
                    Account owner = store.byFacebookId(fbid);
                    if (owner != null && owner != a) throw fail(409, "message", "This Facebook account belongs to another member.");
                    a.fbid = fbid;
                    a.fbtoken = fbtoken;
                }
            } else if (empty(fbid) || !fbid.equals(a.fbid)) {
                // Without a password, the body's fbid must equal the account's; a missing fbid
                // fails with the same 401.
                throw fail(401, "message", "The user name or password is incorrect.");
            }
        } else {
            // With no name in the path, the request needs an fbid or it is refused with 400.
            if (empty(fbid)) throw fail(400, "message", "Please enter your user name and password.");
            a = store.byFacebookId(fbid);
            // The FBIDNotRegistered key lets the app tell "unknown Facebook account" apart from
            // other errors.
            if (a == null) throw fail(404, "FBIDNotRegistered", "This Facebook account is not linked to a member yet. Please enter your user name.");
            if (!empty(fbtoken)) a.fbtoken = fbtoken;
        }
        // An empty fcmToken keeps the old one. deviceId, by contrast, is always overwritten, even
        // with null.
        if (!empty(str(b, "fcmToken"))) a.fcmToken = str(b, "fcmToken");
        a.deviceId = str(b, "deviceId");
        // The position changes only when both lat and lon are sent and they are not both 0.
        setLocation(a, dbl(b, "lat"), dbl(b, "lon"));
        a.lastOnline = System.currentTimeMillis();
        return json(obj("username", a.name));   // LoginResult: username (+ optional loginMessage)
    }

    /**
     * Checks the name, uniqueness, password and e-mail in that order. It then creates the account
     * and stores the profile fields.
     */
    private Res register(String name, JsonObject b) {
        if (empty(name) || name.equalsIgnoreCase("null")) throw fail(400, "message", "Please choose a user name.");
        // 3 to 30 characters drawn from letters and digits of any script, '_', '.' and '-'. "ab"
        // fails; "anna.b" passes.
        if (!name.matches("[\\p{L}\\p{N}_.\\-]{3,30}"))
            throw fail(400, "message", "A user name has 3 to 30 letters, digits, '.', '-' or '_'.");
        // The ExistingUser key carries a database-style duplicate-key text.
        if (store.account(name) != null)
            throw fail(400, "ExistingUser", "Violation of PRIMARY KEY constraint 'PK_Users'. Cannot insert duplicate key in object 'dbo.Users'. The duplicate key value is (" + name + ").");
        String fbid = str(b, "fbid"), password = str(b, "password"), confirm = str(b, "confirmPassword");
        // An account counts as Facebook when the flag is 1 or any fbid is sent; only such an
        // account may register without a password.
        boolean facebook = intOf(b, "isFacebook", 0) == 1 || !empty(fbid);
        if (!facebook && empty(password)) throw fail(400, "message", "Please choose a password.");
        // The confirmation is checked only when both a password and confirmPassword are sent; an
        // absent confirmPassword skips the check.
        if (!empty(password) && confirm != null && !confirm.equals(password))
            throw fail(400, "ConfirmPassword", "The password and confirmation password do not match.");
        if (empty(str(b, "email"))) throw fail(400, "message", "Please enter your e-mail address.");
        if (!empty(fbid) && store.byFacebookId(fbid) != null) throw fail(400, "message", "This Facebook account is already registered.");
        // mergeProfile with registering=true skips its password branch, so the password set just
        // below is the account's only one.
        Account a = store.addAccount(name);
        a.password = password;
        a.fbtoken = str(b, "fbtoken");
        mergeProfile(a, b, true);
        return json(obj("username", a.name));
    }

    /** Stores the profile fields the app sends (registration and profile update). */
    private void mergeProfile(Account a, JsonObject b, boolean registering) {
        String password = str(b, "password"), confirm = str(b, "confirmPassword");
        // On update, a password that differs from the stored one replaces it after the confirm
        // check. Sending the current password changes nothing.
        if (!registering && !empty(password) && !password.equals(a.password)) {
            if (confirm != null && !confirm.equals(password))
                throw fail(400, "ConfirmPassword", "The password and confirmation password do not match.");
            a.password = password;
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            switch (e.getKey()) {
                // These keys never reach the stored profile: names, passwords, tokens, photo
                // fields, lastOnline and the computed like flags.
                case "username", "password", "confirmPassword", "regToken", "photo", "photos", "photoAvatar", "photoMini",
                     "lastOnline", "isLikesYou", "isDislikesYou", "isYouLikes", "isYouDislikes", "isMutualLikes",
                     "isStub", "profileData", "fbtoken" -> { }
                // profileAnswers is stored only when it is an object; any other value is ignored
                // and the old answers stay.
                case "profileAnswers" -> { if (e.getValue().isJsonObject()) a.profile.add("profileAnswers", e.getValue().deepCopy()); }
                // Every other key, including email, fbid and gps, is copied as-is and replaces the
                // previous value; deepCopy keeps the stored tree separate from the request body.
                default -> a.profile.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        // An empty or missing e-mail never clears the stored one.
        if (!empty(str(b, "email"))) a.email = str(b, "email");
        if (!empty(str(b, "fbid"))) a.fbid = str(b, "fbid");
        JsonElement gps = b.get("gps");
        // gps as [lat, lon] is applied only at registration or while the account has no position;
        // a malformed pair is ignored.
        if ((registering || a.lat == null) && gps != null && gps.isJsonArray() && gps.getAsJsonArray().size() == 2) {
            try { setLocation(a, gps.getAsJsonArray().get(0).getAsDouble(), gps.getAsJsonArray().get(1).getAsDouble()); }
            catch (RuntimeException ignored) { }
        }
    }

    /** Profile JSON as the app's Profile class reads it (plus profileAnswers). */
    private JsonObject profileJson(Account t, Account viewer, boolean self) {
        // Builds the app's Profile shape from the account, its gallery and its stored profile
        // fields.
        Photo primary = store.primaryPhoto(t.name);
        List<String> photos = new ArrayList<>();
        for (Photo p : store.gallery(t.name)) photos.add(photoUrl(p));
        // The owner sees the stored position. Others get Store.publicPosition, and when that is
        // null the gps key is left out.
        double[] pos = self ? (t.lat == null ? null : new double[]{t.lat, t.lon}) : Store.publicPosition(t);
        JsonElement answers = t.profile.get("profileAnswers");
        // mobile is the fixed value 2, and lastOnline is sent as text from Store.lastOnlineText.
        JsonObject o = obj("username", t.name, "mobile", 2, "gender", t.gender(), "interestedIn", t.interestedIn(), "age", t.age(),
                "photo", photoUrl(primary), "photos", arr(photos),
                "lastOnline", Store.lastOnlineText(t.lastOnline),
                "profileAnswers", answers != null && answers.isJsonObject() ? answers.deepCopy() : new JsonObject());
        // The app takes every profile's age from its birth date (ProfileStore.profileFromCursor).
        List<String> keys = new ArrayList<>(List.of("country", "region", "city", "birthYear", "birthMonth", "birthDay"));
        // The registration place, isFacebook, e-mail and fbid appear only in the owner's view.
        // Each profile key is copied only when it is present.
        if (self) keys.addAll(List.of("reg_country", "reg_region", "reg_city", "isFacebook"));
        for (String k : keys) if (t.profile.has(k)) o.add(k, t.profile.get(k).deepCopy());
        if (self) { o.addProperty("email", t.email); o.addProperty("fbid", t.fbid); }
        if (pos != null) o.add("gps", arr(List.of(pos[0], pos[1])));
        // The like flags are sent as 1 or 0 and only to a known viewer other than the owner. For
        // example, if each likes the other, isYouLikes, isLikesYou and isMutualLikes are all 1.
        if (viewer != null && !self) {
            boolean youLike = viewer.likes.contains(t.name), likesYou = t.likes.contains(viewer.name);
            o.addProperty("isLikesYou", likesYou ? 1 : 0);
            o.addProperty("isDislikesYou", t.dislikes.contains(viewer.name) ? 1 : 0);
            o.addProperty("isYouLikes", youLike ? 1 : 0);
            o.addProperty("isYouDislikes", viewer.dislikes.contains(t.name) ? 1 : 0);
            o.addProperty("isMutualLikes", youLike && likesYou ? 1 : 0);
        }
        return o;
    }

    /**
     * An unknown viewer is allowed: v is null, so the checks below are skipped and the profile
     * goes out without like flags.
     */
    private Res profile(String viewerName, String targetName) {
        Account t = other(targetName), v = store.account(viewerName);
        if (v != null && v != t) {   // "username" without "gender" = hidden; with "messages" the app shows the message
            // The block check comes first, so a member who blocked the viewer shows the Blocked
            // message even if the profile is also hidden.
            if (t.blocks.contains(v.name)) return json(obj("username", t.name, "messages", obj("Blocked", "This member has blocked you.")));
            if (t.privacyProfile == 1) return json(obj("username", t.name));
        }
        // The owner's view is chosen when the viewer is the target itself.
        return json(profileJson(t, v, v == t));
    }

    private Res forgot(String target, String email) {
        // A named member is tried first. An empty name, "null" or an unknown name falls back to an
        // e-mail search that ignores case.
        Account a = empty(target) || target.equalsIgnoreCase("null") ? null : store.account(target);
        if (a == null && !empty(email))
            for (Account c : store.accounts.values()) if (email.equalsIgnoreCase(c.email)) { a = c; break; }
        // When an e-mail is given it must match the found account's e-mail, ignoring case. When
        // neither name nor e-mail finds anyone, 404 follows.
        if (a == null || (!empty(email) && !email.equalsIgnoreCase(a.email)))
            throw fail(404, "error", "We couldn't find a member with that user name and e-mail address.");
        // Only the success text is returned; nothing in this method sends mail.
        return json(messages("SuccessMessage", "We have sent instructions for resetting your password to " + a.email + "."));
    }

    private Res deleteAccount(Account a, String password) {
        // A Facebook-only account, with no password and an fbid, is deleted without a password.
        // Every other account needs the exact password.
        boolean facebookOnly = empty(a.password) && !empty(a.fbid);
        if (!facebookOnly && (password == null || !password.equals(a.password)))
            throw fail(401, "message", "The password is incorrect.");
        store.deleteAccount(a);
        return ok();
    }

    private Res accountInfo(Account a) {
        // The account is premium while premiumUntil is in the future. The end time is formatted in
        // UTC with a numeric offset, so it ends in "+0000".
        boolean premium = a.premiumUntil > System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An expired or never-bought subscription sends isPremiumUntil as an empty string.
        return json(obj("isPremium", premium, "isPremiumUntil", premium ? f.format(new Date(a.premiumUntil)) : ""));
    }

    private Res applySubscription(Account a, int tier) {
        if (!Meta.TIER_MONTHS.containsKey(tier)) throw fail(400, "message", "Unknown billing plan " + tier + ".");
        // Time is added to the later of now and the current end, counting each month as 30 days.
        // If the tier maps to 3 months and premium still runs 10 days, the new end is 10 + 90 =
        // 100 days from now.
        a.premiumUntil = Math.max(a.premiumUntil, System.currentTimeMillis()) + Meta.TIER_MONTHS.get(tier) * 30L * DAY_MS;
        return accountInfo(a);
    }

    // ---- likes, views and people lists ---------------------------------------------------

    private Res like(Account a, Account t, boolean like) {
        // Liking adds the target to one list and removes it from the other, so a member is never
        // in both the likes and the dislikes of one account.
        if (a == t) throw fail(400, "message", "You can't like or dislike yourself.");
        (like ? a.likes : a.dislikes).add(t.name);
        (like ? a.dislikes : a.likes).remove(t.name);
        return ok();
    }

    /**
     * Makes one pass over all accounts and fills the four lists plus the badge; the caller and
     * anyone blocked either way are skipped.
     */
    private Res allLikes(Account a) {
        JsonArray likesYou = new JsonArray(), youLike = new JsonArray(), youDislike = new JsonArray(), mutual = new JsonArray();
        int badge = 0;
        for (Account o : store.accounts.values()) {
            if (o == a || store.blocked(a, o)) continue;
            JsonObject item = obj("username", o.name, "photo", photoUrl(store.primaryPhoto(o.name)));
            boolean theyLike = o.likes.contains(a.name), iLike = a.likes.contains(o.name), iDislike = a.dislikes.contains(o.name);
            if (theyLike) likesYou.add(item);
            if (iLike) youLike.add(item);
            if (iDislike) youDislike.add(item);
            if (theyLike && iLike) mutual.add(item);
            // The badge counts members who like the caller and whom the caller has neither liked
            // nor disliked. If 3 like you, you liked 1 and disliked another, the badge is 1.
            if (theyLike && !iLike && !iDislike) badge++;
        }
        return json(obj("likesyou", likesYou, "youlikes", youLike, "youdislikes", youDislike, "mutuallikes", mutual, "badge", badge));
    }

    /** Profiles sorted by the key, largest first, at most 50. */
    private Res profiles(Account viewer, List<Account> list, ToLongFunction<Account> key) {
        return json(profileList(viewer, list, key));
    }

    private JsonArray profileList(Account viewer, List<Account> list, ToLongFunction<Account> key) {
        // The list is copied before sorting because callers pass Stream.toList() results, which
        // can't be changed. The sort is stable, so equal keys keep store order.
        List<Account> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingLong(key).reversed());
        JsonArray arr = new JsonArray();
        // At most 50 profiles are built, each as seen by the viewer.
        for (Account o : sorted.subList(0, Math.min(50, sorted.size()))) arr.add(profileJson(o, viewer, false));
        return arr;
    }

    /** Other members that may appear in the caller's lists: not blocked either way, profile not hidden. */
    private List<Account> visibleTo(Account a) {
        // Excludes the caller, anyone blocked either way, and members whose profile privacy is 1.
        return store.accounts.values().stream().filter(o -> o != a && !store.blocked(a, o) && o.privacyProfile != 1).toList();
    }

    private Res viewedMe(Account a) {
        Map<String, Long> latest = new LinkedHashMap<>();
        // Later views overwrite earlier ones in the map, so each viewer maps to the time of their
        // last recorded view.
        for (Store.View v : store.views) if (v.target().equals(a.name)) latest.put(v.viewer(), v.time());
        // Only visible members who viewed the caller appear, most recent viewer first.
        return profiles(a, visibleTo(a).stream().filter(o -> latest.containsKey(o.name)).toList(), o -> latest.get(o.name));
    }

    /** Members registered in the last 30 days in the caller's country (any country if the caller has none), newest first. */
    private Res newUsers(Account a) {
        // The country comes from "country", or from "reg_country" when that is missing. Other
        // members are compared with the same fallback, ignoring case.
        String country = a.strField("country") != null ? a.strField("country") : a.strField("reg_country");
        // 30 × 86,400,000 ms before now; older registrations are left out.
        long since = System.currentTimeMillis() - 30 * DAY_MS;
        return profiles(a, visibleTo(a).stream().filter(o -> o.registeredAt >= since && (empty(country)
                || country.equalsIgnoreCase(o.strField("country") != null ? o.strField("country") : o.strField("reg_country")))).toList(),
                o -> o.registeredAt);
    }

    /** Members whose recorded positions came within 1 km of the caller's within 2 hours, most crossings first. */
    private Res byChanceMatches(Account a) {
        // Every recorded point of the caller is compared with every point of each visible member.
        List<JsonObject> list = new ArrayList<>();
        for (Account o : visibleTo(a)) {
            int count = 0;
            double[] last = null;
            // A pair counts when the points are at most 2 h apart and at most 1 km apart. Mine at
            // time t and theirs at t + 90 min, 800 m away, counts; the same points 2.5 h apart do
            // not.
            for (double[] mine : a.byChance)
                for (double[] theirs : o.byChance)
                    if (Math.abs(mine[2] - theirs[2]) <= BYCHANCE_WINDOW_MS
                            && Store.distance(mine[0], mine[1], theirs[0], theirs[1]) <= BYCHANCE_M) {
                        // last keeps the other member's latest matching point, which gives the
                        // position and the "updated" text.
                        count++;
                        if (last == null || theirs[2] > last[2]) last = theirs;
                    }
            if (count == 0) continue;
            // A member with GPS privacy 1 is still listed with the count, but the coordinates are
            // sent as 0, 0.
            boolean hidden = o.privacyGps == 1;
            list.add(obj("username", o.name, "age", String.valueOf(o.age()), "updated", Store.listTimeText((long) last[2]),
                    "photoUrl", photoUrl(store.primaryPhoto(o.name)), "latitude", hidden ? 0 : last[0],
                    "longitude", hidden ? 0 : last[1], "counter", count));
        }
        // Members with more crossings come first.
        list.sort(Comparator.comparingInt((JsonObject e) -> e.get("counter").getAsInt()).reversed());
        return json(obj("TotalUsers", list.size(), "UserList", arr(list)));
    }

    // ---- places and locations --------------------------------------------------------------

    /** One Google-geocode result for a place named "City[, Region][, Country]". */
    private static JsonObject geoResult(String name, double lat, double lng) {
        // "City, Region, Country" gives a locality, a level-1 area and a country. Two parts give a
        // locality and a country; one part gives only a locality. With four or more parts, those
        // between the second and the last are dropped.
        String[] parts = name.split("\\s*,\\s*");
        JsonArray comps = new JsonArray();
        comps.add(obj("long_name", parts[0], "short_name", parts[0], "types", arr(List.of("locality", "political"))));
        if (parts.length >= 3)
            comps.add(obj("long_name", parts[1], "short_name", parts[1], "types", arr(List.of("administrative_area_level_1", "political"))));
        String country = parts[parts.length - 1];
        if (parts.length >= 2) comps.add(obj("long_name", country, "short_name", country, "types", arr(List.of("country", "political"))));
        return obj("formatted_address", name, "address_components", comps,
                "geometry", obj("location", obj("lat", lat, "lng", lng)), "types", arr(List.of("locality", "political")));
    }

    private static Res geoAnswer(JsonArray results) {
        // The status mirrors Google's geocoding answers: ZERO_RESULTS when nothing matched, OK
        // otherwise.
        return json(obj("status", results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results));
    }

    /** Places added through POST /stub/places whose name contains the address (case-insensitive). */
    private Res geocode(String address) {
        // A blank address gives INVALID_REQUEST. Only the held places are searched, not
        // Meta.CITIES, unlike reverse geocoding.
        if (address == null || address.isBlank()) return json(obj("status", "INVALID_REQUEST", "results", new JsonArray()));
        String q = address.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (Store.Place p : store.places)
            if (p.name().toLowerCase(Locale.ROOT).contains(q)) results.add(geoResult(p.name(), p.lat(), p.lng()));
        return geoAnswer(results);
    }

    /** The held places (admin places and the known cities) within 100 km of "lat,lon", nearest first, at most 5. */
    private Res reverseGeocode(String latlng) {
        // "lat,lon" must split into exactly two numbers: "48.1,11.5" works, while "48.1" gives
        // INVALID_REQUEST.
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        Double lat = parts.length == 2 ? dbl(parts[0]) : null, lon = parts.length == 2 ? dbl(parts[1]) : null;
        if (lat == null || lon == null) return json(obj("status", "INVALID_REQUEST", "results", new JsonArray()));
        List<Store.Place> all = new ArrayList<>(store.places);
        // The known cities are merged with the held places, those beyond 100 km are dropped, and
        // the rest are sorted nearest first.
        for (Meta.City c : Meta.CITIES) all.add(new Store.Place(c.formatted(), c.lat(), c.lng()));
        all.removeIf(p -> Store.distance(lat, lon, p.lat(), p.lng()) > GEO_MATCH_M);
        all.sort(Comparator.comparingDouble(p -> Store.distance(lat, lon, p.lat(), p.lng())));
        JsonArray results = new JsonArray();
        List<String> seen = new ArrayList<>();
        // Names are de-duplicated ignoring case, keeping the nearest place of each name, until 5
        // results are collected.
        for (Store.Place p : all)
            if (results.size() < 5 && !seen.contains(p.name().toLowerCase(Locale.ROOT))) {
                seen.add(p.name().toLowerCase(Locale.ROOT));
                results.add(geoResult(p.name(), p.lat(), p.lng()));
            }
        return geoAnswer(results);
    }

    private Res updateLocation(Account a, JsonObject b, boolean registration) {
        // The longitude is read from "long", not "lon", and both coordinates are required.
        Double lat = dbl(b, "lat"), lon = dbl(b, "long");
        if (lat == null || lon == null) throw fail(400, "message", "lat and long are required.");
        setLocation(a, lat, lon);
        a.lastOnline = System.currentTimeMillis();
        if (registration) {   // the registration place becomes the nearest known city within 100 km
            // When no known city lies within 100 km, the reg_* fields keep their old values.
            Meta.CITIES.stream().filter(c -> Store.distance(lat, lon, c.lat(), c.lng()) <= GEO_MATCH_M)
                    .min(Comparator.comparingDouble(c -> Store.distance(lat, lon, c.lat(), c.lng()))).ifPresent(c -> {
                        a.profile.addProperty("reg_country", c.country());
                        a.profile.addProperty("reg_region", c.region());
                        a.profile.addProperty("reg_city", c.name());
                    });
        }
        return ok();
    }

    // ---- settings ---------------------------------------------------------------------------

    private static Res privacy(Account a) { return json(obj("gps", a.privacyGps, "profile", a.privacyProfile)); }

    private static Res notifications(Account a) {
        JsonObject o = new JsonObject();
        // The keys go out in whatever order the notifications map iterates.
        a.notifications.forEach(o::addProperty);
        return json(o);
    }

    private static Res messageDistance(Account a) {
        // An unset distance gives 404 in the {"Message":text} shape, not the messages shape.
        if (a.messageDistance == null) throw failMessage(404, "No message distance has been set.");
        return json(obj("distance", a.messageDistance));
    }

    /** The stored search criteria, or the default one derived from the caller's profile. */
    private static JsonObject criteria(Account a) {
        // A copy is returned, so callers can change it without touching the stored criteria.
        if (a.searchCriteria != null) return a.searchCriteria.deepCopy();
        // gender: the people sought; interestedIn: whom they seek
        return obj("gender", a.interestedIn(), "interestedIn", a.gender(), "ageFrom", 18, "ageTo", 75, "hasPhoto", false, "distance", 200_000);
    }

    private static Res updateCriteria(Account a, JsonObject b) {
        JsonObject c = criteria(a);
        // Each key keeps its current value when absent or unreadable. c already holds every key,
        // because stored criteria only ever come from criteria().
        for (String k : new String[]{"gender", "interestedIn", "ageFrom", "ageTo", "distance"})
            c.addProperty(k, intOf(b, k, c.get(k).getAsInt()));
        // hasPhoto is replaced only when present and readable as a boolean.
        try { if (b.has("hasPhoto")) c.addProperty("hasPhoto", b.get("hasPhoto").getAsBoolean()); } catch (RuntimeException ignored) { }
        a.searchCriteria = c;
        return json(c.deepCopy());
    }

    // ---- search -------------------------------------------------------------------------------

    /** Members matching the caller's search criteria within its distance of the point, nearest first, paged. */
    private Res search(Account me, Double lat, Double lon, Req r, String nextBase) {
        // Each hit pairs an account with its distance in metres from the search point.
        List<Object[]> hits = new ArrayList<>();   // {account, metres}
        if (lat != null && lon != null) {
            JsonObject c = criteria(me);
            int gender = c.get("gender").getAsInt(), interestedIn = c.get("interestedIn").getAsInt();
            int ageFrom = c.get("ageFrom").getAsInt(), ageTo = c.get("ageTo").getAsInt(), distance = c.get("distance").getAsInt();
            boolean hasPhoto = c.get("hasPhoto").getAsBoolean();
            for (Account o : visibleTo(me)) {
                // A member without a position is skipped. Gender 0 in the criteria means any
                // gender.
                if (o.lat == null || (gender != 0 && o.gender() != gender)) continue;
                // Members whose interestedIn is 0 pass this filter, as does any member when the
                // criteria's interestedIn is 0.
                if (interestedIn != 0 && o.interestedIn() != 0 && o.interestedIn() != interestedIn) continue;
                // An age of 0 or less counts as unknown and passes the age range.
                if (o.age() > 0 && (o.age() < ageFrom || o.age() > ageTo)) continue;
                if (hasPhoto && store.primaryPhoto(o.name) == null) continue;
                double d = Store.distance(lat, lon, o.lat, o.lon);
                // The criteria distance is in metres; the default is 200,000.
                if (d <= distance) hits.add(new Object[]{o, d});
            }
            hits.sort(Comparator.comparingDouble(h -> (double) h[1]));
        }
        // Missing query values read as 0.
        int page = intOf(r, "page"), visited = intOf(r, "totalVisitedUserTillNow"), extra = intOf(r, "getExtra");
        // The first page starts at 0. Otherwise the visited count is used when sent, else page ×
        // 25: page=2 with no count starts at 50 and ends at min(total, 75); getExtra=10 with
        // totalVisitedUserTillNow=30 covers 30 to 40.
        int start = page <= 0 && extra <= 0 ? 0 : visited > 0 ? visited : page * PAGE_SIZE;
        int end = Math.min(hits.size(), start + (extra > 0 ? extra : PAGE_SIZE));
        // start is clamped to end, so subList never gets an inverted range when start lies past
        // the last hit.
        start = Math.min(start, end);
        JsonObject res = locations(hits.subList(start, end), lat, lon, hits.size(), end, String.valueOf(me.privacyGps));
        // NextPage is empty when nothing remains. Otherwise it links to page + 1 with the same
        // base path.
        res.addProperty("NextPage", end < hits.size() ? nextBase + "?page=" + (page + 1) + "&pageSize=" + PAGE_SIZE : "");
        return json(res);
    }

    private static int intOf(Req r, String key) {
        Double d = dbl(r.query.get(key));
        // Fractions are cut, so "2.9" gives 2.
        return d == null ? 0 : d.intValue();
    }

    /** The map-locations answer (both shapes the app reads: TotalUsers/UserLocations and Total/Pins). */
    private JsonObject locations(List<Object[]> hits, Double lat, Double lon, int total, int visited, String gpsAnonymous) {
        // Every hit yields one UserLocations entry, but a Pins entry only when its public position
        // is known.
        JsonArray users = new JsonArray(), pins = new JsonArray();
        for (Object[] h : hits) {
            Account o = (Account) h[0];
            double[] pos = Store.publicPosition(o);   // hidden positions go out as 0,0 (the app shows "location hidden")
            Photo photo = store.primaryPhoto(o.name);
            // Distance is measured from the search point to the public position, rounded to
            // metres, and is 0 when either is missing. LastUpdated uses locationTime when set and
            // lastOnline otherwise.
            users.add(obj("Username", o.name, "Latitude", pos == null ? 0 : pos[0], "Longitude", pos == null ? 0 : pos[1],
                    "Distance", pos == null || lat == null ? 0 : Math.round(Store.distance(lat, lon, pos[0], pos[1])),
                    "LastUpdated", Store.lastOnlineText(o.locationTime > 0 ? o.locationTime : o.lastOnline),
                    "gender", o.gender(), "age", o.age(), "country", o.strField("country"), "region", o.strField("region"),
                    "city", o.strField("city"), "PrimaryPhoto", photo == null ? null : photoUrl(photo)));
            if (pos != null) pins.add(obj("Latitude", pos[0], "Longitude", pos[1]));
        }
        // Both answer shapes carry the same data. gpsAnonymous is sent as text: the caller's
        // privacyGps in searches, "0" on the pre-login map.
        return obj("TotalUsers", total, "TotalVisitedUserTillNow", visited, "gpsAnonymous", gpsAnonymous,
                "UserLocations", users, "Total", total, "Pins", pins);
    }

    /** Members with a visible position within 200 km of the point (at most 100), before login. */
    private Res preLoginMap(Double lat, Double lon) {
        List<Object[]> hits = new ArrayList<>();
        if (lat != null && lon != null) {
            // No caller exists before login, so blocks are not checked; members with a hidden
            // position or hidden profile are skipped.
            for (Account o : store.accounts.values()) {
                double[] pos = Store.publicPosition(o);
                if (pos == null || o.privacyProfile == 1) continue;
                double d = Store.distance(lat, lon, pos[0], pos[1]);
                if (d <= PRELOGIN_RADIUS_M) hits.add(new Object[]{o, d});
            }
            hits.sort(Comparator.comparingDouble(h -> (double) h[1]));
            // The 100 nearest are kept as a fresh list, separate from the sorted one.
            hits = new ArrayList<>(hits.subList(0, Math.min(100, hits.size())));
        }
        double furthest = hits.isEmpty() ? 0 : (double) hits.get(hits.size() - 1)[1];
        JsonObject res = locations(hits, lat, lon, hits.size(), hits.size(), "0");
        res.addProperty("NextPage", "");
        // The radius is the furthest kept distance in km, rounded up, and at least 25. A furthest
        // hit at 61.2 km gives 62.0; no hits give 25.0.
        res.addProperty("Radius", Math.max(25, Math.ceil(furthest / 1000)));   // km
        return json(res);
    }

    // ---- photos -------------------------------------------------------------------------------

    private JsonObject photoMeta(Photo p) {
        // pid is the id, ip marks the primary photo, and lurl and surl are the large and small
        // links.
        return obj("pid", p.id, "ip", p.primary, "lurl", server.photoUrl(p.id, LARGE), "surl", server.photoUrl(p.id, SMALL));
    }

    private static byte[] decode(String base64) {
        // The MIME decoder tolerates line breaks in the text. Invalid Base64 gives an empty array,
        // which callers treat as "no photo data".
        if (empty(base64)) return new byte[0];
        try { return Base64.getMimeDecoder().decode(base64); } catch (IllegalArgumentException e) { return new byte[0]; }
    }

    private Res addPhoto(Account a, JsonObject b) {
        byte[] data = decode(str(b, "data"));
        if (data.length == 0) throw fail(400, "message", "No photo data was sent.");
        // The photo becomes primary when isPrimary reads as "true" (a JSON true also does), or
        // when the member has no primary photo yet.
        boolean primary = "true".equals(str(b, "isPrimary")) || store.primaryPhoto(a.name) == null;
        return json(photoMeta(store.addPhoto(a.name, data, primary, false, str(b, "name"), str(b, "desc"))));
    }

    private Photo ownPhoto(Account a, int id) {
        Photo p = store.photos.get(id);
        // Attachments give the same 404, so message photos can't be made primary or deleted
        // through the photo routes.
        if (p == null || !p.owner.equals(a.name) || p.attachment) throw fail(404, "message", "You have no photo " + id + ".");
        return p;
    }

    // ---- messages -----------------------------------------------------------------------------

    private JsonObject messageJson(Msg m) {
        Account sender = store.account(m.sender);
        // A deleted sender gives Gender 0. Otherwise the stored gender is shifted down by one and
        // never below 0: gender 2 becomes 1.
        return obj("Id", m.id, "Sender", m.sender, "Recipient", m.recipient,
                "Gender", sender == null ? 0 : Math.max(0, sender.gender() - 1),   // 0-based
                "body", m.body, "IsRead", m.read, "MessagePhoto", m.photoId == null ? null : server.photoUrl(m.photoId, LARGE),
                "DateSent", Store.messengerText(m.time));
    }

    /**
     * Checks the recipient, blocks, the distance limit and the daily cap in that order, then
     * builds the body and stores the message. Every error uses the {"Message":text} shape.
     */
    private Res send(Account a, String recipient, JsonObject b, int winkType) {
        // The recipient is looked up directly rather than with other(), so a missing member gets
        // the Message-shaped 404.
        Account t = store.account(recipient);
        if (t == null) throw failMessage(404, "This member no longer exists.");
        if (t == a) throw failMessage(400, "You can't send messages to yourself.");
        if (t.blocks.contains(a.name)) throw failMessage(403, "This member doesn't accept messages from you.");
        // The limit applies only when the recipient set one above 0 and both members have
        // positions. With a 5,000 m limit and members 7.3 km apart, the send fails with "within
        // 5.0 km".
        if (t.messageDistance != null && t.messageDistance > 0 && a.lat != null && t.lat != null
                && Store.distance(a.lat, a.lon, t.lat, t.lon) > t.messageDistance)
            throw failMessage(409, String.format(Locale.ROOT, "This member only accepts messages from members within %.1f km.", t.messageDistance / 1000.0));
        long now = System.currentTimeMillis();
        // A member who is not premium may send at most Meta.DAILY_MESSAGES in the last 24 hours.
        // Winks are stored as messages, so they count too.
        if (a.premiumUntil <= now && store.messages.stream()
                .filter(m -> m.sender.equals(a.name) && m.time > now - DAY_MS).count() >= Meta.DAILY_MESSAGES)
            throw failMessage(403, "You've exceeded the number of messages you can send per day!");
        String body;
        Integer photoId = null;
        if (winkType >= 0) {
            if (winkType >= Meta.WINKS.length) throw failMessage(400, "Unknown wink type " + winkType + ".");
            // The wink index is range-checked first, and the sender's name is formatted into the
            // wink text.
            body = String.format(Meta.WINKS[winkType], a.name);
        } else {
            // A missing body is treated as empty text. Photo data, when sent, is stored as an
            // attachment photo that the gallery routes refuse.
            body = str(b, "body") == null ? "" : str(b, "body");
            JsonElement pd = b.get("photoData");
            byte[] data = pd != null && pd.isJsonObject() ? decode(str(pd.getAsJsonObject(), "data")) : new byte[0];
            if (data.length > 0) photoId = store.addPhoto(a.name, data, false, true, null, null).id;
            // A message needs some non-blank text or a photo.
            if (body.isBlank() && photoId == null) throw failMessage(400, "The message is empty.");
        }
        a.lastOnline = System.currentTimeMillis();
        // Sending counts as activity, so lastOnline moves to now.
        return json(messageJson(store.addMessage(a.name, t.name, body, photoId, winkType)));
    }

    private Res viewMessage(Account a, Double id) {
        // The id is compared as a whole number. Only the sender or the recipient can read the
        // message, and a null id always ends in 404.
        for (Msg m : store.messages)
            if (id != null && m.id == id.longValue() && (m.recipient.equals(a.name) || m.sender.equals(a.name))) {
                // Only the recipient's view marks the message read.
                if (m.recipient.equals(a.name)) m.read = true;
                return json(messageJson(m));
            }
        throw failMessage(404, "No such message.");
    }

    /** The caller's messages with the other member that are not hidden, oldest first. */
    private List<Msg> conversation(Account a, String other) {
        List<Msg> out = new ArrayList<>();
        // Walks all messages in store order, keeping the caller's messages with the chosen member
        // (or with anyone when other is null).
        for (Msg m : store.messages) {
            // o is the other party, or null when the caller neither sent nor received the message.
            String o = m.sender.equals(a.name) ? m.recipient : m.recipient.equals(a.name) ? m.sender : null;
            // Messages at or below the hidden id for that member are left out, which is how
            // deleted threads stay hidden.
            if (o != null && (other == null || o.equalsIgnoreCase(other)) && m.id > a.hiddenThreads.getOrDefault(o, 0L)) out.add(m);
        }
        return out;
    }

    private Res threads(Account a) {
        Map<String, List<Msg>> byOther = new LinkedHashMap<>();   // newest thread first, newest message first
        List<Msg> all = conversation(a, null);
        // Walking backwards makes each member's first message the newest, and insertion order puts
        // the thread with the newest message first.
        for (int i = all.size() - 1; i >= 0; i--) {
            Msg m = all.get(i);
            byOther.computeIfAbsent(m.sender.equals(a.name) ? m.recipient : m.sender, k -> new ArrayList<>()).add(m);
        }
        JsonArray list = new JsonArray();
        byOther.forEach((other, msgs) -> {
            Msg last = msgs.get(0);
            Photo p = store.primaryPhoto(other);
            // The preview is the newest body, or "[photo]" for a photo with no text. isRead is
            // true when no incoming message in the thread is unread.
            list.add(obj("username", other, "message", last.body.isEmpty() && last.photoId != null ? "[photo]" : last.body,
                    "isRead", msgs.stream().noneMatch(m -> m.recipient.equals(a.name) && !m.read),
                    "profilePictureId", String.valueOf(p == null ? -1 : p.id), "timestamp", Store.messengerText(last.time)));
        });
        return json(obj("ThreadsList", list));
    }

    private Res thread(Account a, String other) {
        List<Msg> msgs = conversation(a, other);
        // 404 comes only when the member doesn't exist and no messages remain. An existing member
        // with no messages gives an empty list and a null Timestamp.
        if (store.account(other) == null && msgs.isEmpty()) throw failMessage(404, "No conversation with " + other + ".");
        JsonArray list = new JsonArray();
        for (Msg m : msgs) list.add(messageJson(m));
        // Timestamp is the time of the newest message, which is last in the list.
        return json(obj("MessagesList", list, "Timestamp", msgs.isEmpty() ? null : Store.messengerText(msgs.get(msgs.size() - 1).time)));
    }
}
