/*
 * Drives the catalogue screen under Robolectric against the synced sample data: text search, the
 * in-stock and group filters, sorting, opening a product card by barcode, choosing among several
 * hits, and binding a barcode to a picked product. The open helper logs in, syncs and waits for
 * the status line before returning the activity. Each list assertion therefore sees the data the
 * sync produced. Started cards are read back through next, and dialogs are answered through choose
 * and press.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class CatalogTest extends AppTestBase {

    /**
     * The wait on the status line keeps the list assertions from running before the screen has
     * shown the sync result.
     */
    private CatalogActivity open(Intent intent) throws Exception {
        loginAndSync();
        CatalogActivity a = start(CatalogActivity.class, intent);
        waitFor(() -> text(a, R.id.syncStatus).startsWith("В базе"));
        return a;
    }

    @Test
    public void withoutTokenItOpensLogin() {
        // No login step runs, so the screen starts with no session and must hand over to the login
        // screen instead of showing the catalogue.
        CatalogActivity a = start(CatalogActivity.class, null);
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void searchFiltersAndSortsTheList() throws Exception {
        CatalogActivity a = open(null);
        RecyclerView list = a.findViewById(R.id.list);
        EditText search = a.findViewById(R.id.search);
        // Worked counts on the sample data: all 8 products are listed. "KEF" narrows the list to
        // the kefir, and "00004" matches a product code. Turning on the in-stock box leaves 6
        // products.
        assertEquals(8, list.getAdapter().getItemCount());
        search.setText("KEF");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Кефир 1% 0,9 л", rowText(list, 0, R.id.name));
        search.setText("00004");
        assertEquals("Батон нарезной", rowText(list, 0, R.id.name));
        search.setText("");
        ((CheckBox) a.findViewById(R.id.chkStock)).setChecked(true);
        assertEquals(6, list.getAdapter().getItemCount());
        Spinner groups = a.findViewById(R.id.groupFilter);
        assertTrue(groups.getWidth() > 0);
        // The label counts 2 products in the group, yet with the in-stock box still on, the list
        // shows 1 after selecting it. The label count is therefore not narrowed by the stock
        // filter.
        assertEquals("Хлеб (2)", groups.getAdapter().getItem(3));
        groups.setSelection(3);
        // A Spinner delivers its selection to the listener through a posted callback, so the test
        // polls instead of asserting at once.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Батон нарезной", rowText(list, 0, R.id.name));
        groups.setSelection(0);
        ((Spinner) a.findViewById(R.id.sort)).setSelection(2);
        // Sort position 2 puts the water (98 in stock) first and the sour cream sixth. Position 1
        // then puts the sour cream first.
        waitFor(() -> list.getAdapter().getItemCount() == 6 && rowText(list, 0, R.id.name).startsWith("Вода"));
        assertEquals("98 шт", rowText(list, 0, R.id.stock));
        assertEquals("Сметана 20% 300 г", rowText(list, 5, R.id.name));
        ((Spinner) a.findViewById(R.id.sort)).setSelection(1);
        waitFor(() -> rowText(list, 0, R.id.name).startsWith("Сметана"));
    }

    @Test
    public void barcodeOpensItsProductByEnterScanAndKeypad() throws Exception {
        CatalogActivity a = open(null);
        // A full EAN typed into search and confirmed opens that product's card directly, without
        // showing a list.
        enter(a, R.id.search, "4601234000042");
        assertEquals("p-4", next(a).getStringExtra("guid"));
        // A hardware scanner's Enter: one key-down and one key-up open one card.
        EditText search = a.findViewById(R.id.search);
        search.setText("00005");
        search.requestFocus();
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("p-5", next(a).getStringExtra("guid"));
        // A second next returning nothing proves the key-up did not start a second card.
        assertNull(next(a));
        // Focus stays in the search field, so the next scanner burst lands there without a tap.
        assertTrue(search.isFocused());

        // In the default input mode the scan button goes to the camera, and scanned feeds its
        // result back to the screen.
        click(a, R.id.btnScan);
        scanned(a, "4601234000011");
        assertEquals("p-1", next(a).getStringExtra("guid"));

        // Setting the catalogue's own input mode to manual makes the same button open the
        // on-screen keypad instead of the camera.
        Prefs.setInputMode(ctx, "catalog", "manual");
        click(a, R.id.btnScan);
        keypad("2000000000015");
        assertEquals("p-8", next(a).getStringExtra("guid"));
    }

    @Test
    public void textWithSeveralHitsOffersAChoiceAndUnknownSaysNotFound() throws Exception {
        CatalogActivity a = open(null);
        // Text with no match shows a toast and starts nothing.
        enter(a, R.id.search, "zzz");
        assertEquals("Не найдено: zzz", toast());
        assertNull(next(a));
        enter(a, R.id.search, "0000");
        // "0000" matches several product codes, so a choice dialog appears, and item 1 is the
        // product p-6.
        choose(1);
        assertEquals("p-6", next(a).getStringExtra("guid"));
    }

    @Test
    public void bindingModeBindsTheCodeToThePickedProduct() throws Exception {
        // The bindBarcode extra puts the catalogue in binding mode, so a row click asks to bind
        // that code instead of opening the card.
        CatalogActivity a = open(new Intent().putExtra("bindBarcode", "4600000000555"));
        RecyclerView list = a.findViewById(R.id.list);
        row(list, 0).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast().startsWith("Штрихкод 4600000000555"));
        Store store = new Store(ctx);
        // Three checks follow: the local store resolves the code, the pending upload queue is
        // empty, and the server lookup returns the same product.
        assertEquals("p-4", store.productByBarcode("4600000000555").guid);
        assertTrue(store.pendingBarcodes().isEmpty());
        assertEquals("p-4", Api.lookup(ctx, "4600000000555").getString("guid"));
        // Binding mode ends: the next click opens the product.
        row(list, 0).performClick();
        assertEquals("p-4", next(a).getStringExtra("guid"));
    }
}
