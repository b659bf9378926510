/*
 * Runs one full exchange with the server and writes the outcome into the local Store and Prefs.
 * runSync follows a fixed order: optional metadata, a paged pull of catalog and stock from the
 * saved cursor, a paged import of 1C documents, queued barcode removals and additions, upload of
 * unsent local documents, then a status refresh and a notification about status changes. A failure
 * in the pull or in the final status fetch ends the run with an error message. Metadata, 1C
 * documents, barcodes and individual documents can fail without stopping it. syncAll wraps runSync
 * on a new thread and reports its message through Callback.
 */
package ru.welvivel.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Синхронизация с 1С.
 */
public class Sync {

    // Ожидаемая версия конфигурации 1С.
    public static final String EXPECTED_ONEC_VERSION = "1.9";

    /** Колбэк с результатом синхронизации. */
    public interface Callback {
        void done(String message, boolean ok);
    }

    /** Запускает синхронизацию в фоновом потоке. */
    public static void syncAll(final Context ctx, final Callback cb) {
        new Thread(() -> {
            final String msg = runSync(ctx);
            // ok is false only for the two messages produced by runSync's outer catch. The
            // callback is invoked on this background thread, not on the caller's thread.
            cb.done(msg, !msg.startsWith("Ошибка") && !msg.startsWith("Сессия"));
        }).start();
    }

