// Stand-in for the shop's HTTP API (the real server is not available): a small HTTP server on
// 127.0.0.1 that answers the app's form POSTs from the catalogue in seed.json and from state it
// keeps in memory (users, addresses, wishlists, messages, notices, comments, orders).
// Requests and answers are listed in stubs/README.md.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's form-encoded POSTs on a loopback port chosen at start. It answers with JSON
 * built from a seed.json resource and from users, notices and push tokens kept in memory. handle()
 * decodes the body with form(), sends the push-registration path to push() and every other path to
 * api(), which dispatches on the cat field. An unknown cat gives HTTP 400, a Refused exception
 * becomes a JSON status, and any other exception gives 500. Requests run one at a time because
 * handle() and the public accessors synchronize on the server; callers use start(), then url(),
 * then stop().
 */
public class ShopServer {

    /** Path of mPreferences.URL_ADD_USER: push-token registration, not the API. */
    static final String PUSH_PATH = "/modules/gcm/app/add_user_SECRET_PLACEHOLDER.php";
    /** Form field of cat 107 -> key of the address as cat 105/106 answer it. */
    static final String[][] ADDRESS_FIELDS = {{"fio", "fio_new"}, {"tel", "tel_new"},
            {"country", "country_new"}, {"state", "state_new"}, {"city", "city_new"},
            {"index", "index_new"}, {"street", "street_new"}, {"house", "house_new"},
            {"porch", "porch_new"}, {"door_phone", "door_phone_new"}, {"flat", "flat_new"},
            {"deliverytime", "delivtime_new"}};

    private final HttpServer http;
    private final JSONObject seed;
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    /** Everything that can be put into the cart: variants and products without variants. */
    private final Map<Integer, JSONObject> items = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> parentOf = new HashMap<>();
    private final Map<Integer, String> categoryNames = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<JSONObject> notices = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private int nextUser = 1, nextAddress = 1, nextNotice = 1, nextOrder = 1001;

    static class User {
        int id, main;
        String login, pass, name, tel, token = UUID.randomUUID().toString().replace("-", "");
        final List<JSONObject> addresses = new ArrayList<>();
        final Set<Integer> wishlist = new LinkedHashSet<>();
        final JSONArray messages = new JSONArray();
        final List<JSONObject> orders = new ArrayList<>();
    }

