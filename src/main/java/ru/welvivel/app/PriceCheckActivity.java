/*
 * Looks up a product by barcode or free text in the local Store and shows its price, price type,
 * total stock and a table of stock per warehouse. Input can come from the text field (search, done
 * or Enter), the numeric keypad, a scanner typing into the field, or the camera scanner through
 * ScanContract, and every route ends in find. find tries an exact barcode match first, then a text
 * search capped at 30 results. One hit is shown directly and several open a picker dialog. show
 * renders the product and fillStockTable rebuilds the table. The "price" input-mode scope decides
 * what the Scan button does and whether the keyboard starts hidden.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.List;

/** Проверка цены: поиск по ШК или строке поиска → цена + остатки по складам. */
public class PriceCheckActivity extends AppCompatActivity {
    private Store store;
    private EditText query;
    private TextView productName, price, priceType, stockTotal;
    private TableLayout stockTable;

    /**
     * The launcher is registered as a field initializer, which puts the registration before the
     * activity starts, as registerForActivityResult requires. A null result means the scan was
     * cancelled and is ignored; otherwise the code is copied into the field and searched.
     */
    private final ActivityResultLauncher<ScanOptions>
            scanLauncher = registerForActivityResult(new ScanContract(), r -> {
        if (r.getContents() != null) { query.setText(r.getContents()); find(r.getContents()); }
    });

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Without the "price_check" menu permission the activity closes before any layout is set.
        // The return stops the view lookups below from running on views that were never inflated.
        if (!Permissions.hasMenu(this, "price_check")) { finish(); return; }
        setContentView(R.layout.activity_price_check);
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); getSupportActionBar().setTitle("Проверка цены"); }
        store = new Store(this);
        query = findViewById(R.id.query);
        productName = findViewById(R.id.productName);
        price = findViewById(R.id.price);
        priceType = findViewById(R.id.priceType);
        stockTotal = findViewById(R.id.stockTotal);
        stockTable = findViewById(R.id.stockTable);

        FieldClear.attach(query);

        findViewById(R.id.btnFind).setOnClickListener(v -> find(query.getText().toString()));
        findViewById(R.id.btnScan).setOnClickListener(v -> startScan());
        findViewById(R.id.btnKeypad).setOnClickListener(v ->
                NumericKeypad.show(this, "Введите ШК", query.getText().toString(), false, code -> {
                    query.setText(code); find(code); }));
        query.setOnEditorActionListener((v, actionId, event) -> {
            // Search runs on the search or done IME actions, or on a hardware Enter key-down.
            // Key-up is consumed without a search, so one Enter press does not search twice.
            // Returning true consumes the event.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
            boolean go = (actionId == EditorInfo.IME_ACTION_SEARCH)
                    || (actionId == EditorInfo.IME_ACTION_DONE)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            if (go) { find(v.getText().toString()); SoftKeyboard.suppress(query); return true; }
            return false;
        });
        findViewById(R.id.btnKeyboard).setOnClickListener(v -> SoftKeyboard.show(query));

        // Режим сканера: фокус в поле, экранная клавиатура скрыта.
        if ("scanner".equals(Prefs.inputMode(this, "price"))) {
            query.requestFocus();
            SoftKeyboard.suppress(query);
        }
    }

    private void find(String q) {
        // Null, empty and whitespace-only input is ignored. Trimming removes any trailing
        // whitespace before lookup.
        if (q == null) return;
        q = q.trim();
        if (q.isEmpty()) return;

        // An exact barcode hit wins. Text search runs only when no barcode matches.
        Store.Product p = store.productByBarcode(q);
        if (p != null) { show(p); return; }

        List<Store.Product> found = store.search(q, 30);
        // The previous product's price, stock and table are cleared so stale values are not left
        // beside the not-found message.
        if (found.isEmpty()) {
            Feedback.notFound(this);
            productName.setText("Не найдено: " + q);
            price.setText("");
            priceType.setText("");
            stockTotal.setText("");
            stockTable.removeAllViews();
        } else if (found.size() == 1) {
            show(found.get(0));
        } else {
            // Picker labels are the name plus the code in parentheses when the code is non-empty,
            // e.g. "Milk (00123)". The chosen index w maps straight back into found.
            String[] names = new String[found.size()];
            for (int i = 0; i < found.size(); i++) {
                Store.Product x = found.get(i);
                names[i] = x.name + (x.code == null || x.code.isEmpty() ? "" : " (" + x.code + ")");
            }
            new AlertDialog.Builder(this)
                    .setTitle("Выберите товар")
                    .setItems(names, (d, w) -> show(found.get(w)))
                    .show();
        }
    }

    private void show(Store.Product p) {
        Feedback.found(this);
        productName.setText(p.name);
        // Zero or negative prices show a dash instead of an amount.
        price.setText(p.price > 0 ? DocumentsActivity.fmtQty(p.price) + " ₽" : "—");
        priceType.setText(p.priceType == null ? "" : p.priceType);
        // The unit gets a leading space, or is empty when missing, and is appended to the total
        // and to every warehouse row.
        String unit = p.unit != null && !p.unit.isEmpty() ? " " + p.unit : "";
        stockTotal.setText("Остаток всего: " + DocumentsActivity.fmtQty(p.totalStock) + unit);
        fillStockTable(p, unit);
    }

    private void fillStockTable(Store.Product p, String unit) {
        // Clearing first keeps repeated lookups from stacking rows.
        stockTable.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        // The padding is 8dp horizontal and 6dp vertical converted to pixels. At density 2.0 that
        // gives 16 and 12 px, with the int cast truncating any fraction.
        int ph = (int) (8 * d), pv = (int) (6 * d);

        TableRow head = new TableRow(this);
        TextView hName = new TextView(this); hName.setText("Склад"); hName.setTypeface(null, Typeface.BOLD);
        hName.setTextColor(ContextCompat.getColor(this, R.color.gray)); hName.setPadding(ph, pv, ph, pv);
        TextView hQty = new TextView(this); hQty.setText("Остаток"); hQty.setTypeface(null, Typeface.BOLD);
        hQty.setTextColor(ContextCompat.getColor(this, R.color.gray));
        hQty.setGravity(Gravity.END); hQty.setPadding(ph, pv, ph, pv);
        // Width 0 with weight 1 lets the warehouse column take the remaining width while the
        // quantity column wraps its content.
        head.addView(hName, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(hQty, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        head.setBackgroundColor(0x11000000);
        stockTable.addView(head);

        List<Store.WarehouseStock> stocks = store.stockByProduct(p.guid);
        // With no stock rows the header stays, followed by a single message row, and the method
        // returns early.
        if (stocks.isEmpty()) {
            TableRow r = new TableRow(this);
            TextView msg = new TextView(this); msg.setText("Нет складов — выполните синхронизацию");
            msg.setPadding(ph, pv, ph, pv);
            r.addView(msg, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            stockTable.addView(r);
            return;
        }
        for (Store.WarehouseStock s : stocks) {
            TableRow r = new TableRow(this);
            TextView whName = new TextView(this); whName.setText(s.warehouse); whName.setTextSize(13);
            whName.setPadding(ph, pv, ph, pv);
            TextView qty = new TextView(this); qty.setText(DocumentsActivity.fmtQty(s.quantity) + unit);
            qty.setTextSize(13); qty.setGravity(Gravity.END); qty.setPadding(ph, pv, ph, pv);
            // Bold marks any quantity whose magnitude exceeds 1e-4, including negative stock. A
            // leftover like 0.00005 renders plain, like zero.
            if (Math.abs(s.quantity) > 1e-4) qty.setTypeface(null, Typeface.BOLD);
            r.addView(whName, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            r.addView(qty, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            stockTable.addView(r);
        }
    }

    private void startScan() {
        String m = Prefs.inputMode(this, "price");
        // In scanner mode nothing is launched. The field only takes focus, and input is expected
        // to arrive through the editor action listener.
        if ("scanner".equals(m)) {
            query.requestFocus();
            Toast.makeText(this, "Наведите сканер ШК на товар", Toast.LENGTH_SHORT).show();
        } else if ("manual".equals(m)) {
            NumericKeypad.show(this, "Введите ШК", query.getText().toString(), false, code -> {
                query.setText(code); find(code);
            });
        } else {
            // Any mode other than scanner or manual, including the default "camera", opens the
            // camera scanner for all barcode formats, with the beep off and orientation unlocked.
            ScanOptions opts = new ScanOptions();
            opts.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
            opts.setPrompt("Сканируйте товар");
            opts.setBeepEnabled(false);
            opts.setOrientationLocked(false);
            scanLauncher.launch(opts);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem i) {
        // The Up arrow simply finishes this activity.
        if (i.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(i);
    }
}
