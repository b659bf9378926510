/*
 * Tests the product card, quick input and price check screens on synced data. The product card
 * shows details, barcodes and per-warehouse stock. It adds barcodes by text field, keypad or
 * camera, refuses codes owned by another product, and deletes codes with the deletion reaching the
 * server. Quick input opens a card for a known code, or sends an unknown barcode to the catalogue
 * for binding. Price check fills in price and stock and clears them for an unknown query. It also
 * closes for a user without the right.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

public class ProductInputPriceTest extends AppTestBase {

    /**
     * Each card test starts from a logged-in, synced state and opens the card for the given guid.
     */
    private ProductActivity product(String guid) throws Exception {
        loginAndSync();
        return start(ProductActivity.class, new Intent().putExtra("guid", guid));
    }

    /**
     * Each barcode row holds the code text first and a delete control second. This joins the codes
     * in on-screen order with single spaces.
     */
    private static String codes(ProductActivity a) {
        ViewGroup list = a.findViewById(R.id.barcodeList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            sb.append(((TextView) row.getChildAt(0)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void productCardShowsDetailsBarcodesAndStock() throws Exception {
        ProductActivity a = product("p-1");
        assertEquals("Молоко 3,2% 1 л", text(a, R.id.name));
        // The details block joins code, article, unit, price with its price type, and a marking
        // flag on separate lines.
        assertEquals("Код: 00001\nАртикул: MLK-32\nЕд. изм.: шт\nЦена: 89,9 (Розничная)\nМаркируемый товар",
                text(a, R.id.details));
        assertEquals("4601234000011", codes(a));
        assertEquals("Остаток всего: 48 шт", text(a, R.id.stock));
        TableLayout table = a.findViewById(R.id.stockTable);
        assertEquals(3, table.getChildCount());
    }

    @Test
    public void barcodeIsAddedByFieldKeypadAndScanAndDeleted() throws Exception {
        ProductActivity a = product("p-3");
        ((EditText) a.findViewById(R.id.barcodeInput)).setText(" 4600000000100 ");
        click(a, R.id.btnAddBarcode);
        press(AlertDialog.BUTTON_POSITIVE);
        // The toast confirms that the code was both bound locally and sent to the server.
        waitFor(() -> "Штрихкод привязан и отправлен".equals(toast()));
        assertEquals("p-3", Api.lookup(ctx, "4600000000100").getString("guid"));

        click(a, R.id.btnBind);
        keypad("4600000000200");
        press(AlertDialog.BUTTON_POSITIVE);
        // Switching the card's input mode to camera makes the scan-bind button take a scanned
        // result instead of the keypad.
        Prefs.setInputMode(ctx, "product", "camera");
        click(a, R.id.btnScanBind);
        scanned(a, "4600000000300");
        press(AlertDialog.BUTTON_POSITIVE);
        // An empty pending queue means every new code has reached the server. The list then shows
        // the three new codes plus the one the product already had.
        waitFor(() -> new Store(ctx).pendingBarcodes().isEmpty());
        assertEquals("4600000000100 4600000000200 4600000000300 4601234000035", codes(a));
        assertEquals("p-3", Api.lookup(ctx, "4600000000300").getString("guid"));

        ViewGroup first = (ViewGroup) ((ViewGroup) a.findViewById(R.id.barcodeList)).getChildAt(0);
        // Child 1 of the row is the delete control, and the positive button confirms the deletion.
        first.getChildAt(1).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Штрихкод удалён".equals(toast()));
        assertFalse(codes(a).contains("4600000000100"));
        assertTrue(new Store(ctx).pendingBarcodeDeletions().isEmpty());
        assertNotOnServer("4600000000100");
    }

    @Test
    public void codeBoundToAnotherProductIsRefused() throws Exception {
        ProductActivity a = product("p-3");
        ((EditText) a.findViewById(R.id.barcodeInput)).setText("4601234000028");
        click(a, R.id.btnAddBarcode);
        // The kefir's code is refused with a message naming its owner, and the card keeps only its
        // own code.
        assertEquals("Штрихкод 4601234000028 уже привязан к: Кефир 1% 0,9 л",
                shadowOf(dialog()).getMessage().toString());
        assertEquals("4601234000035", codes(a));
    }

    @Test
    public void quickInputOpensTheCardOrOffersCatalogueBinding() throws Exception {
        loginAndSync();
        InputActivity a = start(InputActivity.class, null);
        EditText code = a.findViewById(R.id.code);
        click(a, R.id.btnKeypad);
        keypad("4601234000011");
        // The keypad writes into the code field rather than searching at once.
        assertEquals("4601234000011", code.getText().toString());
        click(a, R.id.btnFind);
        Intent card = next(a);
        assertEquals("p-1", card.getStringExtra("guid"));
        assertEquals("4601234000011", card.getStringExtra("barcode"));

        enter(a, R.id.code, "00005");
        card = next(a);
        assertEquals("p-5", card.getStringExtra("guid"));
        // A product code finds the card as well, but it is not a barcode, so no barcode extra is
        // passed.
        assertNull(card.getStringExtra("barcode"));

        code.setText("4609999999999");
        click(a, R.id.btnFind);
        // An unknown barcode asks first, and accepting opens the catalogue in binding mode with
        // that code.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent catalog = next(a);
        assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
        assertEquals("4609999999999", catalog.getStringExtra("bindBarcode"));
    }

    @Test
    public void priceCheckShowsPriceAndStockAndClearsOnUnknown() throws Exception {
        loginAndSync();
        PriceCheckActivity a = start(PriceCheckActivity.class, null);
        ((EditText) a.findViewById(R.id.query)).setText("4601234000011");
        click(a, R.id.btnFind);
        assertEquals("Молоко 3,2% 1 л", text(a, R.id.productName));
        assertEquals("89,9 ₽", text(a, R.id.price));
        assertEquals("Розничная", text(a, R.id.priceType));
        assertEquals("Остаток всего: 48 шт", text(a, R.id.stockTotal));
        TableLayout table = a.findViewById(R.id.stockTable);
        assertEquals(3, table.getChildCount());

        ((EditText) a.findViewById(R.id.query)).setText("Сок");
        click(a, R.id.btnFind);
        // The product this query finds shows a dash in place of a price.
        assertEquals("—", text(a, R.id.price));

        ((EditText) a.findViewById(R.id.query)).setText("nothing");
        click(a, R.id.btnFind);
        // An unknown query shows "not found" and empties the price, stock and stock table.
        assertEquals("Не найдено: nothing", text(a, R.id.productName));
        assertEquals("", text(a, R.id.price));
        assertEquals("", text(a, R.id.stockTotal));
        assertEquals(0, table.getChildCount());
    }

    @Test
    public void priceCheckClosesWithoutItsRight() throws Exception {
        login("petrov", "5678");
        // This user lacks the price-check right, so the screen is already finishing right after
        // start.
        assertTrue(start(PriceCheckActivity.class, null).isFinishing());
    }
}
