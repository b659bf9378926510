/*
 * Exercises the document editor end to end. It checks what lands in the local Store and, through
 * Api, what the server holds. The tests cover continuous camera scanning, building a receipt line
 * by line with autosave, save and send, the fields shown per document type, and resending an
 * already posted document in change mode. onlyLocalDoc and serverDoc pick one document out of the
 * local and server lists, so the assertions can ignore the documents the sync brought in.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DocumentTest extends AppTestBase {

    /**
     * Documents from other sources come in with the sync, so only source "app" is kept. The size
     * check also fails if autosave created a second draft instead of updating the first.
     */
    private Store.Doc onlyLocalDoc() {
        List<Store.Doc> docs = new Store(ctx).documents(50);
        docs.removeIf(d -> !"app".equals(d.source));
        assertEquals(1, docs.size());
        return docs.get(0);
    }

    /**
     * A missing id fails the test with an AssertionError naming that id, rather than a null
     * dereference later.
     */
    private static JSONObject serverDoc(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        throw new AssertionError("no document " + id + " on the server");
    }

    @Test
    public void continuousScanReopensTheCameraAfterAnAddedCode() throws Exception {
        loginAndSync();
        DocumentActivity a = start(DocumentActivity.class, new Intent().putExtra("type", "receipt"));
        click(a, R.id.btnScan);
        // The first known code is added to the document. Continuous scanning then relaunches the
        // camera, so the next scanned result is taken without another button click.
        scanned(a, "4601234000011");
        // The camera opened again by itself; an unknown code opens the search with no camera over it.
        scanned(a, "4600000000999");
        assertTrue(dialog().isShowing());
        // No activity-for-result was started, meaning the camera was not relaunched over the
        // search dialog.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Prefs.setContinuousScan(ctx, false);
        click(a, R.id.btnScan);
        scanned(a, "4601234000011");
        // With continuous scanning off, a scan adds the line but does not reopen the camera. The
        // line now holds 2, from the two scans of the same code.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("2", rowText(a.findViewById(R.id.lines), 0, R.id.qty));
    }

    @Test
    public void documentIsBuiltLineByLineSavedAndSent() throws Exception {
        loginAndSync();
        DocumentActivity a = start(DocumentActivity.class, new Intent().putExtra("type", "receipt"));
        // The type spinner index 1 is the receipt type passed in the intent.
        assertEquals(1, ((Spinner) a.findViewById(R.id.type)).getSelectedItemPosition());
        RecyclerView lines = a.findViewById(R.id.lines);
        enter(a, R.id.scan, "4601234000011");
        enter(a, R.id.scan, "4601234000011");
        // Scanning the same code twice raises the quantity of the existing line rather than adding
        // a second line.
        assertEquals(1, lines.getAdapter().getItemCount());
        assertEquals("2", rowText(lines, 0, R.id.qty));
        click(a, R.id.btnKeypad);
        keypad("4601234000028");
        assertEquals("Кефир 1% 0,9 л", rowText(lines, 1, R.id.name));
        // Autosave keeps a draft as soon as the document has a line.
        assertEquals("draft", onlyLocalDoc().status);
        assertEquals(2, onlyLocalDoc().lines);

        // An unknown barcode opens the product search; the pick is offered for binding.
        enter(a, R.id.scan, "4600000000999");
        ((EditText) shadowOf(dialog()).getView().findViewById(R.id.search)).setText("Сахар");
        // The first positive button takes the product found by the search. The second accepts the
        // offer to bind the unknown code to it.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Сахар весовой", rowText(lines, 2, R.id.name));
        waitFor(() -> "ШК 4600000000999 привязан".equals(toast()));
        assertEquals("p-8", Api.lookup(ctx, "4600000000999").getString("guid"));

        row(lines, 1).performClick();
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("3");
        ((EditText) form.getChildAt(1)).setText("70,5");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", rowText(lines, 1, R.id.qty));
        // Removing row 0 deletes the milk line. The kefir line, edited to 3 at 70.5, becomes the
        // first saved line checked below.
        row(lines, 0).findViewById(R.id.btnRemove).performClick();
        assertEquals(2, lines.getAdapter().getItemCount());

        click(a, R.id.btnSave);
        assertEquals("Документ сохранён", toast());
        List<Store.Line> saved = new Store(ctx).documentLines(onlyLocalDoc().id);
        assertEquals(70.5, saved.get(0).price, 0);
        assertEquals(3, saved.get(0).qty, 0);

        // Sending finishes the screen. The local copy then reads "processed" and carries a
        // non-empty 1C number.
        click(a, R.id.btnSend);
        waitFor(a::isFinishing);
        Store.Doc d = onlyLocalDoc();
        assertEquals("processed", d.status);
        assertFalse(d.onec.isEmpty());
    }

    @Test
    public void typeDecidesTheWarehouseAndPartnerFields() throws Exception {
        loginAndSync();
        DocumentActivity a = start(DocumentActivity.class, new Intent().putExtra("type", "transfer"));
        // A transfer needs a destination warehouse and no partner, while a sale is the opposite.
        assertTrue(shown(a, R.id.warehouseTo));
        assertFalse(shown(a, R.id.partner));
        DocumentActivity b = start(DocumentActivity.class, new Intent().putExtra("type", "sale"));
        assertFalse(shown(b, R.id.warehouseTo));
        assertTrue(shown(b, R.id.partner));
        // The partner spinner offers 3 entries for a sale.
        assertEquals(3, ((Spinner) b.findViewById(R.id.partner)).getAdapter().getCount());
    }

    @Test
    public void changeModeResendsTheEditedDocument() throws Exception {
        loginAndSync();
        Store store = new Store(ctx);
        // The document is stored as a local draft, and the sync posts it and records the returned
        // 1C number.
        store.saveDocument("doc-c", "writeoff", "wh-main", "", "", "draft", 0, List.of(line("p-4", 2)));
        Sync.runSync(ctx);
        String number = store.documentById("doc-c").onec;

        DocumentActivity a = start(DocumentActivity.class,
                new Intent().putExtra("docId", "doc-c").putExtra("changeMode", true));
        RecyclerView lines = a.findViewById(R.id.lines);
        row(lines, 0).performClick();
        ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0)).setText("5");
        press(AlertDialog.BUTTON_POSITIVE);
        // Editing a line in change mode does not touch the stored status; only sending does.
        assertEquals("processed", store.documentById("doc-c").status);
        click(a, R.id.btnSend);
        waitFor(a::isFinishing);
        // After the resend the local copy waits as "queued". The server still shows the earlier
        // posting with the same number until the next sync.
        assertEquals("queued", store.documentById("doc-c").status);

        JSONObject onServer = serverDoc(Api.documents(ctx).getJSONArray("items"), "doc-c");
        assertEquals("processed", onServer.getString("status"));
        assertEquals(number, onServer.getString("onecNumber"));
        // Posted again with 5 instead of 2: the stock of 12 ends at 7, not 5.
        Sync.runSync(ctx);
        assertEquals(7, store.stockAt("wh-main", "p-4"), 0);
    }
}
