/*
 * Covers the list of all documents and the screens behind it, 1C inventory counting, read-only 1C
 * documents, and requests for documents from 1C by date range. The list opens a local document in
 * the editor or a 1C one in its own screen. It can resend a failed document or start change mode
 * for a posted one. rowWith finds rows by text, so the tests do not depend on list order.
 * Inventory tests trace fact, deviation and summary numbers, as well as what sync does to facts
 * not yet sent.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class OnecAndRequestsTest extends AppTestBase {

    /**
     * Returns the first row whose given view contains the text, and fails the test if none does.
     */
    private static int rowWith(RecyclerView list, int id, String part) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (rowText(list, i, id).contains(part)) return i;
        throw new AssertionError("no row with " + part);
    }

    @Test
    public void allDocumentsOpenBySourceAndStatusAndResendAnError() throws Exception {
        loginAndSync();
        Store store = new Store(ctx);
        store.saveDocument("d-draft", "receipt", "wh-main", "", "", "draft", 0, List.of(line("p-1", 1)));
        store.saveDocument("d-error", "surplus", "wh-main", "", "", "draft", 0, List.of(line("p-1", 1)));
        // The error text "timeout" becomes part of the row's status, shown as "Ошибка: timeout".
        store.updateDocStatus("d-error", "error", "", "timeout");
        DocumentsActivity a = start(DocumentsActivity.class, null);
        RecyclerView list = a.findViewById(R.id.list);
        // Six rows: the two documents saved here plus four already present after the sync.
        assertEquals(6, list.getAdapter().getItemCount());

        row(list, rowWith(list, R.id.status, "черновик")).performClick();
        assertEquals("d-draft", next(a).getStringExtra("docId"));
        row(list, rowWith(list, R.id.title, "ИН-101")).performClick();
        Intent onec = next(a);
        assertEquals(OnecDocumentActivity.class.getName(), onec.getComponent().getClassName());
        // 1C documents open in their own screen under an id prefixed with "1c:".
        assertEquals("1c:inv-101", onec.getStringExtra("docId"));

        // Tapping an errored document offers a resend. The sync's "В базе" toast marks the end,
        // after which the document reads "processed".
        row(list, rowWith(list, R.id.status, "Ошибка: timeout")).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast() != null && toast().startsWith("В базе"));
        assertEquals("processed", store.documentById("d-error").status);

        // The same document, now posted, offers change mode instead, and accepting opens the
        // editor with changeMode set.
        row(list, rowWith(list, R.id.title, "Оприходование")).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent change = next(a);
        assertEquals("d-error", change.getStringExtra("docId"));
        assertTrue(change.getBooleanExtra("changeMode", false));
    }

    @Test
    public void onecInventoryTakesFactsByScanAndKeypadAndSendsThem() throws Exception {
        loginAndSync();
        OnecDocumentActivity a = start(OnecDocumentActivity.class, new Intent().putExtra("docId", "1c:inv-101"));
        RecyclerView list = a.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        int milk = rowWith(list, R.id.name, "Молоко");
        // Before counting, milk shows stock 8 and fact 0, so the deviation is 0 − 8 = −8.
        assertEquals("8", rowText(list, milk, R.id.stock));
        assertEquals("-8", rowText(list, milk, R.id.deviation));

        // The first scan of a product counts 1 at once. A repeat scan asks for confirmation,
        // giving fact 2 and deviation 2 − 8 = −6.
        enter(a, R.id.scan, "4601234000011");
        assertEquals("1", rowText(list, milk, R.id.fact));
        enter(a, R.id.scan, "4601234000011");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", rowText(list, milk, R.id.fact));
        assertEquals("-6", rowText(list, milk, R.id.deviation));

        // Kefir is not in the inventory, so confirming adds it as a fourth line with fact 1.
        enter(a, R.id.scan, "4601234000028");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("1", rowText(list, 3, R.id.fact));

        int cream = rowWith(list, R.id.name, "Сметана");
        // Tapping a fact cell opens the keypad for a typed amount.
        row(list, cream).findViewById(R.id.fact).performClick();
        keypad("5");
        assertEquals("—", rowText(list, cream, R.id.deviation));
        // Fact 8 is 2 milk + 1 kefir + 5 sour cream. The deviation −3 is 8 − 11, and facts were
        // entered on 3 of the 4 lines.
        assertEquals("Учёт: 11   Факт: 8   Отклонение: -3\nВведено: 3 из 4   расхождений: 3", text(a, R.id.summary));

        click(a, R.id.btnSend);
        waitFor(() -> toast().startsWith("Факт отправлен"));
        // The first server item is the inventory just sent. Its fact sum matches the 8 above, and
        // it carries all 4 lines, including the added kefir.
        JSONArray items = Api.onecDocuments(ctx, 200, 0).getJSONArray("items");
        JSONObject inv = items.getJSONObject(0);
        assertEquals("inv-101", inv.getString("id"));
        assertEquals(8, inv.getDouble("factSum"), 0);
        assertEquals(4, inv.getJSONArray("lines").length());

        // Menu item 1, once confirmed, clears every fact both on screen and in the stored
        // document.
        a.onOptionsItemSelected(new RoboMenuItem(1));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", rowText(list, milk, R.id.fact));
        assertEquals(0, new Store(ctx).documentById("1c:inv-101").factSum, 0);
    }

    @Test
    public void continuousScanReopensTheCameraAfterACountedFactOnly() throws Exception {
        loginAndSync();
        OnecDocumentActivity a = start(OnecDocumentActivity.class, new Intent().putExtra("docId", "1c:inv-101"));
        click(a, R.id.btnScan);
        scanned(a, "4601234000011");
        // Counted, so the camera opened again; the next scan of it asks "+1?" with no camera over it.
        scanned(a, "4601234000011");
        // The confirmation dialog is showing and no camera activity was started over it.
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void factsEnteredLocallySurviveASyncUntilSent() throws Exception {
        loginAndSync();
        OnecDocumentActivity a = start(OnecDocumentActivity.class, new Intent().putExtra("docId", "1c:inv-101"));
        enter(a, R.id.scan, "4601234000011");
        // A fact entered here but not yet sent keeps its value of 1 through a sync.
        Sync.runSync(ctx);
        Store store = new Store(ctx);
        assertEquals(1, store.documentById("1c:inv-101").factSum, 0);
        // Once marked clean, the next sync replaces the local fact with the server's value of 0.
        store.markFactClean("1c:inv-101");
        Sync.runSync(ctx);
        assertEquals(0, store.documentById("1c:inv-101").factSum, 0);
    }

    @Test
    public void onecOrdersAndReceiptsAreReadOnly() throws Exception {
        loginAndSync();
        OnecDocumentActivity a = start(OnecDocumentActivity.class, new Intent().putExtra("docId", "1c:ord-301"));
        // An order is view-only: scan, keypad and send are hidden and fact cells are disabled.
        assertFalse(shown(a, R.id.scan));
        assertFalse(shown(a, R.id.btnKeypad));
        assertFalse(shown(a, R.id.btnSend));
        RecyclerView list = a.findViewById(R.id.list);
        assertFalse(row(list, 0).findViewById(R.id.fact).isEnabled());
        // The header joins the document kind and its 1C number.
        assertEquals("Заказ клиента  ЗК-301", text(a, R.id.header));
    }

    @Test
    public void requestToOnecIsSentListedAndBringsItsDocuments() throws Exception {
        loginAndSync();
        DocRequestActivity a = start(DocRequestActivity.class, null);
        // The request list is loaded after start, so the test waits for the empty-list text.
        waitFor(() -> text(a, R.id.result).equals("Запросов пока нет."));
        ((EditText) a.findViewById(R.id.dateFrom)).setText("2026-11-01");
        ((EditText) a.findViewById(R.id.dateTo)).setText("2026-11-30");
        click(a, R.id.btnRequest);
        waitFor(() -> text(a, R.id.result).startsWith("Запрос "));
        String result = text(a, R.id.result);
        // The finished request lists its single write-off. The next sync stores that document
        // locally under its "1c:"-prefixed id.
        assertTrue(result, result.contains("готово\nДокументов: 1\n• СП-501  2026-11-20  Списание  Основной склад  (проведён)"));
        Sync.runSync(ctx);
        assertTrue(new Store(ctx).documentExists("1c:wo-501"));

        ((CheckBox) a.findViewById(R.id.chkReceipt)).setChecked(false);
        ((CheckBox) a.findViewById(R.id.chkWriteoff)).setChecked(false);
        click(a, R.id.btnRequest);
        assertEquals("Выберите хотя бы один вид документа", toast());
    }
}
