/*
 * Wraps the server's JSON REST API: each public method builds a path, query string and optional
 * JSON body, then hands them to call, which adds the base URL and headers, runs the request on one
 * shared OkHttp client and returns the parsed reply or throws. The server address, token and base
 * code are read from Prefs on every call, so changes there apply to the next request without
 * rebuilding anything. Every method blocks the calling thread until the response arrives, and
 * Android rejects network I/O on the main thread.
 */
package ru.welvivel.app;

import android.content.Context;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** REST-клиент сервера /api/*. Все вызовы синхронные — дёргать из фонового потока/воркера. */
public class Api {

    /**
     * Content type of every non-GET body.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * A single client is shared by all calls so pooled connections are reused; a slow read or
     * write can wait up to two minutes before execute throws an IOException, which call passes on
     * unwrapped.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    /**
     * Only server replies become ApiException, with code holding the HTTP status; connection
     * failures and timeouts arrive as other exceptions.
     */
    public static class ApiException extends Exception {
        public final int code;
        public ApiException(int code, String msg) { super(msg); this.code = code; }
    }

    /**
     * Returns the reply as a JSONObject on a 2xx status, otherwise throws ApiException.
     */
    private static JSONObject call(Context ctx, String method, String path, JSONObject body) throws Exception {
        String base = Prefs.server(ctx).replaceAll("/+$", "");
        Request.Builder b = new Request.Builder().url(base + path);
        String token = Prefs.token(ctx);
        // Without a non-empty token the request goes out with no Authorization header.
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        // код активной базы
        String base1c = Prefs.baseCode(ctx);
        if (base1c != null && !base1c.isEmpty()) b.header("X-Base", base1c);

        // Other methods always carry a body, "{}" when none is given, so DELETE also sends an
        // empty object.
        if ("GET".equals(method)) {
            b.get();
        } else {
            String payload = body == null ? "{}" : body.toString();
            b.method(method, RequestBody.create(payload, JSON_TYPE));
        }

        // Try-with-resources closes the response after the body has been read in full as a string.
        try (Response resp = CLIENT.newCall(b.build()).execute()) {
            String text = resp.body() == null ? "" : resp.body().string();
            JSONObject json;
            try {
                // An empty body becomes an empty object, so a bodiless success returns {}.
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException je) {
                // Parsing comes before the status check, so an HTML 502 page surfaces as
                // "bad_json: " with its first 200 characters rather than as http_502.
                throw new ApiException(resp.code(), "bad_json: " + text.substring(0, Math.min(200, text.length())));
            }
            if (!resp.isSuccessful()) {
                // Example: a 401 with {"error":"unauthorized","message":"expired"} gives
                // "unauthorized: expired"; a JSON reply lacking both fields gives "http_401".
                String err = json.optString("error", "http_" + resp.code());
                String msg = json.optString("message", "");
                throw new ApiException(resp.code(), err + (msg.isEmpty() ? "" : ": " + msg));
            }
            return json;
        }
    }

    // ── Авторизация ──
    public static JSONObject login(Context ctx, String login, String password) throws Exception {
        JSONObject o = new JSONObject();
        o.put("login", login);
        o.put("password", password);
        return call(ctx, "POST", "/api/auth/login", o);
    }

    // ── Загрузка справочников/остатков пачками через /api/sync/pull ──
    public static JSONObject pull(Context ctx, String since,
            int productOffset, int barcodeOffset, int warehouseOffset, int partnerOffset,
            int stockOffset, int limit) throws Exception {
        // Each entity type has its own offset so paging can continue per table; since is left out
        // when null or empty and is the only URL-encoded parameter.
        return call(ctx, "GET", "/api/sync/pull?limit=" + limit
                + "&productOffset=" + productOffset
                + "&barcodeOffset=" + barcodeOffset
                + "&warehouseOffset=" + warehouseOffset
                + "&partnerOffset=" + partnerOffset
                + "&stockOffset=" + stockOffset
                + (since == null || since.isEmpty() ? "" : "&since=" + URLEncoder.encode(since, "UTF-8")),
                null);
    }

