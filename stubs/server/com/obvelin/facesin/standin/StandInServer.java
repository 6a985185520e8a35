package com.obvelin.facesin.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.io.IOUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for every server the app calls, run as its own JVM (the tests start it through StandIn):
 * the FacesIn API (api./devapi.nearbyapp.example, with the blacklist), the card hosts
 * (card.nearbyapp.example, card.checkin-service.example) and the e-mail host; the networks' APIs
 * (graph.facebook.com, api.ixtaren.com and its proxy api.socialplaces.example, api.linkedin.com,
 * api.instagram.com, api.meetup.com, geonames.example, social-app.example); the web logins
 * (https://auth.socialplaces.example/NET, which links to NET/callback, the token JSON, and to its
 * refusal, a JSON without token); static maps (maps.googleapis.com), photo storage
 * (facesin-photos.s3.amazonaws.com) and a PNG for every other photo URL (/img/WxH/..., .../picture,
 * cdn.example).
 * HttpsServer on 127.0.0.1:443 and HttpServer on 127.0.0.1:80, both answering every host; prints
 * READY once listening and exits when stdin closes. Usage: StandInServer SEED.json KEYSTORE.p12 PASSWORD
 *
 * State lives in memory, built from the seed (stubs/server/seed.json) and changed by what the app
 * sends. The FIRST USER of the seed is the one who logs in: the login pages and the Facebook login
 * hand out that user's token for the network. A network call's user is the owner of its token; a
 * FacesIn API call's user is the one the last "update" from the same gcmid header named (else the
 * last one updated, else the first user). What leaves no trace in the answers (feedback, e-mails,
 * LinkedIn messages and friend requests, cards, contacts, vibes, install referrals, gcmids, the API
 * host of each call, the story event updates as sent) is listed by
 * GET https://api.nearbyapp.example/standin/records, for the tests.
 */
public class StandInServer {

    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    static final List<String> LIKEABLE = Arrays.asList("facebook", "foursquare", "instagram", "linkedin");
    static final Map<String, String> PROFILES = new HashMap<>();
    static {
        PROFILES.put("facebook", "https://www.facebook.com/%s");
        PROFILES.put("foursquare", "https://ixtaren.com/user/%s");
        PROFILES.put("twitter", "https://twitter.com/account/redirect_by_id/%s");
        PROFILES.put("instagram", "http://instagram.com/%s");
        PROFILES.put("meetup", "http://www.meetup.com/members/%s");
    }

    // ----- seed and state

    static class Face { String id, cn, photo, headline; }
    static class Loc { double lat, lon; long ago; boolean share = true; }

    static class User {
        String id, cn, headline, email, referral;
        boolean user = true;
        Map<String, Face> faces = new LinkedHashMap<>();
        Map<String, String> tokens = new HashMap<>();
        Loc loc;
        transient Set<String> linked = new LinkedHashSet<>(), follows = new LinkedHashSet<>(), favorites = new LinkedHashSet<>(),
                blacklist = new LinkedHashSet<>(), vibedBy = new LinkedHashSet<>();
        transient JsonElement contacts;
    }

    static class Place { String id, cn, c, category, address; double lat, lon; int radius; Map<String, String> ids; }
    static class Event { String id, sn, cn, url, photo, place; long in, ts; List<String> attendees = new ArrayList<>(); }
    static class Checkin {
        String id, user, sn, place, msg, photo;
        long ago;
        List<String> tags = new ArrayList<>(), likes = new ArrayList<>();
        List<String[]> comments = new ArrayList<>();
    }
    static class Seed { List<User> users; List<String[]> friends, follows; List<Place> places, towns; List<Event> events; List<Checkin> checkins; }
    static class Comment { String id, user, text; long ts; }

    static class Story {
        String owner, place, event;
        JsonObject se = new JsonObject();
        Set<String> likers = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
        long ts() { return se.get("ts").getAsLong(); }
    }

    final long start = now();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String[]> tokens = new HashMap<>();
    final Set<String> friendships = new LinkedHashSet<>();
    final List<Place> places, towns;
    final Map<String, Event> events = new LinkedHashMap<>();
    final Map<String, Story> stories = new LinkedHashMap<>();
    final Map<String, String> devices = new HashMap<>();
    final Map<String, Set<String>> granted = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, List<Object>> venuePhotos = new HashMap<>();
    final List<Object> cards = new ArrayList<>(), mails = new ArrayList<>(), feedback = new ArrayList<>(), messages = new ArrayList<>(),
            storyevents = new ArrayList<>();
    final Map<String, Integer> apiCalls = new HashMap<>();
    String last;
    int seq;

    StandInServer(Seed seed) {
        for (User u : seed.users) {
            users.put(u.id, u);
            for (Map.Entry<String, String> t : u.tokens.entrySet()) tokens.put(t.getValue(), new String[]{u.id, t.getKey()});
        }
        last = seed.users.get(0).id;
        for (String[] f : seed.friends) { friendships.add(f[0] + " " + f[1]); friendships.add(f[1] + " " + f[0]); }
        for (String[] f : seed.follows) users.get(f[0]).follows.add(f[1]);
        places = seed.places;
        towns = seed.towns;
        for (Event e : seed.events) { e.ts = start + e.in; events.put(e.id, e); }
        for (User u : seed.users) if (u.loc != null) locate(u, u.loc.lat, u.loc.lon, start - u.loc.ago, u.loc.share);
        for (Checkin c : seed.checkins) {
            Place p = placeById(c.place);
            List<User> tags = new ArrayList<>();
            for (String t : c.tags) tags.add(users.get(t));
            Story s = upsert(c.user, tree(m("id", c.id, "sn", c.sn, "ts", start - c.ago, "msg", c.msg, "photo", c.photo,
                    "place", placeOn(p, c.sn), "faces", faceTags(c.sn, tags))));
            s.likers.addAll(c.likes);
            for (String[] cm : c.comments) comment(s, cm[0], cm[1], start - c.ago / 2);
            count(s);
        }
    }

    // ----- HTTP

    static class Req {
        String method, host, path, gcm;
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        byte[] body;
        String text() { return new String(body, UTF_8); }
        JsonElement json() { return new JsonParser().parse(text()); }
        JsonObject obj() { JsonElement e = json(); return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
        String token() {
            return p.containsKey("access_token") ? p.get("access_token") : p.containsKey("oauth_token") ? p.get("oauth_token") : p.get("oauth2_access_token");
        }
        boolean is(String m) { return method.equals(m); }
    }

