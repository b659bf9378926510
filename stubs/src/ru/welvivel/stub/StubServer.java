/*
 * Stub that replaces the app's REST server, which can't be had here: a small working server on
 * 127.0.0.1 built on the JDK's HTTP server and org.json, answering the /api/... calls of Api.java
 * from its own seed data (stubs/resources/stub-seed.json) and keeping what it is sent for later
 * calls: logins and tokens, passwords, barcodes, posted documents and the stock they move, facts
 * of 1C documents, requests to 1C and change requests. Tests start it in-process on a free port;
 * `main` starts it alone on the port given.
 */
package ru.welvivel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** A refusal with its HTTP status, sent as {"error":…, "message":…}. */
    static class Refusal extends Exception {
        final int status;
        final String error;

        Refusal(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    private final HttpServer http;
    private final JSONObject seed;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> warehouses = new LinkedHashMap<>();
    private final Map<String, JSONObject> partners = new LinkedHashMap<>();
    private final Map<String, String> groups = new HashMap<>();
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** code -> {code, productGuid, updatedAt}. */
    private final Map<String, JSONObject> barcodes = new LinkedHashMap<>();
    /** warehouse|product -> {warehouseGuid, productGuid, quantity, updatedAt}. */
    private final Map<String, JSONObject> stock = new LinkedHashMap<>();
    private final Map<String, JSONObject> onecDocs = new LinkedHashMap<>();
    private final Map<String, JSONObject> documents = new LinkedHashMap<>();
    /** document id -> the stock its last posting moved: [{warehouse, product, delta}]. */
    private final Map<String, JSONArray> previousMoves = new HashMap<>();
    private final List<JSONObject> docRequests = new ArrayList<>();
    private final List<JSONObject> changeRequests = new ArrayList<>();
    private int postedCount;

    public StubServer(int port) throws IOException, JSONException {
        seed = new JSONObject(readAll(StubServer.class.getResourceAsStream("/stub-seed.json")));
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Puts a new build of the app on the server, as publishing a release does. */
    public synchronized void publishVersion(int versionCode, String versionName) throws JSONException {
        seed.getJSONObject("app").put("versionCode", versionCode).put("versionName", versionName);
    }

    /** The address to put in the app's server setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Stub server listening on " + s.url());
    }

    // ── seed ──

    private void load() throws JSONException {
        String time = Instant.now().toString();
        for (JSONObject u : objects(seed.getJSONArray("users"))) users.put(u.getString("login"), u);
        for (JSONObject w : objects(seed.getJSONArray("warehouses"))) warehouses.put(w.getString("guid"), w);
        for (JSONObject p : objects(seed.getJSONArray("partners"))) partners.put(p.getString("guid"), p);
        for (JSONObject g : objects(seed.getJSONArray("groups"))) groups.put(g.getString("guid"), g.getString("name"));
        for (JSONObject p : objects(seed.getJSONArray("products"))) products.put(p.getString("guid"), p);
        for (JSONObject b : objects(seed.getJSONArray("barcodes"))) {
            bindBarcode(b.getString("code"), b.getString("product"), time);
        }
        for (JSONObject s : objects(seed.getJSONArray("stock"))) {
            setStock(s.getString("warehouse"), s.getString("product"), s.getDouble("quantity"), time);
        }
        for (JSONObject d : objects(seed.getJSONArray("onecDocuments"))) {
            JSONObject doc = new JSONObject()
                    .put("id", d.getString("ref")).put("type", d.getString("type"))
                    .put("number", d.getString("number")).put("date", d.getString("date"))
                    .put("warehouseGuid", d.getString("warehouse")).put("posted", d.optBoolean("posted"))
                    .put("exported", d.optBoolean("exported", true));
            JSONArray lines = new JSONArray();
            boolean inventory = "inventory".equals(d.getString("type"));
            for (JSONObject l : objects(d.getJSONArray("lines"))) {
                double qty = l.getDouble("quantity");
                lines.put(new JSONObject().put("productGuid", l.getString("product")).put("quantity", qty)
                        .put("fact", l.optDouble("fact", inventory ? 0 : qty)));
            }
            onecDocs.put(doc.getString("id"), doc.put("lines", lines));
        }
    }

    // ── HTTP ──

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String body = readAll(ex.getRequestBody());
            Object reply;
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                        query(ex.getRequestURI().getRawQuery()),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body),
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "application/vnd.android.package-archive";
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal r) {
            status = r.status;
            out = error(r.error, r.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = error("bad_request", e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String method, String path, Map<String, String> q, JSONObject body, String auth)
            throws Refusal, JSONException {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        String route = method + " " + String.join("/", p);
        if (route.equals("POST api/auth/login")) return login(body);
        JSONObject user = user(auth);
        if (route.equals("POST api/auth/password")) return password(user, body);
        if (route.equals("GET api/sync/meta")) {
            return new JSONObject().put("onecVersion", seed.getString("onecVersion")).put("permissions", rights(user));
        }
        if (route.equals("GET api/sync/pull")) return pull(q);
        if (route.equals("POST api/products/lookup")) return lookup(body.optString("barcode"));
        if (p.length == 4 && method.equals("POST") && route.startsWith("POST api/products/") && p[3].equals("barcodes")) {
            return addBarcode(p[2], body.optString("barcode"));
        }
        if (p.length == 5 && method.equals("DELETE") && p[1].equals("products") && p[3].equals("barcodes")) {
            return deleteBarcode(p[2], p[4]);
        }
        if (route.equals("POST api/documents")) return storeDocument(body.optString("id"), body);
        if (p.length == 4 && method.equals("POST") && p[1].equals("documents") && p[3].equals("submit")) {
            return post(document(p[2]));
        }
        if (p.length == 4 && method.equals("POST") && p[1].equals("documents") && p[3].equals("resend")) {
            document(p[2]);
            return post(storeDocument(p[2], body));
        }
        if (route.equals("GET api/documents")) return listDocuments(q);
        if (route.equals("GET api/onec-documents")) return onecDocuments(q);
        if (p.length == 4 && method.equals("POST") && p[1].equals("onec-documents") && p[3].equals("fact")) {
            return fact(p[2], body);
        }
        if (route.equals("POST api/doc-requests")) return docRequest(body);
        if (route.equals("GET api/doc-requests")) return listDocRequests(q);
        if (route.equals("POST api/change-requests")) {
            JSONObject r = new JSONObject().put("id", UUID.randomUUID().toString()).put("status", "new")
                    .put("login", user.getString("login")).put("changes", body);
            changeRequests.add(r);
            return new JSONObject().put("id", r.getString("id")).put("status", "new");
        }
        if (route.equals("GET api/app/version")) {
            JSONObject app = seed.getJSONObject("app");
            return new JSONObject().put("versionCode", app.getInt("versionCode"))
                    .put("versionName", app.getString("versionName")).put("url", "/api/app/download");
        }
        if (route.equals("GET api/app/download")) return apk();
        throw new Refusal(404, "not_found", route);
    }

    // ── auth ──

    private JSONObject login(JSONObject body) throws Refusal, JSONException {
        JSONObject u = users.get(body.optString("login"));
        if (u == null || !u.getString("password").equals(body.optString("password"))) {
            throw new Refusal(401, "unauthorized", "неверный логин или пароль");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.getString("login"));
        return new JSONObject().put("token", token).put("userName", u.getString("name"))
                .put("baseCode", u.getString("baseCode")).put("permissions", rights(u));
    }

    private JSONObject user(String auth) throws Refusal {
        String login = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (login == null) throw new Refusal(401, "unauthorized", "expired");
        return users.get(login);
    }

    private static JSONObject rights(JSONObject u) throws JSONException {
        return new JSONObject().put("menu", u.getJSONArray("menu")).put("documents", u.getJSONArray("documents"));
    }

    private JSONObject password(JSONObject u, JSONObject body) throws Refusal, JSONException {
        if (!u.getString("password").equals(body.optString("oldPassword"))) {
            throw new Refusal(403, "wrong_password", "текущий пароль неверен");
        }
        if (body.optString("newPassword").isEmpty()) throw new Refusal(400, "bad_request", "пустой новый пароль");
        u.put("password", body.getString("newPassword"));
        return new JSONObject().put("ok", true);
    }

    // ── catalogue ──

    private JSONObject pull(Map<String, String> q) throws JSONException {
        String since = q.get("since");
        int limit = Math.max(1, intOf(q.get("limit"), 1000));
        JSONObject r = new JSONObject().put("serverTime", Instant.now().toString());
        List<JSONObject> prods = new ArrayList<>();
        for (JSONObject p : products.values()) {
            JSONObject o = new JSONObject().put("guid", p.getString("guid")).put("code", p.getString("code"))
                    .put("article", p.getString("article")).put("name", p.getString("name"))
                    .put("unit", p.getString("unit")).put("isMarked", p.optBoolean("marked"))
                    .put("isActive", p.optBoolean("active", true)).put("updatedAt", p.getString("updatedAt"))
                    .put("groupGuid", p.optString("group")).put("groupName", groups.getOrDefault(p.optString("group"), ""))
                    .put("price", p.optDouble("price", 0)).put("priceType", p.optString("priceType"));
            prods.add(o);
        }
        List<JSONObject> codes = new ArrayList<>();
        for (JSONObject b : barcodes.values()) {
            codes.add(new JSONObject().put("code", b.getString("code")).put("productGuid", b.getString("productGuid"))
                    .put("updatedAt", b.getString("updatedAt")));
        }
        boolean partial = page(r, "products", "nextProductOffset", changed(prods, since), q.get("productOffset"), limit);
        partial |= page(r, "barcodes", "nextBarcodeOffset", changed(codes, since), q.get("barcodeOffset"), limit);
        partial |= page(r, "warehouses", "nextWarehouseOffset", new ArrayList<>(warehouses.values()),
                q.get("warehouseOffset"), limit);
        partial |= page(r, "partners", "nextPartnerOffset", new ArrayList<>(partners.values()), q.get("partnerOffset"), limit);
        partial |= page(r, "stock", "nextStockOffset", changed(new ArrayList<>(stock.values()), since),
                q.get("stockOffset"), limit);
        return r.put("partial", partial);
    }

    /** Items changed at or after `since`; all of them without it. */
    private static List<JSONObject> changed(List<JSONObject> items, String since) {
        if (since == null || since.isEmpty()) return items;
        Instant from = Instant.parse(since);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : items) if (!Instant.parse(o.optString("updatedAt")).isBefore(from)) out.add(o);
        return out;
    }

    /** Puts one page of a section and its next offset; true while the section has more. */
    private static boolean page(JSONObject r, String name, String next, List<JSONObject> items, String offset, int limit)
            throws JSONException {
        int from = Math.min(Math.max(0, intOf(offset, 0)), items.size());
        int to = Math.min(items.size(), from + limit);
        r.put(name, new JSONArray(items.subList(from, to))).put(next, to);
        return to < items.size();
    }

    private JSONObject lookup(String code) throws Refusal, JSONException {
        JSONObject b = barcodes.get(code);
        if (b == null) throw new Refusal(404, "not_found", "ШК " + code + " не найден");
        JSONObject p = products.get(b.getString("productGuid"));
        return new JSONObject().put("guid", p.getString("guid")).put("code", p.getString("code"))
                .put("name", p.getString("name")).put("unit", p.getString("unit")).put("barcode", code);
    }

    private JSONObject addBarcode(String productGuid, String code) throws Refusal, JSONException {
        if (!products.containsKey(productGuid)) throw new Refusal(404, "not_found", "товар не найден");
        if (code.isEmpty()) throw new Refusal(400, "bad_request", "пустой ШК");
        JSONObject owner = barcodes.get(code);
        if (owner != null && !owner.getString("productGuid").equals(productGuid)) {
            throw new Refusal(409, "conflict", "ШК уже привязан к " + products.get(owner.getString("productGuid")).getString("name"));
        }
        bindBarcode(code, productGuid, Instant.now().toString());
        return new JSONObject().put("ok", true).put("barcode", code).put("productGuid", productGuid);
    }

    private JSONObject deleteBarcode(String productGuid, String code) throws Refusal, JSONException {
        JSONObject b = barcodes.get(code);
        if (b != null && !b.getString("productGuid").equals(productGuid)) {
            throw new Refusal(409, "conflict", "ШК привязан к другому товару");
        }
        barcodes.remove(code);
        return new JSONObject().put("ok", true).put("deleted", b != null);
    }

    private void bindBarcode(String code, String productGuid, String time) throws JSONException {
        barcodes.put(code, new JSONObject().put("code", code).put("productGuid", productGuid).put("updatedAt", time));
    }

    private double stockOf(String warehouse, String product) {
        JSONObject s = stock.get(warehouse + "|" + product);
        return s == null ? 0 : s.optDouble("quantity", 0);
    }

    private void move(String warehouse, String product, double delta, String time, JSONArray moves)
            throws JSONException {
        setStock(warehouse, product, stockOf(warehouse, product) + delta, time);
        moves.put(new JSONObject().put("warehouse", warehouse).put("product", product).put("delta", delta));
    }

    private void setStock(String warehouse, String product, double qty, String time) throws JSONException {
        stock.put(warehouse + "|" + product, new JSONObject().put("warehouseGuid", warehouse)
                .put("productGuid", product).put("quantity", qty).put("updatedAt", time));
    }

    // ── documents of the app ──

    private JSONObject document(String id) throws Refusal {
        JSONObject d = documents.get(id);
        if (d == null) throw new Refusal(404, "not_found", "документ " + id + " не найден");
        return d;
    }

    private JSONObject storeDocument(String id, JSONObject body) throws Refusal, JSONException {
        if (id.isEmpty()) throw new Refusal(400, "bad_request", "нет id документа");
        JSONObject d = new JSONObject(body.toString()).put("id", id).put("status", "new").put("onecNumber", "").put("error", "");
        JSONObject old = documents.get(id);
        if (old != null) d.put("onecNumber", old.optString("onecNumber"));
        documents.put(id, d);
        return d;
    }

    /** Checks a document and, when it can be posted, moves the stock and gives it a 1C number. */
    private JSONObject post(JSONObject d) throws JSONException {
        String problem = check(d);
        if (problem != null) {
            d.put("status", "error").put("error", problem);
        } else {
            String time = Instant.now().toString();
            // A document posted again first takes back the stock its earlier posting moved.
            JSONArray moves = previousMoves.getOrDefault(d.getString("id"), new JSONArray());
            for (JSONObject m : objects(moves)) {
                move(m.getString("warehouse"), m.getString("product"), -m.getDouble("delta"), time, new JSONArray());
            }
            moves = new JSONArray();
            String from = d.optString("warehouseFrom");
            String type = d.getString("type");
            for (JSONObject l : objects(d.getJSONArray("lines"))) {
                String p = l.getString("productGuid");
                double q = l.getDouble("quantity");
                if (type.equals("receipt") || type.equals("surplus")) move(from, p, q, time, moves);
                if (type.equals("writeoff") || type.equals("sale")) move(from, p, -q, time, moves);
                if (type.equals("inventory")) move(from, p, q - stockOf(from, p), time, moves);
                if (type.equals("transfer")) {
                    move(from, p, -q, time, moves);
                    move(d.getString("warehouseTo"), p, q, time, moves);
                }
            }
            previousMoves.put(d.getString("id"), moves);
            String number = d.optString("onecNumber");
            if (number.isEmpty()) number = String.format("WV-%06d", ++postedCount);
            d.put("status", "processed").put("onecNumber", number).put("error", "");
        }
        return new JSONObject().put("id", d.getString("id")).put("status", d.getString("status"))
                .put("onecNumber", d.getString("onecNumber")).put("error", d.getString("error"));
    }

    private String check(JSONObject d) throws JSONException {
        String type = d.optString("type");
        if (!List.of("receipt", "writeoff", "transfer", "inventory", "surplus", "customer_order", "sale").contains(type)) {
            return "неизвестный вид документа: " + type;
        }
        if (!warehouses.containsKey(d.optString("warehouseFrom"))) return "неизвестный склад: " + d.optString("warehouseFrom");
        if (type.equals("transfer") && (!warehouses.containsKey(d.optString("warehouseTo"))
                || d.optString("warehouseTo").equals(d.optString("warehouseFrom")))) {
            return "перемещение без склада-получателя";
        }
        String partner = d.optString("partnerGuid");
        if (!partner.isEmpty() && !partners.containsKey(partner)) return "неизвестный контрагент: " + partner;
        JSONArray lines = d.optJSONArray("lines");
        if (lines == null || lines.length() == 0) return "в документе нет строк";
        for (JSONObject l : objects(lines)) {
            if (!products.containsKey(l.optString("productGuid"))) return "неизвестный товар: " + l.optString("productGuid");
            if (!(l.optDouble("quantity", 0) > 0) && !type.equals("inventory")) return "количество должно быть больше 0";
        }
        return null;
    }

    private JSONObject listDocuments(Map<String, String> q) throws JSONException {
        JSONArray items = new JSONArray();
        List<JSONObject> all = new ArrayList<>(documents.values());
        int limit = intOf(q.get("limit"), 100);
        for (int i = all.size() - 1; i >= 0 && items.length() < limit; i--) {
            JSONObject d = all.get(i);
            items.put(new JSONObject().put("id", d.getString("id")).put("status", d.getString("status"))
                    .put("onecNumber", d.getString("onecNumber")).put("error", d.getString("error")));
        }
        return new JSONObject().put("items", items);
    }

    // ── 1C documents ──

    private JSONObject onecDocuments(Map<String, String> q) throws JSONException {
        List<JSONObject> exported = new ArrayList<>();
        for (JSONObject d : onecDocs.values()) if (d.getBoolean("exported")) exported.add(d);
        int offset = Math.min(Math.max(0, intOf(q.get("offset"), 0)), exported.size());
        int to = Math.min(exported.size(), offset + Math.max(1, intOf(q.get("limit"), 200)));
        JSONArray items = new JSONArray();
        for (JSONObject d : exported.subList(offset, to)) items.put(onecView(d, true));
        return new JSONObject().put("items", items).put("total", exported.size());
    }

    /** A 1C document as the app reads it, its sums taken from the lines. */
    private JSONObject onecView(JSONObject d, boolean withLines) throws JSONException {
        JSONArray lines = new JSONArray();
        double qty = 0, fact = 0, dev = 0;
        for (JSONObject l : objects(d.getJSONArray("lines"))) {
            JSONObject p = products.get(l.getString("productGuid"));
            double lq = l.getDouble("quantity"), lf = l.getDouble("fact");
            qty += lq;
            fact += lf;
            dev += lf - lq;
            lines.put(new JSONObject().put("productGuid", l.getString("productGuid"))
                    .put("productName", p == null ? l.optString("productName") : p.getString("name"))
                    .put("unit", p == null ? l.optString("unit") : p.getString("unit"))
                    .put("quantity", lq).put("fact", lf).put("deviation", lf - lq));
        }
        JSONObject w = warehouses.get(d.getString("warehouseGuid"));
        JSONObject o = new JSONObject().put("id", d.getString("id")).put("type", d.getString("type"))
                .put("number", d.getString("number")).put("date", d.getString("date"))
                .put("posted", d.getBoolean("posted")).put("warehouseGuid", d.getString("warehouseGuid"))
                .put("warehouse", w == null ? "" : w.getString("name"))
                .put("quantitySum", qty).put("factSum", fact).put("deviationSum", dev);
        return withLines ? o.put("lines", lines) : o;
    }

    private JSONObject fact(String ref, JSONObject body) throws Refusal, JSONException {
        JSONObject d = onecDocs.get(ref);
        if (d == null) throw new Refusal(404, "not_found", "документ 1С " + ref + " не найден");
        JSONArray lines = d.getJSONArray("lines");
        JSONArray sent = body.optJSONArray("lines");
        if (sent == null) throw new Refusal(400, "bad_request", "нет строк факта");
        for (JSONObject s : objects(sent)) {
            JSONObject line = null;
            for (JSONObject l : objects(lines)) if (l.getString("productGuid").equals(s.optString("productGuid"))) line = l;
            if (line == null) {
                line = new JSONObject().put("productGuid", s.optString("productGuid"))
                        .put("productName", s.optString("productName")).put("unit", s.optString("unit"))
                        .put("quantity", s.optDouble("quantity", 0));
                lines.put(line);
            }
            line.put("fact", s.optDouble("fact", 0));
        }
        return onecView(d, false);
    }

    private JSONObject docRequest(JSONObject body) throws Refusal, JSONException {
        JSONArray types = body.optJSONArray("docTypes");
        if (types == null || types.length() == 0) throw new Refusal(400, "bad_request", "не выбраны виды документов");
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < types.length(); i++) wanted.add(types.getString(i));
        String warehouse = body.optString("warehouse");
        String from = body.optString("dateFrom");
        String to = body.optString("dateTo");
        JSONObject r = new JSONObject().put("id", UUID.randomUUID().toString()).put("createdAt", Instant.now().toString())
                .put("warehouse", warehouse).put("docTypes", types).put("dateFrom", from).put("dateTo", to);
        if (!from.matches("\\d{4}-\\d{2}-\\d{2}") || !to.matches("\\d{4}-\\d{2}-\\d{2}")) {
            r.put("status", "error").put("error", "даты нужны в виде гггг-мм-дд");
        } else {
            JSONArray result = new JSONArray();
            for (JSONObject d : onecDocs.values()) {
                String day = d.getString("date").substring(0, 10);
                if (wanted.contains(d.getString("type")) && (warehouse.isEmpty() || warehouse.equals(d.getString("warehouseGuid")))
                        && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                    d.put("exported", true);
                    result.put(onecView(d, false));
                }
            }
            r.put("status", "done").put("result", result);
        }
        docRequests.add(0, r);
        return new JSONObject().put("id", r.getString("id")).put("status", r.getString("status"));
    }

    private JSONObject listDocRequests(Map<String, String> q) throws JSONException {
        int limit = intOf(q.get("limit"), 20);
        return new JSONObject().put("items", new JSONArray(docRequests.subList(0, Math.min(limit, docRequests.size()))));
    }

    // ── app update ──

    /** The APK of the seed's version, made as a zip archive. */
    private byte[] apk() throws JSONException {
        JSONObject app = seed.getJSONObject("app");
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The archive holds only a text META-INF/MANIFEST.MF naming the version, with no
            // AndroidManifest.xml, code or signature, so Android's package installer would refuse
            // it as an app; it is enough only for a download that checks bytes and content type.
            try (ZipOutputStream zip = new ZipOutputStream(buf)) {
                zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                zip.write(("Manifest-Version: 1.0\nVersion-Name: " + app.getString("versionName")
                        + "\nVersion-Code: " + app.getInt("versionCode") + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return buf.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── helpers ──

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int intOf(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static byte[] error(String error, String message) {
        try {
            return new JSONObject().put("error", error).put("message", message == null ? "" : message)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
