/*
 * Tests of Sync.runSync and SyncWorker against the stub. They cover the first full pull into
 * Store, pushing the queued barcode additions and deletions, and posting drafts with their results
 * shown in a notification. They also cover an expired token and the background work registered in
 * WorkManager. runSync returns a summary string, and the tests check its wording. Most tests log
 * in and sync first, so the sync under test is the following one.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;

public class SyncTest extends AppTestBase {

    private List<Notification> notifications() {
        // The shadow NotificationManager keeps every notification that was posted, so the tests
        // can count them and read their text.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void syncFillsTheLocalCopyFromTheServer() throws Exception {
        login("ivanov", "1234");
        String msg = Sync.runSync(ctx);
        Store store = new Store(ctx);
        // The message reports the sizes of the local copy after the pull and how many items were
        // sent; nothing was queued, so that count is 0.
        assertEquals("В базе: товаров 8, остатков 9, документов 1С 4 (загружено сейчас: 9/9), отправлено: 0", msg);
        assertEquals(8, store.countBarcodes());
        assertEquals(2, store.warehouses().size());
        assertEquals(2, store.partners(null).size());
        assertEquals("1.9", Prefs.onecVersion(ctx));
        assertEquals(40, store.stockAt("wh-main", "p-1"), 0);
        // A 1C document is stored under an id that Store.onecDocId derives from its 1C ref.
        assertEquals(3, store.documentLines(Store.onecDocId("inv-101")).size());
        // A sync that posts no document raises no notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void queuedBarcodeChangesReachTheServerAndLeaveTheQueues() throws Exception {
        loginAndSync();
        Store store = new Store(ctx);
        store.addPendingBarcode("4600000000999", "p-3");
        store.removeBarcode("4601234000011", "p-1");
        String msg = Sync.runSync(ctx);
        assertTrue(msg, msg.endsWith("отправлено: 1"));
        assertTrue(store.pendingBarcodes().isEmpty());
        assertTrue(store.pendingBarcodeDeletions().isEmpty());
        // Api.lookup asks the stub directly, which proves that the new binding reached the server.
        assertEquals("p-3", Api.lookup(ctx, "4600000000999").getString("guid"));
        assertNotOnServer("4601234000011");
    }

    @Test
    public void barcodeDeletedOfflineStaysDeletedAfterTheSyncThatSendsIt() throws Exception {
        loginAndSync();
        Store store = new Store(ctx);
        // Bound on the server after the last pull, so the next pull brings it back first.
        Api.addBarcode(ctx, "p-2", "4670000000024", "scanner");
        store.removeBarcode("4670000000024", "p-2");
        Sync.runSync(ctx);
        assertNotOnServer("4670000000024");
        // The local copy drops the code too, so p-2 keeps only its other barcode.
        assertNull(store.productByBarcode("4670000000024"));
        assertEquals(List.of("4601234000028"), store.barcodes("p-2"));
    }

    @Test
    public void draftIsPostedAndALaterSyncBringsOnlyWhatChanged() throws Exception {
        loginAndSync();
        Store store = new Store(ctx);
        store.saveDocument("doc-1", "receipt", "wh-main", "", "приход", "draft", 0, List.of(line("p-1", 5)));
        String msg = Sync.runSync(ctx);
        assertTrue(msg, msg.endsWith("отправлено: 1"));
        Store.Doc d = store.documentById("doc-1");
        assertEquals("processed", d.status);
        // The stub numbers its first posting WV-000001 from its own counter.
        assertEquals("WV-000001", d.onec);
        assertEquals(1, d.synced);
        // One notification sums up the posting results of the sync.
        assertEquals(1, notifications().size());
        assertEquals("Проведено: 1, с ошибкой: 0",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The posted receipt moved the stub's stock; the next pull with `since` brings that row only.
        msg = Sync.runSync(ctx);
        assertTrue(msg, msg.contains("загружено сейчас: 0/1"));
        // 40 in the seed plus the receipt's 5 gives 45.
        assertEquals(45, store.stockAt("wh-main", "p-1"), 0);
    }

    @Test
    public void documentThatCannotBePostedComesBackAsError() throws Exception {
        loginAndSync();
        Store store = new Store(ctx);
        store.saveDocument("doc-2", "writeoff", "wh-none", "", "", "draft", 0, List.of(line("p-1", 1)));
        Sync.runSync(ctx);
        Store.Doc d = store.documentById("doc-2");
        assertEquals("error", d.status);
        // The stub refuses the unknown warehouse, and its reason is stored on the document.
        assertEquals("неизвестный склад: wh-none", d.error);
        assertEquals("Проведено: 0, с ошибкой: 1",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void expiredSessionClearsTheToken() {
        Prefs.setToken(ctx, "stale-token");
        // The stub answers an unknown token with 401, so runSync clears the token and returns the
        // session message.
        assertEquals("Сессия истекла, войдите заново", Sync.runSync(ctx));
        assertEquals("", Prefs.token(ctx));
    }

    @Test
    public void appRegistersTheBackgroundSyncAndTheWorkerSyncsOnlyWithAToken() throws Exception {
        WorkManager wm = WorkManager.getInstance(ctx);
        // The test enqueues nothing itself, yet the unique periodic work "welvivel-sync" is
        // already enqueued.
        List<WorkInfo> periodic = wm.getWorkInfosForUniqueWork("welvivel-sync").get();
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());

        Store store = new Store(ctx);
        OneTimeWorkRequest skipped = OneTimeWorkRequest.from(SyncWorker.class);
        wm.enqueue(skipped);
        waitFor(() -> state(wm, skipped) == WorkInfo.State.SUCCEEDED);
        // Without a token, the worker still succeeds but loads nothing.
        assertEquals(0, store.countProducts());

        login("ivanov", "1234");
        OneTimeWorkRequest run = OneTimeWorkRequest.from(SyncWorker.class);
        wm.enqueue(run);
        waitFor(() -> state(wm, run) == WorkInfo.State.SUCCEEDED);
        // Once logged in, the same worker fills the catalogue: 8 products.
        assertEquals(8, store.countProducts());
    }

    private static WorkInfo.State state(WorkManager wm, OneTimeWorkRequest r) {
        try {
            // get() blocks on the WorkInfo future; checked exceptions are rethrown as
            // AssertionError, so the helper can be called inside waitFor lambdas.
            return wm.getWorkInfoById(r.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