    /** Полный цикл синхронизации. Вызывать из фонового потока. */
    public static String runSync(Context ctx) {
        try {
            Store store = new Store(ctx);

            // 1) Сверка версии и разрешений с сервером.
            try {
                final JSONObject meta = Api.syncMeta(ctx);
                Prefs.setOnecVersion(ctx, meta.optString("onecVersion", ""));
                Permissions.save(ctx, meta.optJSONObject("permissions"));
            } catch (Exception ignored) {
                // метаданные необязательны — продолжаем без них
            }

            // 2) При смене формата или логики загрузки сбрасываем курсор и тянем заново.
            final int SYNC_VERSION = 38;
            // Any mismatch with the stored value clears the cursor, so the next pull starts from
            // the beginning instead of continuing incrementally.
            if (Prefs.syncVersion(ctx) != SYNC_VERSION) {
                Prefs.setLastSync(ctx, "");
                Prefs.setSyncVersion(ctx, SYNC_VERSION);
            }

            // 3) Pull каталога и остатков. Частичную выдачу добираем постранично
            // в рамках одного запуска.
            String lastSync = Prefs.lastSync(ctx);
            String serverTime = null;

            int productOffset = 0;
            int barcodeOffset = 0;
            int warehouseOffset = 0;
            int partnerOffset = 0;
            int stockOffset = 0;
            int syncedProducts = 0;
            int syncedStock = 0;

            // Each pass requests 1000 items per section at the current offsets. Up to 300 passes
            // are made while the server marks the response as partial.
            for (int pass = 0; pass < 300; pass++) {
                JSONObject resp = Api.pull(ctx, lastSync,
                        productOffset, barcodeOffset, warehouseOffset, partnerOffset, stockOffset, 1000);
                // Only the first page's server time is kept, so the cursor saved afterwards marks
                // the start of this pull. When the field is missing, the old cursor is kept.
                if (serverTime == null) serverTime = resp.optString("serverTime", lastSync);
                store.applyPull(resp);

                JSONArray products = resp.optJSONArray("products");
                JSONArray stock = resp.optJSONArray("stock");
                if (products != null) syncedProducts += products.length();
                if (stock != null) syncedStock += stock.length();

                // A missing next-offset field leaves that offset unchanged for the following
                // request.
                productOffset = resp.optInt("nextProductOffset", productOffset);
                barcodeOffset = resp.optInt("nextBarcodeOffset", barcodeOffset);
                warehouseOffset = resp.optInt("nextWarehouseOffset", warehouseOffset);
                partnerOffset = resp.optInt("nextPartnerOffset", partnerOffset);
                stockOffset = resp.optInt("nextStockOffset", stockOffset);

                if (!resp.optBoolean("partial", false)) break;
            }
            // The cursor is saved only after the loop, so a pull that throws leaves it unchanged
            // and the next run repeats from the old point.
            if (serverTime != null && !serverTime.isEmpty()) Prefs.setLastSync(ctx, serverTime);

            // 3a) Загрузка документов 1С постранично. Ошибка этого этапа
            // не прерывает синхронизацию.
            try {
                // Pages of 200 are requested at offsets 0, 200, 400 and so on, at most 50 pages.
                // With 450 items the pages hold 200, 200 and 50, and the short last page ends the
                // loop.
                for (int pass = 0; pass < 50; pass++) {
                    final int offset = pass * 200;
                    JSONObject onecResp = Api.onecDocuments(ctx, 200, offset);
                    JSONArray onecItems = onecResp.optJSONArray("items");
                    if (onecItems == null || onecItems.length() == 0) break;
                    store.importOnecDocuments(onecItems);
                    if (onecItems.length() < 200) break;
                }
            } catch (Exception ignored) {
                // синхронизацию не роняем
            }

            // 3b) Снятие ШК: при ошибке ШК останется в очереди.
            for (String[] d : store.pendingBarcodeDeletions()) {
                try {
                    Api.deleteBarcode(ctx, d[1], d[0]);
                    // The queue entry is removed only after the server call succeeds, keyed by
                    // element 0, and the local link that the pull above brought back goes too.
                    store.removePendingBarcodeDeletion(d[0]);
                    store.removeBarcodeLink(d[0], d[1]);
                } catch (Exception ignored) {
                    // ШК останется в очереди и уедет при следующей синхронизации
                }
            }

            // 3c) Отправка отложенных ШК.
            int sent = 0;
            for (String[] b : store.pendingBarcodes()) {
                try {
                    Api.addBarcode(ctx, b[1], b[0], "scanner");
                    store.removePendingBarcode(b[0]);
                    // sent counts both the barcodes delivered here and the documents uploaded
                    // below.
                    store.upsertBarcode(b[0], b[1]);
                    sent++;
                } catch (Exception ignored) {
                    // ШК останется в очереди до следующей синхронизации
                }
            }

            // Снимок статусов до отправки: по нему считаются смены статусов.
            Map<String, String> statusBefore = statuses(store);

            // 4) Синхронизация документов: сначала отправить новые локальные,
            // затем получить актуальные статусы и номера 1С с сервера.
            for (Store.Doc d : store.documents(100)) {
                // Only the 100 documents returned by Store.documents are considered. Documents
                // already synced, processed or in error are skipped, so a document that failed
                // here is not resent by later runs while its status stays error.
                if (d.synced != 0) continue;
                if ("processed".equals(d.status) || "error".equals(d.status)) continue;
                try {
                    // The document is created and then submitted, and it is marked synced only
                    // after both calls succeed.
                    Api.createDocument(ctx, buildDoc(store, d));
                    Api.submitDocument(ctx, d.id);
                    store.markDocumentSynced(d.id);
                    store.updateDocStatus(d.id, "queued", "", "");
                    sent++;
                } catch (Exception e) {
                    // ошибку отдельного документа не роняем всю синхронизацию
                    store.updateDocStatus(d.id, "error", "", e.getMessage());
                }
            }

            // An exception here is not caught locally and ends the run through the outer catch.
            JSONArray docs = Api.documents(ctx).optJSONArray("items");
            if (docs != null) {
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject o = docs.optJSONObject(i);
                    if (o == null) continue;
                    // Fields missing from the server item are passed as empty strings, because
                    // optString returns an empty string for an absent key.
                    store.updateDocStatus(o.optString("id"), o.optString("status"),
                            o.optString("onecNumber"), o.optString("error"));
                }
            }

            // Уведомления по переходам статусов: проведённые и ошибки.
            int nowProcessed = 0, nowError = 0;
            for (Map.Entry<String, String> e : statuses(store).entrySet()) {
                String was = statusBefore.get(e.getKey());
                // A document counts when its status differs from the snapshot, including one that
                // was absent from the snapshot. For example, a draft that failed to upload above
                // moves to error and adds one to nowError.
                if (e.getValue() == null || e.getValue().equals(was)) continue;
                if ("processed".equals(e.getValue())) nowProcessed++;
                if ("error".equals(e.getValue())) nowError++;
            }
            Notifications.notifyDocs(ctx, nowProcessed, nowError);

            return "В базе: товаров " + store.countProducts()
                    + ", остатков " + store.countStock()
                    + ", документов 1С " + store.countOnecDocuments()
                    + " (загружено сейчас: " + syncedProducts + "/" + syncedStock
                    + "), отправлено: " + sent;
        } catch (Exception e) {
            // сессия протухла — вернуть на экран входа
            if (e instanceof Api.ApiException && ((Api.ApiException) e).code == 401) {
                // Clearing the token makes SyncWorker skip later scheduled runs until the user
                // logs in again.
                Prefs.setToken(ctx, "");
                return "Сессия истекла, войдите заново";
            }
            return "Ошибка синхронизации: " + e.getMessage();
        }
    }

    private static Map<String, String> statuses(Store store) {
        Map<String, String> m = new HashMap<>();
        // The snapshot covers up to 200 documents, so status changes of older documents are not
        // counted.
        for (Store.Doc d : store.documents(200)) m.put(d.id, d.status);
        return m;
    }

    /** Шапка документа + строки из локальной БД. */
    private static JSONObject buildDoc(Store store, Store.Doc d) throws Exception {
        JSONObject doc = new JSONObject();
        doc.put("id", d.id);
        doc.put("type", d.type);
        // Null header fields are sent as empty strings rather than being omitted.
        doc.put("warehouseFrom", d.warehouseFrom == null ? "" : d.warehouseFrom);
        doc.put("warehouseTo", d.warehouseTo == null ? "" : d.warehouseTo);
        doc.put("partnerGuid", d.partnerGuid == null ? "" : d.partnerGuid);
        doc.put("comment", d.comment == null ? "" : d.comment);
        JSONArray lines = new JSONArray();
        for (Store.Line l : store.documentLines(d.id)) {
            JSONObject line = new JSONObject();
            line.put("productGuid", l.productGuid);
            line.put("quantity", l.qty);
            line.put("price", l.price);
            lines.put(line);
        }
        doc.put("lines", lines);
        return doc;
    }
}