    static class R {
        final int code; final String type; final byte[] body;
        R(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(gson.fromJson(new FileReader(args[0]), Seed.class));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(args[1]), args[2].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer h : new HttpServer[]{https, http}) {
            h.createContext("/", s::handle);
            h.setExecutor(Executors.newCachedThreadPool());
            h.start();
        }
        System.out.println("READY");
        while (System.in.read() != -1) ;
        System.exit(0);
    }

    void handle(HttpExchange ex) {
        R res;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            r.path = ex.getRequestURI().getPath();
            r.gcm = ex.getRequestHeaders().getFirst("gcmid");
            r.body = IOUtils.toByteArray(ex.getRequestBody());
            params(r.p, ex.getRequestURI().getRawQuery());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("application/x-www-form-urlencoded")) params(r.p, r.text());
            Matcher b = Pattern.compile("multipart/form-data.*boundary=\"?([^\";]+)").matcher(ct);
            if (b.find()) multipart(r, b.group(1));
            synchronized (this) {
                res = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            res = json(500, m("error", String.valueOf(e)));
        }
        System.out.println(r.method + " " + r.host + r.path + " -> " + res.code);
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
            ex.getResponseBody().write(res.body);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        ex.close();
    }

    static void params(Map<String, String> p, String raw) throws Exception {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            String[] a = kv.split("=", 2);
            p.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
        }
    }

    static void multipart(Req r, String boundary) {
        for (String part : new String(r.body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int i = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (i < 0 || !name.find()) continue;
            byte[] v = part.substring(i + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (part.substring(0, i).contains("filename=")) r.files.put(name.group(1), v);
            else r.p.put(name.group(1), new String(v, UTF_8));
        }
    }

    R route(Req r) throws Exception {
        String h = r.host, p = r.path;
        // Every such photo URL answers with the image itself; Facebook's /picture answers with a
        // redirect to the image unless redirect=false is asked.
        if (r.is("GET") && (p.startsWith("/img/") || p.endsWith("/picture") || h.equals("cdn.example"))) return image(r, false);
        switch (h) {
            case "api.nearbyapp.example": case "devapi.nearbyapp.example": return api(r);
            case "card.nearbyapp.example": case "card.checkin-service.example": return card(r);
            case "email.nearbyapp.example": return r.is("POST") && p.equals("/send") ? email(r.obj()) : notFound(r);
            case "graph.facebook.com": return facebook(r);
            case "api.ixtaren.com": case "api.socialplaces.example": return foursquare(r);
            case "api.linkedin.com": return linkedin(r);
            case "api.instagram.com": return instagram(r);
            case "api.meetup.com": return meetup(r);
            case "geonames.example": return p.equals("/places") ? geonames(r) : p.equals("/search") ? search(r) : notFound(r);
            case "auth.socialplaces.example": return login(r);
            // Any static map request gets a drawn pattern with a red dot at its centre; Google
            // Static Maps draws the map for the centre, zoom and markers asked, and refuses a
            // request without size.
            case "maps.googleapis.com": return p.equals("/maps/api/staticmap") ? image(r, true) : notFound(r);
            case "facesin-photos.s3.amazonaws.com": return s3(r);
            case "social-app.example": return html("<html><body><h1>FacesIn places</h1><p>" + places.size() + " places</p></body></html>");
        }
        return notFound(r);
    }

    // ----- the FacesIn API

    R api(Req r) {
        User me = me(r);
        apiCalls.merge(r.host, 1, Integer::sum);
        if (r.path.equals("/naw/blacklist")) {
            if (r.is("POST")) me.blacklist = new LinkedHashSet<>(strings(r.json().getAsJsonArray()));
            return json(me.blacklist);
        }
        if (r.is("GET") && r.path.startsWith("/storage/")) {
            // /storage/USER[/SN]: the user's friends (on network SN) who do not use the app
            String[] s = r.path.split("/");
            User of = users.get(s.length > 2 ? s[2] : "");
            if (of == null || s.length > 4) return notFound(r);
            List<Object> out = new ArrayList<>();
            for (User f : users.values())
                if (!f.user && friendships.contains(of.id + " " + f.id) && (s.length < 4 || f.faces.containsKey(s[3]))) {
                    String sn = s.length > 3 ? s[3] : f.faces.keySet().iterator().next();
                    out.add(m("id", face(f, sn).id, "cn", f.cn, "photo", photo(face(f, sn), 100, 100), "sn", sn));
                }
            return json(out);
        }
        if (r.is("GET") && r.path.equals("/standin/records")) {
            Map<String, Object> byUser = new LinkedHashMap<>();
            for (User u : users.values()) byUser.put(u.id, m("contacts", u.contacts, "vibedBy", u.vibedBy, "referral", u.referral));
            return json(m("feedback", feedback, "mails", mails, "messages", messages, "cards", cards, "storyevents", storyevents,
                    "users", byUser, "devices", devices, "apiCalls", apiCalls));
        }
        if (!r.is("POST")) return notFound(r);
        String action = r.path.replaceFirst("^/(nospinner/)?", "");
        if (action.equals("contacts")) {
            me.contacts = r.json();
            return json(m("count", me.contacts.getAsJsonArray().size()));
        }
        JsonObject b = r.obj();
        switch (action) {
            case "update": return update(r, b);
            case "persons": return json(persons(me, b));
            case "person": return person(me, b);
            case "places": {
                List<String> sns = strings(b.getAsJsonArray("sns"));
                sns.add("geonames");
                List<Object> out = new ArrayList<>();
                for (Place p : near(b.get("lat").getAsDouble(), b.get("lon").getAsDouble(), 50000))
                    for (String sn : sns) if (p.ids.containsKey(sn)) { out.add(placeOn(p, sn)); break; }
                return json(out);
            }
            case "events": {
                List<Object> out = new ArrayList<>();
                for (Event e : events.values())
                    if (e.ts >= b.get("since").getAsLong() && (me.loc == null || dist(me.loc.lat, me.loc.lon, placeById(e.place)) < 50000))
                        out.add(event(me, e));
                return json(out);
            }
            case "event": return events.containsKey(str(b, "id")) ? json(event(me, events.get(str(b, "id")))) : notFound(r);
            case "checkin": {
                User owner = find(str(b, "face"), str(b, "sn"));
                return json(story(me, upsert(owner != null ? owner.id : me.id, b.getAsJsonObject("storyevent"))));
            }
            case "storyevent": {
                Story s = stories.get(str(b, "id"));
                if (s == null) return notFound(r);
                storyevents.add(m("user", me.id, "storyevent", b));
                toggle(s.likers, me.id, b.get("favorite").getAsBoolean());
                s.se.add("likes", b.get("likes"));
                s.se.add("comments", b.get("comments"));
                return json(story(me, s));
            }
            case "vibe": {
                User p = find(str(b, "id"), null);
                if (p == null) return notFound(r);
                p.vibedBy.add(me.id);
                return json(m("id", p.id, "vibes", p.vibedBy.size()));
            }
            case "feedback":
                feedback.add(m("user", me.id, "gcm", r.gcm, "feedback", b));
                return json(m("count", feedback.size()));
        }
        return notFound(r);
    }

    R update(Req r, JsonObject b) {
        User u = null;
        if (b.has("sns")) for (JsonElement e : b.getAsJsonArray("sns")) {
            String[] t = tokens.get(str(e.getAsJsonObject(), "token"));
            String sn = str(e.getAsJsonObject(), "sn");
            if (t == null || !t[1].equals(sn)) return json(401, m("code", 401, "sn", sn));
            u = users.get(t[0]);
            u.linked.add(sn);
        }
        if (u != null) {
            devices.put(r.gcm, u.id);
            last = u.id;
            if (b.has("referral")) u.referral = str(b, "referral");
        } else u = me(r);
        if (b.has("loc")) {
            JsonObject l = b.getAsJsonObject("loc");
            long ts = l.get("ts").getAsLong();
            locate(u, l.get("lat").getAsDouble(), l.get("lon").getAsDouble(), ts > 100000000000L ? ts / 1000 : ts, l.get("share").getAsBoolean());
        }
        int[] wh = size(b);
        List<Object> faces = new ArrayList<>();
        for (String sn : u.linked) faces.add(faceJson(u, sn, wh));
        return json(m("id", u.id, "faces", faces, "referralurl", "https://getapp.example/r/" + u.id));
    }

    List<Object> persons(User v, JsonObject b) {
        List<String> sns = strings(b.getAsJsonArray("sns")), seen = new ArrayList<>(sns);
        seen.addAll(strings(b.getAsJsonArray("publicSns")));
        Map<User, Story> found = new LinkedHashMap<>();
        if (b.has("place") || b.has("event")) {
            String key = b.has("place") ? key(str(b, "sn"), str(b, "place")) : null;
            Event e = events.get(str(b, "event"));
            if (e != null) for (String a : e.attendees) found.put(users.get(a), null);
            for (Story s : newestFirst())
                if ((key != null ? key.equals(s.place) : e != null && e.id.equals(s.event)) && !hidden(v, s)
                        && found.get(users.get(s.owner)) == null)
                    found.put(users.get(s.owner), s);
        } else {
            for (User f : users.values())
                if (f != v && (v.follows.contains(f.id) || friendsOn(v, f, sns) || sns.contains("nearby") && near(v, f))) {
                    List<Story> st = stories(v, f, seen);
                    found.put(f, st.isEmpty() ? null : st.get(0));
                }
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<User, Story> e : found.entrySet()) out.add(person(v, e.getKey(), sns, size(b), e.getValue()));
        return out;
    }

    R person(User v, JsonObject b) {
        User p = find(str(b, "id"), str(b, "sn"));
        if (p == null) return json(404, m("code", 404));
        if (b.has("follow")) toggle(v.follows, p.id, b.get("follow").getAsBoolean());
        if (b.has("favorite")) toggle(v.favorites, p.id, b.get("favorite").getAsBoolean());
        List<String> sns = strings(b.getAsJsonArray("sns"));
        if (str(b, "sn") != null) sns.add(0, str(b, "sn"));
        List<String> seen = new ArrayList<>(sns);
        seen.addAll(strings(b.getAsJsonArray("publicSns")));
        List<Story> st = stories(v, p, seen);
        Map<String, Object> o = person(v, p, sns, size(b), st.isEmpty() ? null : st.get(0));
        if (b.has("storyevents") && b.get("storyevents").getAsBoolean()) {
            List<Object> all = new ArrayList<>();
            for (Story s : st) all.add(story(v, s));
            o.put("storyevents", all);
        }
        return json(o);
    }

    Map<String, Object> person(User v, User p, List<String> sns, int[] wh, Story s) {
        String sn = null;
        for (String n : sns) if (sn == null && p.faces.containsKey(n)) sn = n;
        List<Object> faces = new ArrayList<>();
        for (String n : p.faces.keySet()) faces.add(faceJson(p, n, wh));
        return m("id", p.id, "cn", p.cn, "photo", photo(face(p, sn != null ? sn : p.faces.keySet().iterator().next()), wh[0], wh[1]),
                "sn", sn, "headline", p.headline, "email", p.email, "faces", faces, "follow", v.follows.contains(p.id),
                "favorite", v.favorites.contains(p.id), "user", p.user, "nawBlacklisted", v.blacklist.contains(p.id),
                "storyevent", s == null ? null : story(v, s));
    }

    JsonObject story(User v, Story s) {
        JsonObject o = new JsonParser().parse(s.se.toString()).getAsJsonObject();
        o.addProperty("liked", s.likers.contains(v.id));
        o.addProperty("requested", v.vibedBy.contains(s.owner));
        return o;
    }

    Map<String, Object> event(User v, Event e) {
        Map<String, Object> o = eventJson(e);
        o.put("faces", persons(v, tree(m("event", e.id, "sn", e.sn))));
        return o;
    }

    Map<String, Object> eventJson(Event e) {
        return m("id", e.id, "url", e.url, "cn", e.cn, "ts", e.ts, "sn", e.sn, "place", placeOn(placeById(e.place), e.sn), "photo", e.photo);
    }

    R card(Req r) {
        if (r.is("POST") && r.path.equals("/")) {
            cards.add(r.obj());
            return json(m("url", "https://" + r.host + "/c/" + cards.size()));
        }
        Matcher c = Pattern.compile("/c/(\\d+)").matcher(r.path);
        if (!r.is("GET") || !c.matches() || Integer.parseInt(c.group(1)) > cards.size()) return notFound(r);
        JsonObject p = (JsonObject) cards.get(Integer.parseInt(c.group(1)) - 1);
        JsonObject se = p.has("storyevent") ? p.getAsJsonObject("storyevent") : new JsonObject();
        JsonObject pl = se.has("place") ? se.getAsJsonObject("place") : new JsonObject();
        return html("<html><body><img src='" + esc(str(p, "photo")) + "'><h1>" + esc(str(p, "cn")) + "</h1><p>" + esc(str(se, "msg"))
                + "</p><p>" + esc(str(pl, "cn")) + "</p></body></html>");
    }

    R email(JsonObject b) {
        mails.add(b);
        return json(m("sent", b.get("individual").getAsBoolean() ? b.getAsJsonArray("emails").size() : 1));
    }

    // ----- the networks

    R facebook(Req r) {
        String p = r.path.replaceFirst("^/v2\\.3", "");
        // Any request gets the first seed user's token without a check of code or client secret,
        // and every scope it names is granted; Facebook trades a code for a token and grants only
        // what the user approved in its login dialog.
        if (p.equals("/oauth/access_token")) {
            User u = users.values().iterator().next();
            String t = u.tokens.get("facebook");
            granted(t).addAll(Arrays.asList(r.p.getOrDefault("scope", "").split(",")));
            return json(m("access_token", t, "user_id", face(u, "facebook").id, "expires_in", 5183999));
        }
        User u = user(r, "facebook");
        if (u == null) return json(400, m("error", m("code", 190, "message", "Invalid OAuth access token.", "type", "OAuthException")));
        Face me = face(u, "facebook");
        String[] s = p.split("/");
        if (p.equals("/me")) return json(m("id", me.id, "name", me.cn));
        // Only granted entries appear; Facebook also lists declined permissions, with status
        // declined.
        if (p.equals("/me/permissions")) {
            List<Object> data = new ArrayList<>();
            for (String g : granted(r.token())) data.add(m("permission", g, "status", "granted"));
            return json(m("data", data));
        }
        // Friends who do not use the app are listed too, and ids are face ids; Facebook's
        // /me/friends lists only friends who also use the app, and gives taggable friends tagging
        // tokens in place of user ids.
        if (p.equals("/me/taggable_friends") || p.startsWith("/me/friends/")) {
            List<Object> data = new ArrayList<>();
            for (User f : friends(u, "facebook"))
                if (s.length < 4 || face(f, "facebook").id.equals(s[3]))
                    data.add(m("id", face(f, "facebook").id, "name", f.cn,
                            "picture", m("data", m("url", photo(face(f, "facebook"), 100, 100), "is_silhouette", false))));
            return json(m("data", data));
        }
        if (p.equals("/me/locations")) {
            List<Object> data = new ArrayList<>();
            for (Story st : newestFirst())
                if (st.owner.equals(u.id) && "facebook".equals(str(st.se, "sn")) && placeById(st.place) != null)
                    data.add(m("id", st.se.get("id").getAsString(), "place", fbPlace(placeById(st.place))));
            return json(m("data", data));
        }
        if (p.equals("/search")) {
            String[] c = r.p.get("center").split(",");
            List<Object> data = new ArrayList<>();
            // The radius is always 5 km; Facebook's place search takes it from the distance
            // parameter.
            for (Place pl : near(Double.parseDouble(c[0]), Double.parseDouble(c[1]), 5000))
                if (pl.ids.containsKey("facebook") && matches(pl, r.p.get("q")) && data.size() < Integer.parseInt(r.p.getOrDefault("limit", "25")))
                    data.add(fbPlace(pl));
            return json(m("data", data));
        }
        if (r.is("POST") && (p.equals("/me/feed") || p.equals("/me/photos"))) {
            if (!granted(r.token()).contains("publish_actions"))
                return json(403, m("error", m("code", 200, "message", "(#200) Requires extended permission: publish_actions",
                        "type", "OAuthException")));
            String id = me.id + "_" + (++seq);
            byte[] pic = r.files.get("picture");
            if (pic != null) uploads.put(id, pic);
            upsert(u.id, tree(m("id", id, "sn", "facebook", "ts", now(), "msg", r.p.get("message"),
                    "place", placeJson("facebook", r.p.get("place")), "faces", faceTags("facebook", tagged("facebook", r.p.get("tags"))),
                    "photo", pic == null ? null : "https://graph.facebook.com/v2.3/" + id + "/picture")));
            return json(m("id", id, "post_id", id));
        }
        Story st = s.length > 1 ? stories.get(s[1]) : null;
        if (st == null)
            return json(400, m("error", m("code", 100, "message", "Unsupported request " + r.method + " " + p, "type", "GraphMethodException")));
        if (s.length == 3 && s[2].equals("comments") && r.is("POST")) return json(m("id", comment(st, u.id, r.p.get("message"), now()).id));
        if (s.length == 3 && s[2].equals("likes")) {
            // Any method but POST removes the like, a GET included; Facebook lists the likes on
            // GET and removes one only on DELETE.
            like(st, u.id, r.is("POST"));
            return json(m("success", true));
        }
        if (s.length == 2 && r.is("GET")) {
            List<Object> likes = new ArrayList<>(), comments = new ArrayList<>();
            for (String l : st.likers) likes.add(m("id", face(users.get(l), "facebook").id, "name", face(users.get(l), "facebook").cn));
            for (Comment c : st.comments) {
                Face f = face(users.get(c.user), "facebook");
                comments.add(m("id", c.id, "from", m("id", f.id, "name", f.cn), "message", c.text,
                        "created_time", Instant.ofEpochSecond(c.ts).toString().replace("Z", "+0000")));
            }
            return json(m("id", s[1], "likes", m("data", likes), "comments", m("data", comments)));
        }
        return notFound(r);
    }

    Map<String, Object> fbPlace(Place p) {
        return m("id", p.ids.get("facebook"), "name", p.cn, "location", m("city", p.c, "latitude", p.lat, "longitude", p.lon));
    }

    R foursquare(Req r) {
        String p = r.path.replaceFirst("^/(v2|proxy/foursquare)", "");
        if (p.equals("/search") || p.equals("/venues/search")) {
            String[] ll = r.p.get("ll").split(",");
            double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
            List<Object> venues = new ArrayList<>();
            for (Place pl : near(lat, lon, 5000))
                if (pl.ids.containsKey("foursquare") && matches(pl, r.p.get("query"))
                        && venues.size() < Integer.parseInt(r.p.getOrDefault("limit", "30")))
                    venues.add(venue(pl, (int) dist(lat, lon, pl)));
            return fsq(m("venues", venues));
        }
        User u = user(r, "foursquare");
        if (u == null) return json(401, m("meta", m("code", 401, "errorType", "invalid_auth", "errorDetail", "OAuth token invalid or revoked.")));
        String[] s = p.split("/");
        if (p.equals("/users/self")) return fsq(m("user", fsUser(u)));
        if (p.equals("/users/self/friends")) {
            List<Object> items = new ArrayList<>();
            for (User f : friends(u, "foursquare")) items.add(fsUser(f));
            return fsq(m("friends", m("count", items.size(), "items", items)));
        }
        if (p.equals("/users/self/checkins")) {
            List<Object> items = new ArrayList<>();
            for (Story st : newestFirst())
                if (st.owner.equals(u.id) && "foursquare".equals(str(st.se, "sn")) && placeById(st.place) != null)
                    items.add(m("id", st.se.get("id").getAsString(), "createdAt", st.ts(), "shout", str(st.se, "msg"), "venue", venue(placeById(st.place), 0)));
            return fsq(m("checkins", m("count", items.size(), "items", items)));
        }
        if (s.length == 4 && s[1].equals("venues") && s[3].equals("photos")) {
            List<Object> items = venuePhotos.getOrDefault(key("foursquare", s[2]), new ArrayList<>());
            return fsq(m("photos", m("count", items.size(), "items", items)));
        }
        if (s.length == 4 && s[1].equals("users") && s[3].equals("request") && r.is("POST")) {
            messages.add(m("from", u.id, "friendRequest", s[2]));
            return fsq(m("user", m("id", s[2], "relationship", "pendingThem")));
        }
        if (r.is("POST") && p.equals("/checkins/add")) {
            String id = "c" + (++seq);
            // mentions mark the names the shout already carries ("start,end,userId;..."): they are the shout's entities, not tags
            List<Object> entities = new ArrayList<>();
            for (String mention : r.p.getOrDefault("mentions", "").split(";")) {
                String[] e = mention.split(",");
                if (e.length == 3 && !tagged("foursquare", e[2]).isEmpty())
                    entities.add(m("indices", new int[]{Integer.parseInt(e[0]), Integer.parseInt(e[1])}, "type", "user", "id", e[2]));
            }
            Story st = upsert(u.id, tree(m("id", id, "sn", "foursquare", "ts", now(), "msg", r.p.get("shout"),
                    "place", placeJson("foursquare", r.p.get("venueId")))));
            return fsq(m("checkin", m("id", id, "createdAt", st.ts(), "shout", r.p.get("shout"), "entities", entities)));
        }
        if (r.is("POST") && p.equals("/photos/add")) {
            Story st = stories.get(r.p.get("checkinId"));
            if (st == null || !r.files.containsKey("photo"))
                return json(400, m("meta", m("code", 400, "errorType", "param_error", "errorDetail", "Must provide a valid checkinId and photo")));
            String id = "ph" + (++seq), prefix = "https://api.ixtaren.com/img/", suffix = "/" + id + ".jpg";
            uploads.put(id + ".jpg", r.files.get("photo"));
            st.se.addProperty("photo", prefix + "500x500" + suffix);
            Map<String, Object> photo = m("id", id, "prefix", prefix, "suffix", suffix);
            if (st.place != null) venuePhotos.computeIfAbsent(st.place, k -> new ArrayList<>()).add(0, photo);
            return fsq(m("photo", photo));
        }
        Story st = s.length > 2 && s[1].equals("checkins") ? stories.get(s[2]) : null;
        if (st == null)
            return json(400, m("meta", m("code", 400, "errorType", "param_error", "errorDetail", "Value " + p + " is invalid for checkin id")));
        if (s.length == 4 && s[3].equals("addcomment") && r.is("POST")) {
            Comment c = comment(st, u.id, r.p.get("text"), now());
            return fsq(m("comment", m("id", c.id, "createdAt", c.ts, "text", c.text, "user", fsUser(u))));
        }
        if (s.length == 4 && s[3].equals("like") && r.is("POST")) {
            like(st, u.id, "1".equals(r.p.get("set")));
            return fsq(m("likes", fsLikes(st, u)));
        }
        if (s.length == 3 && r.is("GET")) {
            List<Object> items = new ArrayList<>();
            for (Comment c : st.comments) items.add(m("id", c.id, "createdAt", c.ts, "text", c.text, "user", fsUser(users.get(c.user))));
            return fsq(m("checkin", m("id", s[2], "createdAt", st.ts(), "comments", m("count", items.size(), "items", items),
                    "likes", fsLikes(st, u))));
        }
        return notFound(r);
    }

    Map<String, Object> fsLikes(Story st, User u) {
        List<String> names = new ArrayList<>();
        for (String l : st.likers) names.add(l.equals(u.id) ? "You" : users.get(l).cn);
        return m("count", names.size(), "summary", String.join(", ", names));
    }

    Map<String, Object> fsUser(User u) {
        Face f = face(u, "foursquare");
        String[] n = f.cn.split(" ", 2), ph = f.photo.split("%dx%d");
        return m("id", f.id, "firstName", n[0], "lastName", n.length > 1 ? n[1] : "",
                "photo", m("prefix", ph[0], "suffix", ph.length > 1 ? ph[1] : ""));
    }

    Map<String, Object> venue(Place p, int distance) {
        return m("id", p.ids.get("foursquare"), "name", p.cn,
                "location", m("lat", p.lat, "lng", p.lon, "city", p.c, "address", p.address, "distance", distance));
    }

    static R fsq(Object response) { return json(m("meta", m("code", 200), "response", response)); }

    R instagram(Req r) {
        User u = user(r, "instagram");
        if (u == null)
            return json(400, m("meta", m("code", 400, "error_type", "OAuthAccessTokenException", "error_message", "The access_token provided is invalid.")));
        String p = r.path.replaceFirst("^/v1", "");
        String[] s = p.split("/");
        if (p.equals("/users/self")) return ig(igUser(u));
        Story st = s.length > 2 && s[1].equals("media") ? stories.get(s[2]) : null;
        if (st == null) return json(400, m("meta", m("code", 400, "error_type", "APINotFoundError", "error_message", "invalid media id")));
        if (s.length == 4 && s[3].equals("comments") && r.is("POST")) {
            Comment c = comment(st, u.id, r.p.get("text"), now());
            return ig(m("id", c.id, "created_time", "" + c.ts, "text", c.text, "from", igUser(u)));
        }
        if (s.length == 4 && s[3].equals("likes")) {
            // Any method but POST unlikes here, a GET included; Instagram lists the likes on GET
            // and unlikes only on DELETE.
            like(st, u.id, r.is("POST"));
            return ig(null);
        }
        if (s.length == 3 && r.is("GET")) {
            List<Object> likes = new ArrayList<>(), comments = new ArrayList<>();
            for (String l : st.likers) likes.add(igUser(users.get(l)));
            for (Comment c : st.comments) comments.add(m("id", c.id, "created_time", "" + c.ts, "text", c.text, "from", igUser(users.get(c.user))));
            return ig(m("id", s[2], "user", igUser(users.get(st.owner)), "comments", m("count", comments.size(), "data", comments),
                    "likes", m("count", likes.size(), "data", likes), "user_has_liked", st.likers.contains(u.id)));
        }
        return notFound(r);
    }

    Map<String, Object> igUser(User u) {
        Face f = face(u, "instagram");
        return m("id", f.id, "username", f.cn, "full_name", f.cn, "profile_picture", photo(f, 150, 150));
    }

    static R ig(Object data) { return json(m("meta", m("code", 200), "data", data)); }

    R linkedin(Req r) {
        User u = user(r, "linkedin");
        if (u == null) return json(401, m("errorCode", 0, "message", "Invalid access token.", "status", 401));
        String p = r.path.replaceFirst("^/v1/people/~", "");
        // Answers are always JSON here; LinkedIn's v1 API answers XML unless JSON is asked for.
        if (p.isEmpty() && r.is("GET")) return json(liPerson(u));
        if (p.equals("/connections")) {
            List<User> all = friends(u, "linkedin");
            // Pages hold at most 25 whatever count asks; LinkedIn takes the page size from count.
            int from = Math.min(Integer.parseInt(r.p.getOrDefault("start", "0")), all.size()), to = Math.min(from + 25, all.size());
            List<Object> values = new ArrayList<>();
            for (User f : all.subList(from, to)) values.add(liPerson(f));
            return json(m("_total", all.size(), "_start", from, "_count", values.size(), "values", values));
        }
        if (p.equals("/shares") && r.is("POST")) {
            String id = "UPDATE-" + face(u, "linkedin").id + "-" + (++seq);
            upsert(u.id, tree(m("id", id, "sn", "linkedin", "ts", now(), "msg", str(r.obj(), "comment"))));
            return json(201, m("updateKey", id, "updateUrl", "https://www.linkedin.com/updates?topic=" + id));
        }
        if (p.equals("/mailbox") && r.is("POST")) {
            // each recipient (<person path='/people/ID'/> or "_path":"/people/ID") must be one of the sender's connections
            Matcher to = Pattern.compile("/people/([^'\"/]*)").matcher(r.text());
            List<String> connections = new ArrayList<>();
            for (User f : friends(u, "linkedin")) connections.add(face(f, "linkedin").id);
            boolean any = false;
            while (to.find()) {
                if (!connections.contains(to.group(1))) return json(400, m("errorCode", 0, "message", "Invalid recipient: /people/" + to.group(1), "status", 400));
                any = true;
            }
            if (!any) return json(400, m("errorCode", 0, "message", "No recipients", "status", 400));
            messages.add(m("from", u.id, "mailbox", r.text()));
            return new R(201, "text/plain", new byte[0]);
        }
        Matcher k = Pattern.compile("/network/updates/key=([^/]+)/(likes|update-comments|is-liked)").matcher(p);
        Story st = k.matches() ? stories.get(k.group(1)) : null;
        if (st == null) return json(404, m("errorCode", 0, "message", "Could not find " + p, "status", 404));
        if (k.group(2).equals("likes") && r.is("GET")) {
            List<Object> values = new ArrayList<>();
            for (String l : st.likers) values.add(m("person", liPerson(users.get(l))));
            return json(m("_total", values.size(), "values", values));
        }
        if (k.group(2).equals("update-comments") && r.is("GET")) {
            List<Object> values = new ArrayList<>();
            for (Comment c : st.comments) values.add(m("comment", c.text, "timestamp", c.ts * 1000, "person", liPerson(users.get(c.user))));
            return json(m("_total", values.size(), "values", values));
        }
        Matcher x = Pattern.compile("<(comment|is-liked)>(.*)</\\1>", Pattern.DOTALL).matcher(r.text());
        if (!x.find()) return notFound(r);
        if (r.is("POST") && x.group(1).equals("comment")) comment(st, u.id, unxml(x.group(2)), now());
        else if (r.is("PUT") && x.group(1).equals("is-liked")) like(st, u.id, x.group(2).equals("true"));
        else return notFound(r);
        return new R(201, "text/plain", new byte[0]);
    }

    Map<String, Object> liPerson(User u) {
        Face f = face(u, "linkedin");
        String[] n = f.cn.split(" ", 2);
        return m("id", f.id, "firstName", n[0], "lastName", n.length > 1 ? n[1] : "", "headline", f.headline != null ? f.headline : u.headline,
                "pictureUrl", photo(f, 100, 100));
    }

    R meetup(Req r) {
        User u = user(r, "meetup");
        if (u == null) return json(401, m("problem", "Authentication failure", "code", "auth_fail", "details", "Invalid access token"));
        if (!r.path.equals("/2/member/self")) return notFound(r);
        Face f = face(u, "meetup");
        return json(m("id", f.id, "name", f.cn, "link", String.format(PROFILES.get("meetup"), f.id),
                "photo", m("photo_link", photo(f, 400, 400), "thumb_link", photo(f, 80, 80))));
    }

    R geonames(Req r) {
        List<Object> out = new ArrayList<>();
        for (Place p : near(Double.parseDouble(r.p.get("lat")), Double.parseDouble(r.p.get("lon")), 20000))
            if (p.ids.containsKey("geonames") && matches(p, r.p.get("q")))
                out.add(m("id", p.ids.get("geonames"), "cn", p.cn, "geo", new double[]{p.lon, p.lat}));
        return json(out);
    }

    /**
     * The seed's places and towns whose name holds q (at most maxRows), as a geocoder finds them:
     * name, the town it is in (a place whose name is its c), country, position.
     */
    R search(Req r) {
        List<Place> all = new ArrayList<>(places);
        all.addAll(towns);
        String q = r.p.getOrDefault("q", "");
        List<Object> out = new ArrayList<>();
        for (Place p : all) {
            if (q.isEmpty() || !matches(p, q) || out.size() >= Integer.parseInt(r.p.getOrDefault("maxRows", "10"))) continue;
            Place town = null;
            for (Place t : all) if (t.cn.equals(p.c)) town = t;
            out.add(m("name", p.cn, "locality", town == null ? null : town.cn, "countryName", town == null ? p.c : town.c, "lat", p.lat, "lng", p.lon));
        }
        return json(out);
    }

    R login(Req r) {
        String[] s = r.path.split("/");
        User u = users.values().iterator().next();
        String t = s.length > 1 ? u.tokens.get(s[1]) : null;
        if (t == null || s.length > 3 || s.length == 3 && !s[2].equals("callback")) return notFound(r);
        if (s.length == 2)
            return html("<html><body><h1>" + s[1] + "</h1><p>Sign in as " + esc(face(u, s[1]).cn) + "</p><a id='allow' href='https://" + r.host
                    + "/" + s[1] + "/callback?code=" + (++seq) + "'>Allow</a> <a id='deny' href='https://" + r.host + "/" + s[1]
                    + "/callback?error=access_denied'>Deny</a></body></html>");
        if (r.p.containsKey("error")) return json(m("error", r.p.get("error")));
        if (s[1].equals("twitter")) return json(m("oauth_token", t, "oauth_token_secret", "secret-" + t, "screen_name", face(u, s[1]).cn));
        return json(m(s[1].equals("foursquare") ? "oauth_token" : "access_token", t));
    }

    R s3(Req r) throws Exception {
        if (r.is("PUT")) {
            // Any PUT is kept under its last path segment alone, and a GET returns it as
            // image/jpeg; S3 keys objects by their whole path and returns the Content-Type given
            // on upload.
            uploads.put(r.path.substring(r.path.lastIndexOf('/') + 1), r.body);
            return new R(200, "text/plain", new byte[0]);
        }
        return r.is("GET") && uploads.containsKey(r.path.substring(r.path.lastIndexOf('/') + 1)) ? image(r, false) : notFound(r);
    }

    /** A photo that was uploaded (named by its file or, for .../ID/picture, its id), else a PNG of the asked size. */
    R image(Req r, boolean map) throws Exception {
        String[] s = r.path.split("/");
        String name = s.length == 0 ? "" : r.path.endsWith("/picture") ? s[s.length - 2] : s[s.length - 1];
        if (uploads.containsKey(name)) return new R(200, "image/jpeg", uploads.get(name));
        Matcher wh = Pattern.compile("(\\d+)x(\\d+)").matcher(r.path + " " + r.p.getOrDefault("size", ""));
        int w = wh.find() ? Integer.parseInt(wh.group(1)) : Integer.parseInt(r.p.getOrDefault("width", "100"));
        int h = wh.find(0) ? Integer.parseInt(wh.group(2)) : Integer.parseInt(r.p.getOrDefault("height", "100"));
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        Color c = new Color(map ? 0xe8e0d0 : name.hashCode() & 0x7f7f7f | 0x404040);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(map ? Color.WHITE : c.brighter());
        if (map) for (int i = 0; i < w + h; i += 40) { g.drawLine(i, 0, i - h, h); g.drawLine(0, i, w, i - w / 3); }
        else g.fillOval(w / 4, h / 6, w / 2, h / 2);
        if (map) { g.setColor(Color.RED); g.fillOval(w / 2 - 6, h / 2 - 12, 12, 12); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return new R(200, "image/png", out.toByteArray());
    }

    // ----- state helpers

    User me(Req r) {
        String id = devices.get(r.gcm);
        return users.get(id != null ? id : last);
    }

    User user(Req r, String sn) {
        String[] t = tokens.get(r.token());
        return t != null && t[1].equals(sn) ? users.get(t[0]) : null;
    }

    /** A user by FacesIn id, or by face id on sn (on any network when sn is null or unknown). */
    User find(String id, String sn) {
        if (id == null) return null;
        if (users.containsKey(id)) return users.get(id);
        for (User u : users.values())
            for (Map.Entry<String, Face> f : u.faces.entrySet())
                if (f.getValue().id.equals(id) && (sn == null || !u.faces.containsKey(sn) || f.getKey().equals(sn))) return u;
        return null;
    }

    Face face(User u, String sn) {
        Face f = u.faces.get(sn);
        if (f != null) return f;
        f = new Face();
        f.id = u.id;
        f.cn = u.cn;
        f.photo = "https://api.socialplaces.example/img/%dx%d/" + u.id + ".png";
        return f;
    }

    Map<String, Object> faceJson(User u, String sn, int[] wh) {
        Face f = face(u, sn);
        return m("id", f.id, "sn", sn, "cn", f.cn, "photo", photo(f, wh[0], wh[1]), "headline", f.headline,
                "profile", PROFILES.containsKey(sn) ? String.format(PROFILES.get(sn), f.id) : null);
    }

    List<User> friends(User u, String sn) {
        List<User> out = new ArrayList<>();
        for (User f : users.values()) if (friendsOn(u, f, Arrays.asList(sn))) out.add(f);
        return out;
    }

    boolean friendsOn(User a, User b, Collection<String> sns) {
        for (String sn : sns) if (friendships.contains(a.id + " " + b.id) && a.faces.containsKey(sn) && b.faces.containsKey(sn)) return true;
        return false;
    }

    boolean near(User v, User f) {
        return f.user && f.loc != null && f.loc.share && v.loc != null && dist(v.loc.lat, v.loc.lon, f.loc.lat, f.loc.lon) < 20000
                && !f.blacklist.contains(v.id);
    }

    boolean hidden(User v, Story s) { return s.place == null || "nearby".equals(str(s.se, "sn")) && users.get(s.owner).blacklist.contains(v.id); }

    /** The stories of f that v may see on the networks seen, newest first. */
    List<Story> stories(User v, User f, List<String> seen) {
        List<Story> out = new ArrayList<>();
        for (Story s : newestFirst())
            if (s.owner.equals(f.id) && !hidden(v, s) && (v == f || seen.contains(str(s.se, "sn")))) out.add(s);
        return out;
    }

    List<Story> newestFirst() {
        List<Story> all = new ArrayList<>(stories.values());
        all.sort((a, b) -> Long.compare(b.ts(), a.ts()));
        return all;
    }

    /** Adds a story, or merges into the one of the same id; the counts and what depends on the viewer are the server's. */
    Story upsert(String owner, JsonObject se) {
        String id = str(se, "id") != null ? str(se, "id") : "s" + (++seq);
        Story s = stories.computeIfAbsent(id, k -> new Story());
        for (Map.Entry<String, JsonElement> e : se.entrySet())
            if (!e.getValue().isJsonNull()
                    && !Arrays.asList("likes", "comments", "liked", "flipped", "requested", "distance", "when").contains(e.getKey()))
                s.se.add(e.getKey(), e.getValue());
        s.se.addProperty("id", id);
        if (!s.se.has("ts")) s.se.addProperty("ts", now());
        s.owner = owner;
        JsonObject pl = s.se.has("place") ? s.se.getAsJsonObject("place") : null;
        s.place = pl == null ? null : key(str(pl, "sn"), str(pl, "id"));
        if (LIKEABLE.contains(str(s.se, "sn"))) s.se.add("actions", gson.toJsonTree(Arrays.asList("like", "comment")));
        for (Event e : events.values())
            if (e.place.equals(s.place) && Math.abs(e.ts - s.ts()) < 12 * 3600) { s.event = e.id; s.se.add("event", tree(eventJson(e))); }
        count(s);
        return s;
    }

    Comment comment(Story s, String user, String text, long ts) {
        Comment c = new Comment();
        c.id = s.se.get("id").getAsString() + "_c" + (++seq);
        c.user = user;
        c.text = text;
        c.ts = ts;
        s.comments.add(c);
        count(s);
        return c;
    }

    void like(Story s, String user, boolean on) {
        toggle(s.likers, user, on);
        count(s);
    }

    void count(Story s) {
        s.se.addProperty("likes", s.likers.size());
        s.se.addProperty("comments", s.comments.size());
    }

    /** The user's position; shared, it is the user's "nearby" story, at the smallest place around it. */
    void locate(User u, double lat, double lon, long ts, boolean share) {
        u.loc = new Loc();
        u.loc.lat = lat;
        u.loc.lon = lon;
        u.loc.share = share;
        stories.remove("nearby-" + u.id);
        if (!share) return;
        List<Place> around = near(lat, lon, Double.MAX_VALUE);
        Place at = around.get(0);
        for (Place p : around) if (dist(lat, lon, p) <= p.radius + 300 && (dist(lat, lon, at) > at.radius + 300 || p.radius < at.radius)) at = p;
        upsert(u.id, tree(m("id", "nearby-" + u.id, "sn", "nearby", "ts", ts, "place", placeOn(at, "geonames"))));
    }

    Place placeById(String id) {
        for (Place p : places) if (p.id.equals(id)) return p;
        return null;
    }

    /** A seed place's own id for its id on a network, else "sn:id". */
    String key(String sn, String id) {
        for (Place p : places) if (id != null && id.equals(p.ids.get(sn))) return p.id;
        return sn + ":" + id;
    }

    Object placeJson(String sn, String id) {
        Place p = placeById(key(sn, id));
        return p != null ? placeOn(p, sn) : m("id", id, "sn", sn);
    }

    /** The place as it is on network sn, or on its first network when it is not on sn. */
    Map<String, Object> placeOn(Place p, String sn) {
        String n = p.ids.containsKey(sn) ? sn : p.ids.keySet().iterator().next();
        return m("id", p.ids.get(n), "sn", n, "cn", p.cn, "c", p.c, "category", p.category, "address", p.address,
                "lat", p.lat, "lon", p.lon, "radius", p.radius);
    }

    List<Place> near(double lat, double lon, double within) {
        List<Place> out = new ArrayList<>();
        for (Place p : places) if (dist(lat, lon, p) < within) out.add(p);
        out.sort((a, b) -> Double.compare(dist(lat, lon, a), dist(lat, lon, b)));
        return out;
    }

    List<User> tagged(String sn, String ids) {
        List<User> out = new ArrayList<>();
        if (ids != null) for (String id : ids.replaceAll("tag_uid|[\\[\\]{}\": ]", "").split(",")) if (find(id, sn) != null) out.add(find(id, sn));
        return out;
    }

    List<Object> faceTags(String sn, List<User> tags) {
        List<Object> out = new ArrayList<>();
        for (User t : tags) out.add(m("id", face(t, sn).id, "sn", sn, "cn", face(t, sn).cn));
        return out.isEmpty() ? null : out;
    }

    Set<String> granted(String token) { return granted.computeIfAbsent(token, k -> new LinkedHashSet<>()); }

    // ----- small helpers

    static long now() { return System.currentTimeMillis() / 1000; }
    static double dist(double lat, double lon, Place p) { return dist(lat, lon, p.lat, p.lon); }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    static boolean matches(Place p, String q) { return q == null || p.cn.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)); }

    static void toggle(Set<String> set, String id, boolean on) {
        if (on) set.add(id);
        else set.remove(id);
    }

    static String photo(Face f, int w, int h) { return f.photo == null ? null : String.format(Locale.US, f.photo, w, h); }

    static int[] size(JsonObject b) {
        JsonObject p = b.getAsJsonObject("photo");
        return p == null ? new int[]{100, 100} : new int[]{p.get("width").getAsInt(), p.get("height").getAsInt()};
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JsonObject tree(Object o) { return gson.toJsonTree(o).getAsJsonObject(); }
    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"); }

    static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    static R json(Object o) { return json(200, o); }
    static R json(int code, Object o) { return new R(code, "application/json; charset=utf-8", gson.toJson(o).getBytes(UTF_8)); }
    static R html(String s) { return new R(200, "text/html; charset=utf-8", s.getBytes(UTF_8)); }

    static R notFound(Req r) {
        System.out.println("nothing answers " + r.method + " " + r.host + r.path);
        return json(404, m("error", "not found: " + r.method + " " + r.host + r.path));
    }
}