    // ── Мета синхронизации ──
    public static JSONObject syncMeta(Context ctx) throws Exception {
        return call(ctx, "GET", "/api/sync/meta", null);
    }

    // ── Поиск товара по ШК ──
    public static JSONObject lookup(Context ctx, String barcode) throws Exception {
        JSONObject o = new JSONObject();
        o.put("barcode", barcode);
        return call(ctx, "POST", "/api/products/lookup", o);
    }

    // ── ШК ──
    public static JSONObject addBarcode(Context ctx, String productId, String barcode, String source) throws Exception {
        JSONObject o = new JSONObject();
        o.put("barcode", barcode);
        o.put("source", source);
        return call(ctx, "POST", "/api/products/" + productId + "/barcodes", o);
    }

    public static JSONObject deleteBarcode(Context ctx, String productId, String barcode) throws Exception {
        // The barcode is URL-encoded so a slash or space in it stays within one path segment.
        return call(ctx, "DELETE", "/api/products/" + productId + "/barcodes/" + URLEncoder.encode(barcode, "UTF-8"), null);
    }

    // ── Документы ──
    public static JSONObject createDocument(Context ctx, JSONObject doc) throws Exception {
        return call(ctx, "POST", "/api/documents", doc);
    }

    public static JSONObject submitDocument(Context ctx, String id) throws Exception {
        return call(ctx, "POST", "/api/documents/" + id + "/submit", new JSONObject());
    }

    // Переотправка документа
    public static JSONObject resendDocument(Context ctx, String id, JSONObject body) throws Exception {
        return call(ctx, "POST", "/api/documents/" + id + "/resend", body);
    }

    public static JSONObject documents(Context ctx) throws Exception {
        return call(ctx, "GET", "/api/documents?limit=100", null);
    }

    // ── Документы 1С ──
    public static JSONObject onecDocuments(Context ctx, int limit, int offset) throws Exception {
        return call(ctx, "GET", "/api/onec-documents?limit=" + limit + "&offset=" + offset, null);
    }

    // Факт по документу 1С
    public static JSONObject sendOnecFact(Context ctx, String ref, JSONObject fact) throws Exception {
        return call(ctx, "POST", "/api/onec-documents/" + ref + "/fact", fact);
    }

    // ── Запросы документов ──
    public static JSONObject createDocRequest(Context ctx, String warehouse, String[] docTypes,
            String dateFrom, String dateTo) throws Exception {
        JSONObject o = new JSONObject();
        o.put("warehouse", warehouse);
        JSONArray arr = new JSONArray();
        // A null docTypes array throws NullPointerException here, before any request is made.
        for (String t : docTypes) arr.put(t);
        o.put("docTypes", arr);
        o.put("dateFrom", dateFrom);
        o.put("dateTo", dateTo);
        return call(ctx, "POST", "/api/doc-requests", o);
    }

    public static JSONObject listDocRequests(Context ctx) throws Exception {
        return call(ctx, "GET", "/api/doc-requests?limit=20", null);
    }

    // ── Заявка на изменение реквизитов ──
    public static JSONObject createChangeRequest(Context ctx, JSONObject changes) throws Exception {
        return call(ctx, "POST", "/api/change-requests", changes);
    }

    // ── Смена собственного пароля (требует знания текущего) ──
    public static JSONObject changePassword(Context ctx, String oldPassword, String newPassword) throws Exception {
        JSONObject o = new JSONObject();
        o.put("oldPassword", oldPassword);
        o.put("newPassword", newPassword);
        return call(ctx, "POST", "/api/auth/password", o);
    }

    // ── Версия приложения ──
    public static JSONObject appVersion(Context ctx) throws Exception {
        return call(ctx, "GET", "/api/app/version", null);
    }
}