    /** Ends a request with the given status. */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Refused(int status) { super(null, null, false, false); this.status = status; }
    }

    private ShopServer() throws Exception {
        try (InputStream in = ShopServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        for (String list : new String[]{"brands", "cosm"}) {
            JSONArray a = seed.getJSONArray(list);
            for (int i = 0; i < a.length(); i++) categoryNames.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i).getString("name"));
        }
        JSONArray a = seed.getJSONArray("products");
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.getJSONObject(i);
            products.put(p.getInt("id"), p);
            JSONArray vs = p.optJSONArray("variants");
            if (vs == null) items.put(p.getInt("id"), p);
            else for (int j = 0; j < vs.length(); j++) {
                items.put(vs.getJSONObject(j).getInt("id"), vs.getJSONObject(j));
                parentOf.put(vs.getJSONObject(j).getInt("id"), p);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
    }

    public static ShopServer start() {
        try {
            ShopServer s = new ShopServer();
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("shop server stand-in did not start", e);
        }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The push token last registered for this user id, or null. */
    public synchronized String pushToken(int uid) { return pushTokens.get(String.valueOf(uid)); }

    /** The user's subscription to an item as cat 11 stored it (notice, t), or null. */
    public synchronized JSONObject notice(int uid, int item) throws JSONException {
        for (JSONObject n : notices) if (n.getInt("uid") == uid && n.getInt("item") == item) return n;
        return null;
    }

    /** The shop manager answers the user (AID "1"), as the shop's back office would. */
    public synchronized void reply(int uid, String subject, String text) throws JSONException {
        users(uid).messages.put(o("Subject", subject, "Message", text, "UID", String.valueOf(uid), "AID", "1", "enabled", "1",
                "DateTime", date("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            JSONObject answer;
            try {
                answer = PUSH_PATH.equals(ex.getRequestURI().getPath()) ? push(f) : api(f);
            } catch (Refused r) {
                answer = status(r.status);
            }
            if (answer == null) code = 400;
            body = answer == null ? "{\"error\":\"unknown cat\"}" : answer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "{\"error\":\"internal\"}";
        }
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return f;
    }

    private JSONObject api(Map<String, String> f) throws Exception {
        switch (f.getOrDefault("cat", "")) {
            case "1": return productList(f);
            case "2": return product(f);
            case "3": return cart(f);
            case "7": return toggleWishlist(f);
            case "8": return login(f);
            case "9": return wishlist(f);
            case "10": return addComment(f);
            case "11": return addNotice(f);
            case "21": return brands(f);
            case "30": return messages(f);
            case "31": return addMessage(f);
            case "55": return filtered(f);
            case "70": return list("news", 305);
            case "88": return status(1).put("cosm", seed.getJSONArray("cosm"));
            case "100": return register(f);
            case "101": return specials();
            case "105": return cabinet(f);
            case "106": return addresses(f);
            case "107": return saveAddress(f);
            case "108": return deleteAddress(f);
            case "109": return defaultAddress(f);
            case "110": return orders(f);
            case "111": return noticeList(f);
            case "112": return deleteNotice(f);
            case "120": return search(f);
            case "400": return orderForm(f);
            case "401": return placeOrder(f);
            case "500": return page(f);
            case "505": return contacts();
            case "1000": return remindPassword(f);
            default: return null;
        }
    }

    private JSONObject push(Map<String, String> f) throws JSONException {
        pushTokens.put(f.getOrDefault("uid", ""), f.getOrDefault("token", ""));
        return status(1);
    }

    // ---- catalogue -------------------------------------------------------------------------

    /** cat 1: products of a brand or cosmetics category. */
    private JSONObject productList(Map<String, String> f) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject p : products.values())
            if (p.getInt("cid") == num(f.get("cid"))) rows.put(listRow(p));
        return rows.length() == 0 ? status(201) : status(1).put("products", rows);
    }

    /** cat 120: products whose name, vendor or description contains the query. */
    private JSONObject search(Map<String, String> f) throws JSONException {
        String q = f.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        JSONArray rows = new JSONArray();
        for (JSONObject p : products.values()) {
            String text = (p.getString("name") + " " + vendor(p) + " " + p.getString("description")).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && text.contains(q)) rows.put(listRow(p));
        }
        return rows.length() == 0 ? status(201) : status(1).put("products", rows);
    }

    /** A product list row: own price, or (parent != "0") the range of the variants in stock. */
    private JSONObject listRow(JSONObject p) throws JSONException {
        JSONArray vs = p.optJSONArray("variants");
        int min = 0, max = 0;
        for (int i = 0; vs != null && i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            if (!inStock(v)) continue;
            min = min == 0 ? v.getInt("price") : Math.min(min, v.getInt("price"));
            max = Math.max(max, v.getInt("price"));
        }
        return o("id", p.getInt("id"), "name", p.getString("name"), "description", p.getString("description"),
                "pol", p.getInt("pol"), "pic_small", p.getString("pic"), "parent", vs == null ? "0" : String.valueOf(vs.length()),
                "minPrice", min, "maxPrice", max, "price", vs == null ? (inStock(p) ? p.getInt("price") : 0) : min);
    }

    /** cat 2: the product card; pid may also be one of its variants. */
    private JSONObject product(Map<String, String> f) throws JSONException {
        JSONObject p = productOf(num(f.get("pid")));
        if (p == null) return status(201);
        JSONObject head = o("id", p.getInt("id"), "name", p.getString("name"), "content", p.getString("content"),
                "pic_big", p.getString("pic"));
        JSONArray comments = p.optJSONArray("comments");
        if (comments == null) p.put("comments", comments = new JSONArray());
        int count = 0, sum = 0;
        for (int i = 0; i < comments.length(); i++) {
            int r = comments.getJSONObject(i).getInt("rate");
            if (r > 0) { count++; sum += r; }
        }
        head.put("rate_count", count);
        if (count > 0) head.put("rate", String.format(Locale.ROOT, "%.1f", (double) sum / count));
        if (!p.has("variants"))
            for (String k : new String[]{"price", "sklad", "postavshik", "spec", "newtip"}) head.put(k, p.get(k));
        User u = users(num(f.get("uid")));
        String pdate = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(System.currentTimeMillis() + seed.getLong("pdateDays") * 86_400_000L));
        return status(1).put("prod", new JSONArray().put(head)).put("parent", p.optJSONArray("variants"))
                .put("wishlist", u != null && u.wishlist.contains(p.getInt("id")) ? 1 : 0).put("pdate", pdate)
                .put("sort", p.optJSONArray("sort")).put("comments", comments);
    }

    /** cat 3: server prices for the cart ids; ids no longer sold go to delId. */
    private JSONObject cart(Map<String, String> f) throws JSONException {
        JSONArray rows = new JSONArray(), del = new JSONArray();
        for (String id : f.getOrDefault("cart", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            JSONObject it = items.get(num(id));
            if (it != null && it.getInt("price") > 0) rows.put(itemRow(num(id)));
            else del.put(num(id));
        }
        if (rows.length() == 0) return status(301);
        return status(1).put("cart", rows).put("delId", del);
    }

    /** cat 55: the items (variants or products) marked with a filter, e.g. 2354 or 2158. */
    private JSONObject filtered(Map<String, String> f) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Map.Entry<Integer, JSONObject> e : items.entrySet()) {
            JSONArray fl = e.getValue().optJSONArray("filters");
            for (int i = 0; fl != null && i < fl.length(); i++)
                if (fl.getInt(i) == num(f.get("filter")) && e.getValue().getInt("price") > 0) rows.put(itemRow(e.getKey()));
        }
        return rows.length() == 0 ? status(200) : status(1).put("products", rows);
    }

    /** cat 101: items marked spec, with the optional alert text. */
    private JSONObject specials() throws JSONException {
        JSONArray rows = new JSONArray();
        for (Map.Entry<Integer, JSONObject> e : items.entrySet())
            if (e.getValue().getInt("spec") == 1 && e.getValue().getInt("price") > 0) rows.put(itemRow(e.getKey()));
        return rows.length() == 0 ? status(200) : status(1).put("spec", rows).put("alert", seed.opt("alert"));
    }

    /** A row of one cart item; parent_enabled 1 when it is a variant of parent_id. */
    private JSONObject itemRow(int id) throws JSONException {
        JSONObject it = items.get(id), p = productOf(id);
        return o("id", id, "parent_id", parentOf.containsKey(id) ? String.valueOf(p.getInt("id")) : "0",
                "parent_enabled", parentOf.containsKey(id) ? 1 : 0, "name", fullName(id), "pol", p.getInt("pol"),
                "vendor_array", vendor(p), "price", it.getInt("price"), "sklad", it.getInt("sklad"),
                "pic_small", p.getString("pic"), "pic_big", p.getString("pic"));
    }

    /** cat 21: perfume brands, all or those starting with the letter "bukva". */
    private JSONObject brands(Map<String, String> f) throws JSONException {
        String letter = f.getOrDefault("bukva", "all").trim();
        List<JSONObject> found = new ArrayList<>();
        JSONArray a = seed.getJSONArray("brands");
        for (int i = 0; i < a.length(); i++) {
            String name = a.getJSONObject(i).getString("name");
            if (letter.isEmpty() || letter.equalsIgnoreCase("all") || name.regionMatches(true, 0, letter, 0, letter.length()))
                found.add(a.getJSONObject(i));
        }
        found.sort((x, y) -> x.optString("name").compareToIgnoreCase(y.optString("name")));
        return status(1).put("brends", new JSONArray(found));
    }

    private JSONObject list(String key, int none) throws JSONException {
        JSONArray a = seed.getJSONArray(key);
        return a.length() == 0 ? status(none) : status(1).put(key, a);
    }

    /** cat 500: an info page (7 delivery, 8 discounts). */
    private JSONObject page(Map<String, String> f) throws JSONException {
        String html = seed.getJSONObject("pages").optString(f.getOrDefault("id", ""), "");
        return html.isEmpty() ? status(307) : status(1).put("content", html);
    }

    private JSONObject contacts() throws JSONException {
        JSONObject c = seed.optJSONObject("contacts");
        return c == null ? status(307) : status(1).put("tel", c.getString("tel")).put("contacts", c.getJSONArray("contacts"));
    }

    // ---- users -----------------------------------------------------------------------------

    /** cat 100: login (e-mail), p, p2, name, tel. A registered e-mail is refused as a wrong one (103). */
    private JSONObject register(Map<String, String> f) throws JSONException {
        String login = trim(f.get("login")), p = trim(f.get("p"));
        if (!login.contains("@") || byLogin(login) != null) return status(103);
        if (!p.equals(trim(f.get("p2")))) return status(400);
        if (p.length() < 4) return status(102);
        User u = new User();
        u.id = nextUser++;
        u.login = login; u.pass = p; u.name = trim(f.get("name")); u.tel = trim(f.get("tel"));
        users.add(u);
        return status(1).put("id", u.id).put("token", u.token);
    }

    /** cat 8: login, p. */
    private JSONObject login(Map<String, String> f) throws JSONException {
        String login = trim(f.get("login")), p = trim(f.get("p"));
        User u = byLogin(login);
        if (u == null) return status(103);
        if (p.length() < 4) return status(102);
        if (!u.pass.equals(p)) return status(100);
        return status(1).put("id", u.id).put("name", u.name).put("token", u.token);
    }

    /** cat 1000: a password reminder for a registered e-mail. */
    private JSONObject remindPassword(Map<String, String> f) throws JSONException {
        return status(byLogin(trim(f.get("login"))) == null ? 103 : 1);
    }

    /** The user named by uid (else Refused(unknown)); badToken != 0 also checks the token. */
    private User user(Map<String, String> f, int unknown, int badToken) throws Refused {
        User u = users(num(f.get("uid")));
        if (u == null) throw new Refused(unknown);
        if (badToken != 0 && !u.token.equals(f.get("token"))) throw new Refused(badToken);
        return u;
    }

    /** The user named by login (e-mail) and token, as the address and cabinet requests send them. */
    private User account(Map<String, String> f) throws Refused {
        User u = byLogin(trim(f.get("login")));
        if (u == null) throw new Refused(103);
        if (!u.token.equals(f.get("token"))) throw new Refused(202);
        return u;
    }

    private User users(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    private User byLogin(String login) {
        if (login.isEmpty()) return null;
        for (User u : users) if (u.login.equalsIgnoreCase(login)) return u;
        return null;
    }

    // ---- wishlist, comments, notices, messages -----------------------------------------------

    /** cat 7: adds the product (501) or removes it (500). */
    private JSONObject toggleWishlist(Map<String, String> f) throws Exception {
        User u = user(f, 202, 202);
        JSONObject p = productOf(num(f.get("pid")));
        if (p == null || u.wishlist.remove(p.getInt("id"))) return status(500);
        u.wishlist.add(p.getInt("id"));
        return status(501);
    }

    /** cat 9. */
    private JSONObject wishlist(Map<String, String> f) throws Exception {
        User u = user(f, 202, 202);
        JSONArray rows = new JSONArray();
        for (int id : u.wishlist) {
            JSONObject p = products.get(id);
            rows.put(o("id", id, "name", p.getString("name"), "vendor_array", vendor(p), "pol", p.getInt("pol"), "pic_small", p.getString("pic")));
        }
        return rows.length() == 0 ? status(302) : status(1).put("wishlist", rows);
    }

    /** cat 10: pid, uid, comm, rate ("4.0"). */
    private JSONObject addComment(Map<String, String> f) throws Exception {
        User u = user(f, 600, 0);
        JSONObject p = productOf(num(f.get("pid")));
        String text = trim(f.get("comm"));
        if (p == null || text.isEmpty()) return status(600);
        int rate;
        try { rate = Math.round(Float.parseFloat(f.get("rate"))); } catch (RuntimeException e) { rate = 0; }
        if (!p.has("comments")) p.put("comments", new JSONArray());
        p.getJSONArray("comments").put(o("name", u.name, "datas", System.currentTimeMillis() / 1000, "content", text, "rate", Math.max(0, Math.min(5, rate))));
        return status(1);
    }

    /** cat 11: pid (an item id), uid, notice (contact text), t (way of notice). */
    private JSONObject addNotice(Map<String, String> f) throws Exception {
        User u = user(f, 508, 0);
        int pid = num(f.get("pid"));
        if (!items.containsKey(pid)) return status(508);
        for (JSONObject n : notices) if (n.getInt("uid") == u.id && n.getInt("item") == pid) return status(508);
        notices.add(o("id", nextNotice++, "uid", u.id, "item", pid, "notice", f.getOrDefault("notice", ""),
                "t", f.getOrDefault("t", ""), "time", System.currentTimeMillis()));
        return status(1);
    }

    /** cat 111: the user's subscriptions; pid is the product the card opens. */
    private JSONObject noticeList(Map<String, String> f) throws Exception {
        User u = user(f, 202, 202);
        JSONArray rows = new JSONArray();
        for (JSONObject n : notices) {
            if (n.getInt("uid") != u.id) continue;
            JSONObject p = productOf(n.getInt("item"));
            rows.put(o("id", n.getInt("id"), "name", fullName(n.getInt("item")), "vendor", vendor(p), "pol", p.getInt("pol"),
                    "image", p.getString("pic"), "datas", date("dd.MM.yyyy", n.getLong("time")), "pid", p.getInt("id")));
        }
        return rows.length() == 0 ? status(304) : status(1).put("notice", rows);
    }

    /** cat 112: deletes one of the user's subscriptions by its id. */
    private JSONObject deleteNotice(Map<String, String> f) throws Exception {
        User u = user(f, 202, 202);
        for (int i = 0; i < notices.size(); i++)
            if (notices.get(i).getInt("uid") == u.id && notices.get(i).getInt("id") == num(f.get("id"))) notices.remove(i--);
        return status(1);
    }

    /** cat 30: the user's messages (AID "0": written by the user). */
    private JSONObject messages(Map<String, String> f) throws JSONException {
        User u = users(num(f.get("uid")));
        return u == null || u.messages.length() == 0 ? status(306) : status(1).put("message", u.messages);
    }

    /** cat 31. */
    private JSONObject addMessage(Map<String, String> f) throws Exception {
        User u = user(f, 202, 202);
        String text = trim(f.get("message"));
        if (text.isEmpty()) return status(600);
        u.messages.put(o("Subject", "", "Message", text, "UID", String.valueOf(u.id), "AID", "0", "enabled", "0",
                "DateTime", date("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())));
        return status(1);
    }

    // ---- cabinet and addresses ---------------------------------------------------------------

    /** cat 105: one address (id = list position, else the default) and the cabinet counters. */
    private JSONObject cabinet(Map<String, String> f) throws Exception {
        User u = account(f);
        int at = f.containsKey("id") ? num(f.get("id")) : u.main;
        JSONObject address = at >= 0 && at < u.addresses.size() ? u.addresses.get(at) : null;
        int notice = 0;
        for (JSONObject n : notices) if (n.getInt("uid") == u.id) notice++;
        return status(1).put("address", address).put("notice", notice).put("wishlist", u.wishlist.size())
                .put("orders", u.orders.size()).put("messages", u.messages.length());
    }

    /** cat 106. */
    private JSONObject addresses(Map<String, String> f) throws Exception {
        User u = account(f);
        return u.addresses.isEmpty() ? status(308) : status(1).put("address", new JSONArray(u.addresses)).put("main", u.main);
    }

    /** cat 107: adds an address, or replaces the one at list position id. Answers its id (0: not saved). */
    private JSONObject saveAddress(Map<String, String> f) throws Exception {
        User u = account(f);
        if (trim(f.get("fio")).isEmpty() || trim(f.get("tel")).isEmpty()) return status(0);
        int at = f.containsKey("id") ? num(f.get("id")) : -1;
        if (f.containsKey("id") && (at < 0 || at >= u.addresses.size())) return status(1).put("id", 0);
        JSONObject a = o("id", at < 0 ? nextAddress++ : u.addresses.get(at).getInt("id"));
        for (String[] k : ADDRESS_FIELDS) a.put(k[1], trim(f.get(k[0])));
        if (at < 0) u.addresses.add(a);
        else u.addresses.set(at, a);
        return status(1).put("id", a.getInt("id"));
    }

    /** cat 108: deletes the address at list position id; the default stays on the same address. */
    private JSONObject deleteAddress(Map<String, String> f) throws Exception {
        User u = account(f);
        int at = position(f, u.addresses.size());
        u.addresses.remove(at);
        if (at == u.main) u.main = 0;
        else if (at < u.main) u.main--;
        return status(1);
    }

    /** cat 109: makes the address at list position id the default. */
    private JSONObject defaultAddress(Map<String, String> f) throws Exception {
        User u = account(f);
        u.main = position(f, u.addresses.size());
        return status(1);
    }

    private static int position(Map<String, String> f, int size) throws Refused {
        int at = num(f.get("id"));
        if (at < 0 || at >= size) throw new Refused(0);
        return at;
    }

    // ---- orders ------------------------------------------------------------------------------

    /** cat 400: delivery options and the default address for the order form. */
    private JSONObject orderForm(Map<String, String> f) throws Exception {
        User u = user(f, 100, 100);
        if (u.addresses.isEmpty()) return status(308);
        JSONArray delivery = seed.getJSONArray("delivery"), rows = new JSONArray();
        for (int i = 0; i < delivery.length(); i++)
            rows.put(o("id", delivery.getJSONObject(i).getInt("id"), "city", delivery.getJSONObject(i).getString("city")));
        return status(1).put("delivery", rows).put("address", addressText(u));
    }

    /** The default address as one line, or "" when the user has none. */
    private static String addressText(User u) throws JSONException {
        StringBuilder text = new StringBuilder();
        for (String[] k : ADDRESS_FIELDS) {
            String v = u.addresses.isEmpty() ? "" : u.addresses.get(u.main).getString(k[1]);
            if (!v.isEmpty()) text.append(text.length() == 0 ? "" : ", ").append(v);
        }
        return text.toString();
    }

    /** cat 401: cart {"itemId":count,...} priced with the server's prices; sum includes delivery. */
    private JSONObject placeOrder(Map<String, String> f) throws Exception {
        User u = user(f, 0, 0);
        JSONObject posted;
        try { posted = new JSONObject(f.getOrDefault("cart", "")); } catch (JSONException e) { return status(301); }
        JSONArray lines = new JSONArray();
        int count = 0, goods = 0;
        for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int id = num(key), n = posted.optInt(key);
            JSONObject item = items.get(id);
            if (item == null || !inStock(item) || n <= 0) continue;
            JSONObject p = productOf(id);
            lines.put(o("id", id, "parent", parentOf.containsKey(id) ? p.getInt("id") : 0, "name", fullName(id),
                    "num", n, "price", item.getInt("price"), "image", p.getString("pic")));
            count += n;
            goods += n * item.getInt("price");
        }
        if (lines.length() == 0) return status(301);
        JSONObject delivery = null;
        JSONArray all = seed.getJSONArray("delivery");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("id") == num(f.get("deliveryID"))) delivery = all.getJSONObject(i);
        int payID = num(f.get("payID"));
        String payName = seed.getJSONObject("payments").optString(String.valueOf(payID), "");
        if (delivery == null || payName.isEmpty()) return status(201);
        int freeFrom = delivery.getInt("freeFrom"), delivPrice = freeFrom > 0 && goods >= freeFrom ? 0 : delivery.getInt("price");
        boolean card = false;
        JSONArray cards = seed.getJSONArray("cardPayments");
        for (int i = 0; i < cards.length(); i++) card |= cards.getInt(i) == payID;
        JSONObject st = seed.getJSONObject("orderStatus").getJSONObject(card ? "5" : "1");
        JSONObject org = new JSONObject();
        for (Map.Entry<String, String> e : f.entrySet()) if (e.getKey().startsWith("org_")) org.put(e.getKey(), e.getValue());
        JSONObject order = o("uid", nextOrder++, "statusi", st.getString("name"), "statusColor", st.getString("color"),
                "statusID", card ? 5 : 1, "num", count, "sum", goods + delivPrice, "datas", date("dd.MM.yyyy", System.currentTimeMillis()),
                "delivPrice", delivPrice, "delivery", delivery.getString("city"), "cart", lines, "payID", payID,
                "payName", payName, "address", addressText(u), "dop_info", f.getOrDefault("dop_info", ""), "org", org);
        u.orders.add(0, order);
        return status(1).put("title", "Заказ № " + order.getInt("uid") + " оформлен").put("content", String.format(Locale.ROOT,
                "Товаров: %d шт. на %d руб. Доставка: %s, %s. Итого: %d руб. Оплата: %s.%s", count, goods,
                delivery.getString("city"), delivPrice == 0 ? "бесплатно" : delivPrice + " руб", goods + delivPrice, payName, card ? " Заказ ожидает оплаты в разделе «Мои заказы»." : ""));
    }

    /** cat 110: the user's orders, newest first. */
    private JSONObject orders(Map<String, String> f) throws Exception {
        User u = user(f, 202, 202);
        return u.orders.isEmpty() ? status(303) : status(1).put("orders", new JSONArray(u.orders));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private JSONObject productOf(int id) { return products.containsKey(id) ? products.get(id) : parentOf.get(id); }

    private String fullName(int itemId) throws JSONException {
        JSONObject p = productOf(itemId);
        return parentOf.containsKey(itemId) ? p.getString("name") + " " + items.get(itemId).getString("name") : p.getString("name");
    }

    private String vendor(JSONObject p) throws JSONException {
        return p.has("vendor") ? p.getString("vendor") : categoryNames.get(p.getInt("cid"));
    }

    /** On sale and in stock: sklad 0 is "in stock" for the app, any other value "not in stock". */
    private static boolean inStock(JSONObject item) { return item.optInt("sklad") == 0 && item.optInt("price") > 0; }

    private static JSONObject status(int s) throws JSONException { return new JSONObject().put("status", s); }

    private static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static String date(String pattern, long millis) { return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(millis)); }

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }
}
