/*
 * Tests of the stock-check screen, the document-type menu and the document list. Most tests log in
 * and sync first, so the local Store holds the stub seed's catalogue, stock and 1C documents. The
 * stock test enters facts through the numeric keypad and creates an inventory. It then checks what
 * the stub posted and what the next pull brings back. The list test goes through each filter, the
 * date picker, pull-to-refresh and both create buttons.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class StockAndDocListTest extends AppTestBase {

    @Test
    public void stockCheckCountsFactsAndCreatesAnInventory() throws Exception {
        loginAndSync();
        StockActivity a = start(StockActivity.class, null);
        RecyclerView list = a.findViewById(R.id.list);
        // Four rows are expected from the synced seed data.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Вода питьевая 1,5 л", rowText(list, 0, R.id.name));
        assertEquals("-2", rowText(list, 0, R.id.stock));

        row(list, 0).findViewById(R.id.fact).performClick();
        // The keypad gets "1,,5"; the second comma is ignored, so the fact is 1,5.
        keypad("1,,5");
        assertEquals("1,5", rowText(list, 0, R.id.fact));
        // The deviation is the fact minus the stock: 1.5 − (−2) = 3.5.
        assertEquals("3,5", rowText(list, 0, R.id.deviation));
        row(list, 1).findViewById(R.id.fact).performClick();
        keypad("8");
        // A dash and a summary of one discrepancy show that the fact of 8 matched this row's
        // stock.
        assertEquals("—", rowText(list, 1, R.id.deviation));
        assertEquals("Введено: 2   расхождений: 1", text(a, R.id.summary));
        // Counts kept from an earlier search go into the document too.
        ((EditText) a.findViewById(R.id.search)).setText("Сметана");
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).findViewById(R.id.fact).performClick();
        keypad("5");

        // The created inventory carries all three facts: the two typed before the search and the
        // one typed under it.
        click(a, R.id.btnCreate);
        waitFor(a::isFinishing);
        List<Store.Doc> docs = new Store(ctx).documentsByType("inventory", 10);
        Store.Doc doc = docs.stream().filter(d -> "app".equals(d.source)).findFirst().get();
        assertEquals("processed", doc.status);
        assertEquals("wh-shop", doc.warehouseFrom);
        // The quantity sum is the three facts together: 1.5 + 8 + 5 = 14.5.
        assertEquals(14.5, doc.quantitySum, 1e-9);
        assertEquals(3, new Store(ctx).documentLines(doc.id).size());
        // The stub set the counted stock when it posted the inventory; the next pull brings it.
        Sync.runSync(ctx);
        // The stub's inventory posting moves stock by the fact minus the stock, which leaves
        // exactly the counted 1.5.
        assertEquals(1.5, new Store(ctx).stockAt("wh-shop", "p-6"), 0);
    }

    @Test
    public void documentTypesFollowRightsAndOpenTheirList() throws Exception {
        // The asserts below show that petrov's rights leave out sale and the KKM receipt but
        // include inventory.
        login("petrov", "5678");
        DocTypesActivity a = start(DocTypesActivity.class, null);
        assertFalse(shown(a, R.id.btnSale));
        assertFalse(shown(a, R.id.btnKkmReceipt));
        assertTrue(shown(a, R.id.btnInventory));
        click(a, R.id.btnInventory);
        Intent list = next(a);
        assertEquals(DocListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("inventory", list.getStringExtra("type"));
        click(a, R.id.btnDocList);
        assertEquals(DocumentsActivity.class.getName(), next(a).getComponent().getClassName());
        // Opening the list for a type the user may not use finishes the activity at once.
        assertTrue(start(DocListActivity.class, new Intent().putExtra("type", "sale")).isFinishing());
    }

    @Test
    public void documentListFiltersResetsRefreshesAndCreates() throws Exception {
        loginAndSync();
        Store store = new Store(ctx);
        // A local draft with no number, in wh-main; with the synced 1C inventory it makes two
        // rows.
        store.saveDocument("local-1", "inventory", "wh-main", "", "", "draft", 0, List.of(line("p-1", 3)));
        DocListActivity a = start(DocListActivity.class, new Intent().putExtra("type", "inventory"));
        RecyclerView list = a.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) a.findViewById(R.id.search)).setText("ИН-101");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1С · ИН-101", rowText(list, 0, R.id.title));
        click(a, R.id.resetFilters);
        ((Spinner) a.findViewById(R.id.statusFilter)).setSelection(1);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("(без номера)", rowText(list, 0, R.id.title));
        click(a, R.id.resetFilters);
        ((Spinner) a.findViewById(R.id.warehouseFilter)).setSelection(1);
        // Warehouse position 1 leaves only the 1C document.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && rowText(list, 0, R.id.title).startsWith("1С"));
        click(a, R.id.resetFilters);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        click(a, R.id.dateTo);
        DatePickerDialog to = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December, shown as 02.12.26.
        to.updateDate(2026, 11, 2);
        to.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("02.12.26", ((TextView) a.findViewById(R.id.dateTo)).getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1С · ИН-101", rowText(list, 0, R.id.title));

        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
        // Pull-to-refresh is started by calling the listener held in SwipeRefreshLayout's private
        // mListener field, without any swipe gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        // The refresh runs a sync, whose message starts with "В базе"; that sync also posts the
        // local draft, so it becomes processed.
        waitFor(() -> toast() != null && toast().startsWith("В базе"));
        assertEquals("processed", store.documentById("local-1").status);

        click(a, R.id.btnCreate);
        // The create button opens an empty document of the list's own type.
        Intent create = next(a);
        assertEquals(DocumentActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("inventory", create.getStringExtra("type"));
        click(a, R.id.btnFrom1c);
        assertEquals(DocRequestActivity.class.getName(), next(a).getComponent().getClassName());
        // A null warehouse name does not let in documents with no warehouse.
        store.saveDocument("local-2", "inventory", "", "", "", "draft", 0, List.of(line("p-1", 1)));
        assertEquals(1, store.documentsByTypeFiltered("inventory", "", "", "wh-main", null, 0, 0, 300).size());
    }
}
