// Stand-in for the app's backend REST API (not available here): OAuth, users, sellers, billing,
// statistics, products, subscriptions, feedbacks and feeds, computed from what was sent before.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rest {

    private static final String CLIENT = "default:YOUR_CLIENT_SECRET";
    private static final int TOKEN_SECONDS = 3600;
    private static final List<String> PROVIDERS = Arrays.asList("google", "facebook", "twitter", "vk");

    /** An error answered as {"error": code, "message": text}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String error;

        Fail(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    /** One request: method, path segments, query, body and the caller found from its auth. */
    static final class Req {
        final String method;
        final String[] segs;
        final Map<String, String> query = new HashMap<>();
        final String body;
        final Headers headers;
        Data.User user;
        String token;
        boolean client;

        Req(String method, String path, String rawQuery, String body, Headers headers) {
            this.method = method;
            List<String> s = new ArrayList<>();
            for (String p : path.split("/")) if (!p.isEmpty()) s.add(p);
            this.segs = s.toArray(new String[0]);
            this.body = body;
            this.headers = headers;
            parseForm(rawQuery, query);
        }

        String seg(int i) {
            return i < segs.length ? segs[i] : null;
        }

        /** The body as a JSON object ({} when empty); a form body is read as string fields. */
        JsonObject json() {
            if (body == null || body.trim().isEmpty()) return new JsonObject();
            String type = headers.getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) {
                Map<String, String> form = new LinkedHashMap<>();
                parseForm(body, form);
                JsonObject o = new JsonObject();
                for (Map.Entry<String, String> e : form.entrySet()) o.addProperty(e.getKey(), e.getValue());
                return o;
            }
            JsonElement e = JsonParser.parseString(body);
            if (!e.isJsonObject()) throw new Fail(400, "bad_request", "a JSON object is expected");
            return e.getAsJsonObject();
        }

        JsonObject filter() {
            String f = query.get("filter");
            if (f == null || f.trim().isEmpty()) return new JsonObject();
            JsonElement e = JsonParser.parseString(f);
            if (!e.isJsonObject()) throw new Fail(400, "bad_request", "filter must be a JSON object");
            return e.getAsJsonObject();
        }

        <T> List<T> page(List<T> all) {
            String pp = query.get("per_page"), p = query.get("page");
            if (pp == null && p == null) return all;
            int per = pp == null ? 20 : Math.max(1, Integer.parseInt(pp.trim()));
            int page = p == null ? 1 : Math.max(1, Integer.parseInt(p.trim()));
            int from = (int) Math.min(all.size(), (long) (page - 1) * per);
            return all.subList(from, Math.min(all.size(), from + per));
        }
    }

    private final Data d = new Data();
    private final SecureRandom random = new SecureRandom();

    synchronized String lastCode(String username) {
        return username == null ? null : d.lastCodes.get(username.trim().toLowerCase(Locale.ROOT));
    }

    synchronized String deviceId(String username) {
        Data.User u = d.userByName(username);
        return u == null ? null : u.deviceId;
    }

    synchronized String lastFeedback() {
        return d.feedbacks.isEmpty() ? null : d.feedbacks.get(d.feedbacks.size() - 1).toString();
    }

    synchronized void expireAccessTokens() {
        for (Data.Token t : d.tokens.values()) t.expiresAt = 0;
    }

    synchronized void expireSubscription(String username) {
        d.sellerOf(d.userByName(username).id).expires = System.currentTimeMillis() - 24 * 3600 * 1000L;
    }

    synchronized JsonElement handle(Req r) {
        authenticate(r);
        String m = r.method, res = r.seg(1), a = r.seg(2), b = r.seg(3), c = r.seg(4);
        if (r.segs.length == 1 && "oauth".equals(r.seg(0)) && m.equals("POST")) return oauth(r);
        if (!"api".equals(r.seg(0)) || res == null) throw notFound();
        if (res.equals("users")) return users(r, m, a, b, c);
        if (res.equals("sellers")) return sellers(r, m, a, b);
        if (res.equals("feeds")) return feeds(r, m, a, b);
        if (res.equals("products") && a == null) return products(r, m);
        if (res.equals("subscriptions")) return subscriptions(r, m, a);
        if (res.equals("feedbacks") && a == null && m.equals("POST")) {
            needClient(r);
            JsonObject fb = r.json();
            if (r.user != null) fb.addProperty("author", r.user.id);
            d.feedbacks.add(fb);
            return new JsonObject();
        }
        throw notFound();
    }

    // ---- auth ----

    private void authenticate(Req r) {
        String h = r.headers.getFirst("Authorization");
        if (h == null) return;
        if (h.startsWith("Bearer ")) {
            Data.Token t = d.tokens.get(h.substring(7).trim());
            if (t == null || t.expiresAt < System.currentTimeMillis() || !d.users.containsKey(t.user)) {
                throw new Fail(401, "unauthorized", "token expired");
            }
            r.user = d.users.get(t.user);
            r.token = h.substring(7).trim();
        } else if (h.startsWith("Basic ")) {
            String cred;
            try {
                cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                cred = "";
            }
            // Wrong Basic credentials give 400 here. The OAuth 2.0 standard requires 401 with a
            // WWW-Authenticate header when the client tried to authenticate through the
            // Authorization header.
            if (!cred.equals(CLIENT)) throw new Fail(400, "invalid_client", "invalid_client");
            r.client = true;
        }
    }

    /** A bearer user is needed: no auth at all is 401 (the app refreshes), client auth alone 403. */
    private Data.User needUser(Req r) {
        if (r.user != null) return r.user;
        if (r.client) throw new Fail(403, "forbidden", "a signed-in user is required");
        throw new Fail(401, "unauthorized", "access token missing");
    }

    private void needClient(Req r) {
        if (r.user == null && !r.client) throw new Fail(400, "invalid_client", "client authentication required");
    }

    private static Fail notFound() {
        return new Fail(404, "not_found", "not found");
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** New access token; the refresh token stays the same on a refresh, so racing refreshes both work. */
    private JsonObject issue(Data.User u, String refresh) {
        if (refresh == null) {
            refresh = newToken();
            d.refreshTokens.put(refresh, u.id);
        }
        Data.Token t = new Data.Token();
        t.user = u.id;
        t.refresh = refresh;
        t.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        String access = newToken();
        d.tokens.put(access, t);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        return o;
    }

    private JsonElement oauth(Req r) {
        if (!r.client) throw new Fail(400, "invalid_client", "invalid_client");
        JsonObject b = r.json();
        String grant = Data.str(b, "grant_type", "");
        if (grant.equals("password")) {
            Data.User u = d.userByName(Data.str(b, "username", null));
            String pw = Data.str(b, "password", null);
            if (u == null || u.password == null || !u.password.equals(pw)) {
                throw new Fail(400, "invalid_grant", "invalid_grant: wrong username or password");
            }
            return issue(u, null);
        }
        if (grant.equals("refresh_token")) {
            String refresh = Data.str(b, "refresh_token", "");
            String id = d.refreshTokens.get(refresh);
            if (id == null || !d.users.containsKey(id)) {
                throw new Fail(400, "invalid_grant", "invalid_grant: unknown refresh token");
            }
            return issue(d.users.get(id), refresh);
        }
        throw new Fail(400, "unsupported_grant_type", "unsupported_grant_type");
    }

    // ---- users ----

    private JsonElement users(Req r, String m, String a, String b, String c) {
        if (a == null && m.equals("POST")) return register(r);
        if ("snAuth".equals(a) && b != null && c == null && m.equals("POST")) {
            needClient(r);
            String key = accountKey(b, r.json());
            Data.User u = d.userByAccount(b, key);
            if (u == null) {
                u = new Data.User();
                u.id = d.newId();
                u.provider = b;
                u.linked.put(b, key);
                d.users.put(u.id, u);
            }
            return issue(u, null);
        }
        if ("me".equals(a) && b == null) {
            Data.User u = needUser(r);
            if (m.equals("GET")) return d.userJson(u);
            if (m.equals("PATCH")) return d.userJson(patchUser(u, r.json()));
            if (m.equals("DELETE")) {
                deleteUser(u);
                return new JsonObject();
            }
        }
        if ("me".equals(a) && "device-id".equals(b) && m.equals("PUT")) {
            needUser(r).deviceId = Data.str(r.json(), "deviceId", null);
            return new JsonObject();
        }
        if ("me".equals(a) && "linked-accounts".equals(b) && c != null) {
            Data.User u = needUser(r);
            if (m.equals("PUT")) {
                String key = accountKey(c, r.json());
                Data.User other = d.userByAccount(c, key);
                if (other != null && other != u) throw new Fail(409, "account_in_use", "linked to another user");
                u.linked.put(c, key);
                return new JsonObject();
            }
            if (m.equals("DELETE")) {
                u.linked.remove(c);
                return new JsonObject();
            }
        }
        if (!m.equals("POST")) throw notFound();
        if ("logout".equals(a)) {
            Data.User u = needUser(r);
            String device = Data.str(r.json(), "token", null);
            if (device != null && device.equals(u.deviceId)) u.deviceId = null;
            String refresh = d.tokens.remove(r.token).refresh;
            d.refreshTokens.remove(refresh);
            for (Iterator<Data.Token> i = d.tokens.values().iterator(); i.hasNext(); ) {
                if (i.next().refresh.equals(refresh)) i.remove();
            }
            return new JsonObject();
        }
        needClient(r);
        if ("request-verification".equals(a) || "forgot".equals(a)) {
            Data.User u = d.userByName(Data.str(r.json(), "username", null));
            if (u == null) throw new Fail(404, "not_found", "no user with that username");
            issueCode(u, "forgot".equals(a) ? "reset" : "verify");
            return new JsonObject();
        }
        if ("verify-email".equals(a) && b != null) {
            useCode(b, "verify").emailVerified = true;
            return new JsonObject();
        }
        if ("reset".equals(a) && b != null) {
            JsonObject body = r.json();
            String pw = Data.str(body, "newPassword", "");
            if (pw.isEmpty() || !pw.equals(Data.str(body, "verifyPassword", ""))) {
                throw new Fail(400, "invalid_password", "the passwords are empty or differ");
            }
            Data.User u = useCode(b, "reset");
            u.password = pw;
            if (!"local".equals(u.provider)) u.socialPassword = true;
            return new JsonObject();
        }
        throw notFound();
    }

    private JsonElement register(Req r) {
        needClient(r);
        JsonObject b = r.json();
        String username = Data.str(b, "username", "").trim().toLowerCase(Locale.ROOT);
        String pw = Data.str(b, "password", "");
        if (username.isEmpty() || pw.isEmpty()) throw new Fail(400, "bad_request", "username and password are required");
        if (d.userByName(username) != null) throw new Fail(409, "user_exists", "username already taken");
        Data.User u = new Data.User();
        u.id = d.newId();
        u.username = username;
        u.password = pw;
        u.provider = "local";
        u.name = Data.str(b, "name", null);
        u.phone = Data.str(b, "phone", null);
        u.home = Data.latLngIn(b, "homeLocation", null);
        u.placeId = Data.str(b, "placeId", null);
        d.users.put(u.id, u);
        issueCode(u, "verify");
        return d.userJson(u);
    }

    /** Writable: name, phone, homeLocation, placeId, socialPassword, username, password (when not empty). */
    private Data.User patchUser(Data.User u, JsonObject b) {
        String username = Data.str(b, "username", "").trim().toLowerCase(Locale.ROOT);
        if (!username.isEmpty() && !username.equals(u.username)) {
            if (d.userByName(username) != null) throw new Fail(409, "user_exists", "username already taken");
            u.username = username;
        }
        u.name = Data.str(b, "name", u.name);
        u.phone = Data.str(b, "phone", u.phone);
        u.home = Data.latLngIn(b, "homeLocation", u.home);
        u.placeId = Data.str(b, "placeId", u.placeId);
        u.socialPassword = Data.bool(b, "socialPassword", u.socialPassword);
        String pw = Data.str(b, "password", "");
        if (!pw.isEmpty()) u.password = pw;
        return u;
    }

    private void deleteUser(Data.User u) {
        d.users.remove(u.id);
        d.tokens.values().removeAll(tokensOf(u.id));
        d.refreshTokens.values().removeAll(Collections.singleton(u.id));
        Data.Seller s = d.sellerOf(u.id);
        for (Iterator<Data.Subscription> i = d.subscriptions.values().iterator(); i.hasNext(); ) {
            Data.Subscription sub = i.next();
            if (sub.owner.equals(u.id) || (s != null && sub.channel.equals(s.id))) i.remove();
        }
        for (Iterator<Data.Feed> i = d.feeds.values().iterator(); i.hasNext(); ) {
            Data.Feed f = i.next();
            f.likes.remove(u.id);
            f.dislikes.remove(u.id);
            if (s != null && f.author.equals(s.id)) i.remove();
        }
        if (s != null) {
            d.sellers.remove(s.id);
            for (Data.User other : d.users.values()) other.subscriptions.remove(s.id);
        }
    }

    private List<Data.Token> tokensOf(String userId) {
        List<Data.Token> out = new ArrayList<>();
        for (Data.Token t : d.tokens.values()) if (t.user.equals(userId)) out.add(t);
        return out;
    }

    private String accountKey(String provider, JsonObject b) {
        if (!PROVIDERS.contains(provider)) throw notFound();
        JsonElement auth = b.get("auth");
        String key = auth != null && auth.isJsonObject()
                ? Data.str(auth.getAsJsonObject(), provider.equals("google") ? "idToken" : "accessToken", "") : "";
        if (key.isEmpty()) throw new Fail(400, "invalid_token", "no " + provider + " token was sent");
        return key;
    }

    private void issueCode(Data.User u, String kind) {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1000000));
        } while (d.codes.containsKey(code));
        d.codes.put(code, new String[]{kind, u.id});
        d.lastCodes.put(u.username, code);
        System.out.println("[stubserver] code for " + u.username + ": " + code);
    }

    private Data.User useCode(String code, String kind) {
        String[] c = d.codes.get(code);
        if (c == null || !c[0].equals(kind) || !d.users.containsKey(c[1])) {
            throw new Fail(400, "invalid_code", "unknown or used code");
        }
        d.codes.remove(code);
        return d.users.get(c[1]);
    }

    // ---- sellers, statistics, billing ----

    private JsonElement sellers(Req r, String m, String a, String b) {
        if (a == null && m.equals("GET")) return sellerList(r);
        if (a == null && m.equals("POST")) {
            Data.User u = needUser(r);
            if (d.sellerOf(u.id) != null) throw new Fail(409, "seller_exists", "this user already has a seller");
            Data.Seller s = new Data.Seller();
            s.id = d.newId();
            s.owner = u.id;
            patchSeller(s, r.json());
            d.sellers.put(s.id, s);
            return d.sellerJson(s, true);
        }
        if (a == null) throw notFound();
        if (b == null && m.equals("GET")) {
            if (a.equals("me")) {
                Data.Seller s = d.sellerOf(needUser(r).id);
                return s == null ? JsonNull.INSTANCE : d.sellerJson(s, true);
            }
            needClient(r);
            Data.Seller s = d.sellers.get(a);
            if (s == null) throw notFound();
            return d.sellerJson(s, true);
        }
        if ("statistics".equals(b) && m.equals("GET")) {
            needClient(r);
            Data.Seller s = a.equals("me") ? own(r, a) : d.sellers.get(a);
            if (s == null) throw notFound();
            return statistics(s);
        }
        Data.Seller s = own(r, a);
        if (b == null && m.equals("PATCH")) return d.sellerJson(patchSeller(s, r.json()), true);
        if ("pic".equals(b) && m.equals("DELETE")) {
            s.imageUrl = null;
            s.thumbUrl = null;
            s.picWidth = 0;
            s.picHeight = 0;
            return new JsonObject();
        }
        if ("transactions".equals(b) && m.equals("GET")) {
            List<Data.Transaction> list = new ArrayList<>();
            for (Data.Transaction t : d.transactions) if (t.seller.equals(s.id)) list.add(0, t);
            JsonArray out = new JsonArray();
            for (Data.Transaction t : r.page(list)) out.add(d.transactionJson(t));
            return out;
        }
        if ("verify".equals(b) && m.equals("POST")) return verifyPurchase(s, r.json());
        if ("buy-subscription".equals(b) && m.equals("POST")) return buySubscription(s, r.json());
        throw notFound();
    }

    /** The seller at :id (or "me") that the bearer user owns. */
    private Data.Seller own(Req r, String id) {
        Data.User u = needUser(r);
        Data.Seller s = id.equals("me") ? d.sellerOf(u.id) : d.sellers.get(id);
        if (s == null) throw notFound();
        if (!s.owner.equals(u.id)) throw new Fail(403, "forbidden", "not your seller");
        return s;
    }

    private JsonElement sellerList(Req r) {
        needClient(r);
        JsonObject f = r.filter();
        final double[] near = Data.near(f.get("location"));
        Set<String> products = Data.inSet(f.get("products"));
        Pattern title = Data.regex(f.get("title"));
        List<Data.Seller> list = new ArrayList<>();
        for (Data.Seller s : d.sellers.values()) {
            if (s.published && Data.matches(title, s.title) && Data.anyIn(products, s.products)
                    && (near == null || Data.within(near, s.location))) {
                list.add(s);
            }
        }
        if (near != null) {
            Collections.sort(list, new Comparator<Data.Seller>() {
                @Override
                public int compare(Data.Seller x, Data.Seller y) {
                    return Double.compare(Data.distance(near, x.location), Data.distance(near, y.location));
                }
            });
        }
        JsonArray out = new JsonArray();
        for (Data.Seller s : r.page(list)) out.add(d.sellerJson(s, true));
        return out;
    }

    /** Ignores _id, owner, ownerId, balance, expires, canPost and createdAt: those are the server's. */
    private Data.Seller patchSeller(Data.Seller s, JsonObject b) {
        s.title = Data.str(b, "title", s.title);
        s.description = Data.str(b, "description", s.description);
        s.phone = Data.str(b, "phone", s.phone);
        s.locationDescription = Data.str(b, "locationDescription", s.locationDescription);
        s.imageUrl = Data.str(b, "imageUrl", s.imageUrl);
        s.thumbUrl = Data.str(b, "thumbUrl", s.thumbUrl);
        s.published = Data.bool(b, "published", s.published);
        s.postVK = Data.bool(b, "postVK", s.postVK);
        s.postTwitter = Data.bool(b, "postTwitter", s.postTwitter);
        s.postFB = Data.bool(b, "postFB", s.postFB);
        s.postGP = Data.bool(b, "postGP", s.postGP);
        s.picWidth = Data.integer(b, "picWidth", s.picWidth);
        s.picHeight = Data.integer(b, "picHeight", s.picHeight);
        s.location = Data.latLngIn(b, "location", s.location);
        if (b.has("pinnedFeed")) s.pinnedFeed = Data.str(b, "pinnedFeed", null);
        if (b.has("products")) s.products = d.resolveProducts(b.get("products"));
        return s;
    }

    private JsonObject statistics(Data.Seller s) {
        int views = 0;
        for (Data.Feed f : d.feeds.values()) if (f.author.equals(s.id)) views += f.views;
        List<Data.Subscription> subs = new ArrayList<>();
        for (Data.Subscription sub : d.subscriptions.values()) if (sub.channel.equals(s.id)) subs.add(sub);
        Map<String, Integer> towns = new LinkedHashMap<>();
        for (Data.Subscription sub : subs) {
            Data.User u = d.users.get(sub.owner);
            if (u != null && u.placeId != null && !u.placeId.isEmpty()) {
                Integer n = towns.get(u.placeId);
                towns.put(u.placeId, n == null ? 1 : n + 1);
            }
        }
        JsonArray townsJson = new JsonArray();
        for (Map.Entry<String, Integer> t : towns.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", t.getKey());
            o.addProperty("id", t.getKey());
            o.addProperty("placeId", t.getKey());
            o.addProperty("count", t.getValue());
            townsJson.add(o);
        }
        JsonArray products = new JsonArray();
        for (String pid : s.products) {
            Data.Product p = d.products.get(pid);
            if (p == null) continue;
            int count = 0;
            for (Data.Subscription sub : subs) if (Data.interested(sub, pid)) count++;
            JsonObject o = d.productJson(p);
            o.addProperty("count", count);
            products.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("feedViews", views);
        o.addProperty("subscribers", subs.size());
        o.add("towns", townsJson);
        o.add("products", products);
        return o;
    }

    private void record(Data.Seller s, boolean income, String description, int sum, String purchaseData) {
        Data.Transaction t = new Data.Transaction();
        t.seller = s.id;
        t.income = income;
        t.description = description;
        t.sum = sum;
        t.balance = s.balance;
        t.date = System.currentTimeMillis();
        t.purchaseData = purchaseData;
        d.transactions.add(t);
    }

    /** fm_N adds N to the balance, once per transactionId. */
    private JsonElement verifyPurchase(Data.Seller s, JsonObject b) {
        Matcher sku = Pattern.compile("fm_(\\d+)").matcher(Data.str(b, "productId", ""));
        String transaction = Data.str(b, "transactionId", "");
        if (!sku.matches() || transaction.isEmpty()) throw new Fail(400, "invalid_purchase", "unknown product or no transaction");
        if (d.paidTransactions.add(transaction)) {
            int sum = Integer.parseInt(sku.group(1));
            s.balance += sum;
            JsonElement receipt = b.get("receipt");
            String data = receipt != null && receipt.isJsonObject() ? Data.str(receipt.getAsJsonObject(), "data", null) : null;
            record(s, true, "Purchase " + sku.group(0), sum, data);
        }
        return d.sellerJson(s, true);
    }

    /** 1/3/6/12 months for 10/25/50/100 from the balance; expires moves only when paid. */
    private JsonElement buySubscription(Data.Seller s, JsonObject b) {
        int period = Data.integer(b, "period", 0);
        int price = period == 1 ? 10 : period == 3 ? 25 : period == 6 ? 50 : period == 12 ? 100 : -1;
        if (price < 0) throw new Fail(400, "invalid_period", "period must be 1, 3, 6 or 12");
        if (s.balance < price) throw new Fail(400, "insufficient_funds", "the balance is too low for this period");
        s.balance -= price;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(Math.max(System.currentTimeMillis(), s.expires));
        c.add(Calendar.MONTH, period);
        s.expires = c.getTimeInMillis();
        s.autoProlong = Data.bool(b, "autoProlong", s.autoProlong);
        record(s, false, "Subscription for " + period + (period == 1 ? " month" : " months"), price, null);
        return d.sellerJson(s, true);
    }

    // ---- products, subscriptions ----

    private JsonElement products(Req r, String m) {
        needClient(r);
        if (m.equals("POST")) {
            Data.Product p = d.productByName(Data.str(r.json(), "name", ""));
            if (p == null) throw new Fail(400, "bad_request", "name is required");
            return d.productJson(p);
        }
        if (!m.equals("GET")) throw notFound();
        JsonObject f = r.filter();
        Set<String> ids = Data.inSet(f.get("_id"));
        Pattern name = Data.regex(f.get("name"));
        List<Data.Product> list = new ArrayList<>();
        for (Data.Product p : d.products.values()) {
            if ((ids == null || ids.contains(p.id)) && Data.matches(name, p.name)) list.add(p);
        }
        JsonArray out = new JsonArray();
        for (Data.Product p : r.page(list)) out.add(d.productJson(p));
        return out;
    }

    private JsonElement subscriptions(Req r, String m, String id) {
        Data.User u = needUser(r);
        if (id == null && m.equals("POST")) {
            JsonObject b = r.json();
            String channel = Data.str(b, "channel", "");
            if (!d.sellers.containsKey(channel)) throw new Fail(404, "not_found", "no such seller");
            Data.Subscription sub = null;
            for (Data.Subscription x : d.subscriptions.values()) {
                if (x.owner.equals(u.id) && x.channel.equals(channel)) sub = x;
            }
            if (sub == null) {
                sub = new Data.Subscription();
                sub.id = d.newId();
                sub.owner = u.id;
                sub.channel = channel;
                d.subscriptions.put(sub.id, sub);
            }
            sub.channelType = Data.str(b, "channelType", "seller");
            JsonElement extra = b.get("extra");
            sub.extra = extra != null && extra.isJsonObject() ? extra.getAsJsonObject() : new JsonObject();
            if (!u.subscriptions.contains(channel)) u.subscriptions.add(channel);
            return d.subscriptionJson(sub);
        }
        if (id == null && m.equals("GET")) {
            Set<String> channels = Data.inSet(r.filter().get("channel"));
            List<Data.Subscription> list = new ArrayList<>();
            for (Data.Subscription x : d.subscriptions.values()) {
                if (x.owner.equals(u.id) && (channels == null || channels.contains(x.channel))) list.add(x);
            }
            JsonArray out = new JsonArray();
            for (Data.Subscription x : r.page(list)) out.add(d.subscriptionJson(x));
            return out;
        }
        if (id != null && m.equals("DELETE")) {
            Data.Subscription sub = d.subscriptions.get(id);
            if (sub == null || !sub.owner.equals(u.id)) throw notFound();
            d.subscriptions.remove(id);
            u.subscriptions.remove(sub.channel);
            return new JsonObject();
        }
        throw notFound();
    }

    // ---- feeds ----

    private JsonElement feeds(Req r, String m, String a, String b) {
        long now = System.currentTimeMillis();
        if (m.equals("GET") && (a == null || a.equals("my")) && b == null) return feedList(r, a != null, now);
        if (a == null && m.equals("POST")) {
            Data.Seller s = d.sellerOf(needUser(r).id);
            if (s == null) throw new Fail(403, "forbidden", "only a seller can post");
            Data.Feed f = new Data.Feed();
            f.id = d.newId();
            f.author = s.id;
            f.created = now;
            f.publishAt = now;
            patchFeed(f, r.json());
            d.feeds.put(f.id, f);
            return d.feedJson(f, now);
        }
        Data.Feed f = a == null ? null : d.feeds.get(a);
        if (f == null) throw notFound();
        boolean own = r.user != null && d.sellers.get(f.author).owner.equals(r.user.id);
        if (f.publishAt > now && !own) throw notFound();
        if (b == null && m.equals("GET")) {
            needClient(r);
            if (!own) f.views++;
            return d.feedJson(f, now);
        }
        if (b == null && (m.equals("PATCH") || m.equals("DELETE"))) {
            needUser(r);
            if (!own) throw new Fail(403, "forbidden", "not your feed");
            if (m.equals("PATCH")) return d.feedJson(patchFeed(f, r.json()), now);
            d.feeds.remove(f.id);
            Data.Seller s = d.sellers.get(f.author);
            if (f.id.equals(s.pinnedFeed)) s.pinnedFeed = null;
            for (Data.User u : d.users.values()) {
                u.likes.remove(f.id);
                u.dislikes.remove(f.id);
            }
            return new JsonObject();
        }
        if (("like".equals(b) || "dislike".equals(b)) && m.equals("POST")) {
            Data.User u = needUser(r);
            boolean like = b.equals("like");
            List<String> votes = like ? f.likes : f.dislikes;
            if (!f.likes.contains(u.id) && !f.dislikes.contains(u.id)) { // one vote per user
                votes.add(u.id);
                (like ? u.likes : u.dislikes).add(f.id);
            }
            return Data.strings(votes);
        }
        throw notFound();
    }

    private Data.Feed patchFeed(Data.Feed f, JsonObject b) {
        f.description = Data.str(b, "description", f.description);
        f.imageUrl = Data.str(b, "imageUrl", f.imageUrl);
        String publishAt = Data.str(b, "publishAt", null);
        if (publishAt != null) {
            try {
                f.publishAt = Data.parseIso(publishAt);
            } catch (ParseException e) {
                throw new Fail(400, "bad_request", "publishAt must be yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            }
        }
        if (b.has("products")) f.products = d.resolveProducts(b.get("products"));
        return f;
    }

    /** Newest first; deferred feeds only to their owner; each feed shown to a non-owner counts a view. */
    private JsonElement feedList(Req r, boolean my, long now) {
        Data.User u = my ? needUser(r) : r.user;
        needClient(r);
        JsonObject filter = r.filter();
        double[] near = Data.near(filter.get("location"));
        Set<String> products = Data.inSet(filter.get("products"));
        Set<String> authors = Data.inSet(filter.get("author"));
        Pattern text = Data.regex(filter.get("description"));
        List<Data.Feed> list = new ArrayList<>();
        for (Data.Feed f : d.feeds.values()) {
            Data.Seller s = d.sellers.get(f.author);
            boolean own = u != null && s.owner.equals(u.id);
            if ((f.publishAt > now && !own) || (my && !u.subscriptions.contains(s.id))) continue;
            if (authors != null && (!authors.contains(s.id) || f.id.equals(s.pinnedFeed))) continue;
            if (Data.anyIn(products, f.products) && Data.matches(text, f.description) && Data.within(near, s.location)) {
                list.add(f);
            }
        }
        Collections.sort(list, new Comparator<Data.Feed>() {
            @Override
            public int compare(Data.Feed x, Data.Feed y) {
                int c = Long.compare(y.publishAt, x.publishAt);
                return c != 0 ? c : Long.compare(y.created, x.created);
            }
        });
        JsonArray out = new JsonArray();
        for (Data.Feed f : r.page(list)) {
            if (u == null || !d.sellers.get(f.author).owner.equals(u.id)) f.views++;
            out.add(d.feedJson(f, now));
        }
        return out;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
