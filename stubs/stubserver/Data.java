// Stand-in for the app's backend (not available here): the REST server stand-in's records, kept
// in memory, their JSON as the app's parsers read it, and the Mongo-style filter operators.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class Data {

    static final class User {
        String id, username, name, phone, password, provider, placeId, deviceId;
        boolean emailVerified, socialPassword;
        double[] home;
        List<String> subscriptions = new ArrayList<>(), likes = new ArrayList<>(), dislikes = new ArrayList<>();
        Map<String, String> linked = new LinkedHashMap<>(); // provider -> account key
    }

    static final class Seller {
        String id, owner, title, description, phone, locationDescription, imageUrl, thumbUrl, pinnedFeed;
        boolean published, postVK, postTwitter, postFB, postGP, autoProlong;
        int picWidth, picHeight, balance;
        long expires; // 0 = never paid
        double[] location;
        List<String> products = new ArrayList<>();
    }

    static final class Product {
        String id, name;
    }

    static final class Feed {
        String id, author, description, imageUrl;
        long publishAt, created;
        int views;
        List<String> products = new ArrayList<>(), likes = new ArrayList<>(), dislikes = new ArrayList<>();
    }

    static final class Subscription {
        String id, channel, owner, channelType;
        JsonObject extra;
    }

    static final class Transaction {
        String seller, description, purchaseData;
        boolean income;
        int sum, balance;
        long date;
    }

    static final class Token {
        String user, refresh;
        long expiresAt;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Seller> sellers = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Feed> feeds = new LinkedHashMap<>();
    final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    final List<Transaction> transactions = new ArrayList<>();
    final List<JsonObject> feedbacks = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();           // access token -> token
    final Map<String, String> refreshTokens = new HashMap<>();   // refresh token -> user id
    final Map<String, String[]> codes = new HashMap<>();         // code -> {kind, user id}
    final Map<String, String> lastCodes = new HashMap<>();       // username -> last code
    final Set<String> paidTransactions = new HashSet<>();
    private long counter;

    String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    User userByName(String username) {
        if (username == null) return null;
        String name = username.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values()) if (name.equals(u.username)) return u;
        return null;
    }

    User userByAccount(String provider, String key) {
        for (User u : users.values()) if (key.equals(u.linked.get(provider))) return u;
        return null;
    }

    Seller sellerOf(String userId) {
        for (Seller s : sellers.values()) if (s.owner.equals(userId)) return s;
        return null;
    }

    /** Finds a product by its lower-cased name or creates it; null for a blank name. */
    Product productByName(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.isEmpty()) return null;
        for (Product p : products.values()) if (p.name.equals(n)) return p;
        Product p = new Product();
        p.id = newId();
        p.name = n;
        products.put(p.id, p);
        return p;
    }

    /** Product ids for [{_id?, name}] (or bare ids / names): known ids kept, names found or created. */
    List<String> resolveProducts(JsonElement e) {
        List<String> ids = new ArrayList<>();
        if (e == null || !e.isJsonArray()) return ids;
        for (JsonElement x : e.getAsJsonArray()) {
            Product p = null;
            if (x.isJsonObject()) {
                String id = str(x.getAsJsonObject(), "_id", null);
                if (id != null) p = products.get(id);
                String name = str(x.getAsJsonObject(), "name", null);
                if (p == null && name != null) p = productByName(name);
            } else if (x.isJsonPrimitive()) {
                p = products.get(x.getAsString());
                if (p == null) p = productByName(x.getAsString());
            }
            if (p != null && !ids.contains(p.id)) ids.add(p.id);
        }
        return ids;
    }

    // ---- JSON out: empty fields left out, never null ----

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", u.id);
        put(o, "username", u.username);
        put(o, "name", u.name);
        put(o, "phone", u.phone);
        o.addProperty("provider", u.provider);
        o.addProperty("emailVerified", u.emailVerified);
        o.addProperty("socialPassword", u.socialPassword);
        o.add("homeLocation", latLng(u.home != null ? u.home : new double[]{0, 0}));
        o.addProperty("placeId", u.placeId != null ? u.placeId : "");
        o.add("subscriptions", strings(u.subscriptions));
        o.add("likes", strings(u.likes));
        o.add("dislikes", strings(u.dislikes));
        JsonObject linked = new JsonObject();
        for (String p : u.linked.keySet()) linked.add(p, new JsonObject());
        o.add("linkedAccounts", linked);
        return o;
    }

    /** full = the seller's own view (owner, balance, expires); a feed's author leaves them out. */
    JsonObject sellerJson(Seller s, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", s.id);
        put(o, "title", s.title);
        put(o, "description", s.description);
        put(o, "phone", s.phone);
        put(o, "locationDescription", s.locationDescription);
        put(o, "imageUrl", s.imageUrl);
        put(o, "thumbUrl", s.thumbUrl);
        o.addProperty("published", s.published);
        o.addProperty("postVK", s.postVK);
        o.addProperty("postTwitter", s.postTwitter);
        o.addProperty("postFB", s.postFB);
        o.addProperty("postGP", s.postGP);
        o.addProperty("picWidth", s.picWidth);
        o.addProperty("picHeight", s.picHeight);
        if (s.location != null) o.add("location", latLng(s.location));
        o.add("products", productsJson(s.products));
        put(o, "pinnedFeed", s.pinnedFeed);
        if (full) {
            o.addProperty("owner", s.owner);
            o.addProperty("balance", s.balance);
            if (s.expires > 0) o.addProperty("expires", iso(s.expires));
        }
        return o;
    }

    JsonObject productJson(Product p) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", p.id);
        o.addProperty("name", p.name);
        return o;
    }

    JsonArray productsJson(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            Product p = products.get(id);
            if (p != null) a.add(productJson(p));
        }
        return a;
    }

    JsonObject feedJson(Feed f, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", f.id);
        o.add("author", sellerJson(sellers.get(f.author), false));
        o.addProperty("authorId", f.author);
        put(o, "description", f.description);
        put(o, "imageUrl", f.imageUrl);
        o.addProperty("publishAt", iso(f.publishAt));
        o.add("products", productsJson(f.products));
        o.add("likes", strings(f.likes));
        o.add("dislikes", strings(f.dislikes));
        o.addProperty("likesCounter", f.likes.size());
        o.addProperty("dislikesCounter", f.dislikes.size());
        o.addProperty("deferred", f.publishAt > now);
        return o;
    }

    JsonObject subscriptionJson(Subscription s) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", s.id);
        o.addProperty("channel", s.channel);
        o.addProperty("owner", s.owner);
        o.addProperty("channelType", s.channelType);
        o.add("extra", s.extra);
        return o;
    }

    JsonObject transactionJson(Transaction t) {
        JsonObject o = new JsonObject();
        o.addProperty("income", t.income);
        o.addProperty("description", t.description);
        o.addProperty("sum", t.sum);
        o.addProperty("date", iso(t.date));
        o.addProperty("balance", t.balance);
        put(o, "purchaseData", t.purchaseData);
        return o;
    }

    // ---- small helpers ----

    static void put(JsonObject o, String key, String value) {
        if (value != null && !value.isEmpty()) o.addProperty(key, value);
    }

    static JsonArray strings(Collection<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    static JsonArray latLng(double[] ll) {
        JsonArray a = new JsonArray();
        a.add(ll[0]);
        a.add(ll[1]);
        return a;
    }

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? def : e.getAsString();
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? def : e.getAsBoolean();
    }

    static int integer(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? def : (int) e.getAsDouble();
    }

    /** A [lat, lng] array of at least two numbers, or def. */
    static double[] latLngIn(JsonObject o, String key, double[] def) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 2) return def;
        JsonArray a = e.getAsJsonArray();
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(time);
    }

    static long parseIso(String s) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s).getTime();
    }

    // ---- filter operators ----

    /** {$near:{$geometry:{coordinates:[lat,lng]},$maxDistance,$minDistance}} as {lat, lng, max, min}. */
    static double[] near(JsonElement e) {
        // MongoDB reads a GeoJSON point's coordinates as [longitude, latitude]. This stub takes
        // the first number as latitude and the second as longitude, which is the same [lat, lng]
        // order that latLng and latLngIn use here.
        if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has("$near")) return null;
        JsonObject n = e.getAsJsonObject().getAsJsonObject("$near");
        JsonArray c = n.getAsJsonObject("$geometry").getAsJsonArray("coordinates");
        double max = n.has("$maxDistance") ? n.get("$maxDistance").getAsDouble() : Double.MAX_VALUE;
        double min = n.has("$minDistance") ? n.get("$minDistance").getAsDouble() : 0;
        return new double[]{c.get(0).getAsDouble(), c.get(1).getAsDouble(), max, min};
    }

    static boolean within(double[] near, double[] ll) {
        if (near == null) return true;
        if (ll == null) return false;
        double d = distance(near, ll);
        return d <= near[2] && d >= near[3];
    }

    /** Haversine distance in metres between two [lat, lng] points. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The values of {$in:[..]} or of a plain value; null when the filter is absent. */
    static Set<String> inSet(JsonElement e) {
        if (e == null) return null;
        JsonElement v = e.isJsonObject() ? e.getAsJsonObject().get("$in") : e;
        if (v == null) return null;
        Set<String> out = new HashSet<>();
        if (v.isJsonArray()) {
            for (JsonElement x : v.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString());
        } else if (v.isJsonPrimitive()) {
            out.add(v.getAsString());
        }
        return out;
    }

    static boolean anyIn(Set<String> set, Collection<String> values) {
        if (set == null) return true;
        for (String v : values) if (set.contains(v)) return true;
        return false;
    }

    /** {$regex, $options} (or a plain string) as a Pattern; an invalid regex is matched literally. */
    static Pattern regex(JsonElement e) {
        // A plain string is compiled as a pattern and matched anywhere in the field. MongoDB
        // treats a plain string as an exact equality match instead. A $regex that fails to compile
        // is quoted and matched literally here, while MongoDB rejects the query with an error. Of
        // the $options letters, only i is honoured; MongoDB also accepts m, s and x.
        if (e == null) return null;
        String re = e.isJsonObject() ? str(e.getAsJsonObject(), "$regex", "") : e.getAsString();
        String options = e.isJsonObject() ? str(e.getAsJsonObject(), "$options", "") : "";
        int flags = options.contains("i") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        try {
            return Pattern.compile(re, flags);
        } catch (PatternSyntaxException x) {
            return Pattern.compile(Pattern.quote(re), flags);
        }
    }

    static boolean matches(Pattern p, String s) {
        return p == null || (s != null && p.matcher(s).find());
    }

    static boolean interested(Subscription s, String productId) {
        JsonElement tags = s.extra != null ? s.extra.get("activeTags") : null;
        return tags == null || !tags.isJsonArray() || tags.getAsJsonArray().size() == 0
                || tags.getAsJsonArray().contains(new JsonPrimitive(productId));
    }
}
