/*
 * Shows one product from the local Store, looked up by the "guid" intent extra: its details, its
 * bound barcodes with delete buttons, and a per-warehouse stock table. reload rebuilds all of
 * these views and runs on create, on resume and after every barcode change. New barcodes arrive
 * from the text field (typed or from a hardware scanner), the numeric keypad or a camera scan,
 * chosen by the "product" input mode. Every route passes through offerBind, which checks for an
 * existing binding and asks for confirmation. bind then saves the barcode locally as pending and
 * sends it to the server.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/**
 * Экран одного товара: полная карточка, остатки по складам и привязка штрихкодов.
 */
public class ProductActivity extends AppCompatActivity {

    private Store store;
    /**
     * Product identifier from the "guid" intent extra, used for every Store and Api call on this
     * screen.
     */
    private String guid;
    private TextView name, details, stock;
    private LinearLayout barcodeList;
    private EditText barcodeInput;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. A null result means the scan was cancelled, so
     * nothing is offered; otherwise the code is tagged with the "camera" source.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() != null) {
                    offerBind(result.getContents(), "camera");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        store = new Store(this);
        guid = getIntent().getStringExtra("guid");
        name = findViewById(R.id.name);
        details = findViewById(R.id.details);
        barcodeList = findViewById(R.id.barcodeList);
        stock = findViewById(R.id.stock);
        barcodeInput = findViewById(R.id.barcodeInput);
        FieldClear.attach(barcodeInput);
        Button btnBind = findViewById(R.id.btnBind);
        Button btnScanBind = findViewById(R.id.btnScanBind);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnBind.setOnClickListener(v -> manualBind());
        btnScanBind.setOnClickListener(v -> startScan());

        // Ввод ШК в поле вручную или сканером — подтверждение привязки
        findViewById(R.id.btnAddBarcode).setOnClickListener(v -> offerBind(barcodeInput.getText().toString(), "manual"));
        // Hardware scanners usually finish with Enter, so DONE, SEARCH or an Enter key-down all
        // submit the field as a "scanner" source. Consuming the key-up without acting keeps one
        // key press from submitting twice, once on press and once on release. Returning true
        // consumes the event.
        barcodeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                offerBind(v.getText().toString(), "scanner");
                return true;
            }
            return false;
        });
        SoftKeyboard.suppress(barcodeInput);
        // Focus goes to the field only in scanner mode, so scanned text lands there without a tap.
        if ("scanner".equals(Prefs.inputMode(this, "product"))) barcodeInput.requestFocus();

        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on return from other screens so that data changed elsewhere (for example by a
        // sync) is shown.
        if (store != null) reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        Store.Product p = store.productByGuid(guid);
        // If the product is missing from the Store, the screen closes instead of showing empty
        // fields.
        if (p == null) {
            Toast.makeText(this, "Товар не найден", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        name.setText(p.name);
        String text = "Код: " + p.code;
        if (p.article != null && !p.article.isEmpty()) text += "\nАртикул: " + p.article;
        text += "\nЕд. изм.: " + p.unit;
        // The price line appears only for a positive price; the price type is added in parentheses
        // only when it is non-empty.
        if (p.price > 0) text += "\nЦена: " + DocumentsActivity.fmtQty(p.price)
                + (p.priceType != null && !p.priceType.isEmpty() ? " (" + p.priceType + ")" : "");
        if (p.marked) text += "\nМаркируемый товар";
        details.setText(text);

        // Привязанные штрихкоды — каждый можно удалить
        List<String> codes = store.barcodes(guid);
        // Cleared first because reload runs repeatedly; otherwise each call would append a
        // duplicate set of rows.
        barcodeList.removeAllViews();
        if (codes.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("нет");
            none.setTextColor(ContextCompat.getColor(this, R.color.gray));
            barcodeList.addView(none);
        } else {
            for (String b : codes) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView tv = new TextView(this);
                tv.setText(b);
                tv.setTextSize(14f);
                // Zero width with weight 1 makes the code take the remaining width and pushes the
                // × button to the row's end.
                tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                Button del = new Button(this);
                del.setText("×");
                del.setTextSize(20f);
                del.setMinWidth(0);
                del.setMinimumWidth(0);
                del.setPadding(12, 0, 12, 0);
                // The lambda captures this row's barcode, so each button deletes only its own
                // code.
                del.setOnClickListener(v -> confirmDeleteBarcode(b));
                row.addView(tv);
                row.addView(del);
                barcodeList.addView(row);
            }
        }

        stock.setText("Остаток всего: " + DocumentsActivity.fmtQty(p.totalStock)
                + (p.unit != null && !p.unit.isEmpty() ? " " + p.unit : ""));
        bindStockTable(p);
    }

    /** Заполняет таблицу остатков по складам. */
    private void bindStockTable(Store.Product p) {
        // Rebuilt from scratch on every reload, like the barcode list: a header row, then either
        // one row per warehouse or a single hint row.
        TableLayout table = findViewById(R.id.stockTable);
        table.removeAllViews();
        // Padding is given in dp and converted to pixels; at density 2.0, pad = 16 px and padV =
        // 12 px.
        float dp = getResources().getDisplayMetrics().density;
        int pad = (int) (8 * dp);
        int padV = (int) (6 * dp);

        // The unit suffix carries its own leading space, or is empty, so quantities never end in a
        // stray space.
        String unit = p.unit != null && !p.unit.isEmpty() ? " " + p.unit : "";

        // Заголовок таблицы
        TableRow header = new TableRow(this);
        TextView hName = new TextView(this);
        hName.setText("Склад");
        hName.setTypeface(null, Typeface.BOLD);
        hName.setTextColor(ContextCompat.getColor(this, R.color.gray));
        hName.setPadding(pad, padV, pad, padV);
        TextView hQty = new TextView(this);
        hQty.setText("Остаток");
        hQty.setTypeface(null, Typeface.BOLD);
        hQty.setTextColor(ContextCompat.getColor(this, R.color.gray));
        hQty.setGravity(Gravity.END);
        hQty.setPadding(pad, padV, pad, padV);
        header.addView(hName, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(hQty, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // ARGB colour: black with alpha 0x11 (about 7%), a faint tint behind the header.
        header.setBackgroundColor(0x11000000);
        table.addView(header);

        List<Store.WarehouseStock> stocks = store.stockByProduct(guid);
        // With no stock records, only the hint row follows the header and the method returns
        // early.
        if (stocks.isEmpty()) {
            TableRow emptyRow = new TableRow(this);
            TextView empty = new TextView(this);
            empty.setText("Нет складов — выполните синхронизацию");
            empty.setPadding(pad, padV, pad, padV);
            emptyRow.addView(empty, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            table.addView(emptyRow);
            return;
        }
        for (Store.WarehouseStock s : stocks) {
            TableRow r = new TableRow(this);
            TextView cn = new TextView(this);
            cn.setText(s.warehouse);
            cn.setTextSize(13f);
            cn.setPadding(pad, padV, pad, padV);
            TextView cq = new TextView(this);
            cq.setText(DocumentsActivity.fmtQty(s.quantity) + unit);
            cq.setTextSize(13f);
            cq.setGravity(Gravity.END);
            cq.setPadding(pad, padV, pad, padV);
            // Nonzero quantities, including negative ones, are bolded; the 0.0001 tolerance keeps
            // floating-point residue such as 0.00005 displayed as plain zero.
            if (Math.abs(s.quantity) > 0.0001) {
                cq.setTypeface(null, Typeface.BOLD);
            }
            r.addView(cn, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            r.addView(cq, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            table.addView(r);
        }
    }

    // ---- Удаление штрихкода ----

    private void confirmDeleteBarcode(String barcode) {
        new AlertDialog.Builder(this)
                .setTitle("Удалить штрихкод?")
                .setMessage("Отвязать " + barcode + " от товара «" + name.getText() + "»?")
                .setPositiveButton("Удалить", (d, w) -> deleteBarcode(barcode))
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void deleteBarcode(String barcode) {
        // Removed locally and redrawn first, so the list updates without waiting for the network.
        store.removeBarcode(barcode, guid);
        reload();
        // The server call runs on a background thread; toasts are posted back with runOnUiThread
        // because they must be shown on the UI thread.
        new Thread(() -> {
            try {
                Api.deleteBarcode(getApplicationContext(), guid, barcode);
                // The pending-deletion record is cleared only after the server accepts the call.
                // On failure it stays, and the toast says the deletion will go out at the next
                // sync.
                store.removePendingBarcodeDeletion(barcode);
                runOnUiThread(() -> Toast.makeText(this, "Штрихкод удалён",
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "Удалён локально, отправится при синхронизации",
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    // ---- Привязка ----

    private void manualBind() {
        // The keypad opens empty, and its result goes through the same confirmation as every other
        // input.
        NumericKeypad.show(this, "Новый штрихкод", "", false, code -> offerBind(code, "manual"));
    }

    /**
     * Input mode "scanner" focuses the field for a hardware scan and "manual" opens the keypad;
     * any other value opens the camera scanner.
     */
    private void startScan() {
        String mode = Prefs.inputMode(this, "product");
        if ("scanner".equals(mode)) {
            barcodeInput.requestFocus();
            Toast.makeText(this, "Наведите сканер ШК на товар", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("manual".equals(mode)) {
            manualBind();
            return;
        }
        ScanOptions opts = new ScanOptions();
        // Every barcode format is accepted, the beep is off and rotation is allowed.
        opts.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
        opts.setPrompt("Отсканируйте новый штрихкод");
        opts.setBeepEnabled(false);
        opts.setOrientationLocked(false);
        scanLauncher.launch(opts);
    }

    /** Подтверждение привязки: если ШК уже привязан к другому товару, сообщает об этом. */
    private void offerBind(String code, String source) {
        if (code == null) return;
        // Scanned or typed codes may carry spaces or a newline, so the code is trimmed; for
        // example "  4601234 " becomes "4601234". Null or blank input is ignored silently.
        String barcode = code.trim();
        if (barcode.isEmpty()) return;
        Store.Product other = store.productByBarcode(barcode);
        Store.Product current = store.productByGuid(guid);
        String productName = current != null ? current.name : "товар";
        // If the barcode already belongs to this product, the field is cleared and a toast is
        // shown instead of a dialog.
        if (other != null && other.guid.equals(guid)) {
            Feedback.found(this);
            barcodeInput.setText("");
            Toast.makeText(this, "Этот ШК уже привязан к товару", Toast.LENGTH_SHORT).show();
            return;
        }
        // If it belongs to another product, only an information dialog is shown with no bind
        // option, and the field keeps its text.
        if (other != null) {
            Feedback.notFound(this);
            new AlertDialog.Builder(this)
                    .setTitle("ШК уже привязан")
                    .setMessage("Штрихкод " + barcode + " уже привязан к: " + other.name)
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        Feedback.found(this);
        new AlertDialog.Builder(this)
                .setTitle("Добавить штрихкод?")
                .setMessage("Привязать " + barcode + " к товару «" + productName + "»?")
                .setPositiveButton("Добавить", (dlg, w) -> {
                    // The field is cleared only after the user confirms; cancelling leaves the
                    // code in place for correction.
                    bind(barcode, source);
                    barcodeInput.setText("");
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * The checks from offerBind are repeated because the Store may have changed while the
     * confirmation dialog was open.
     */
    private void bind(String code, String source) {
        if (code == null) return;
        code = code.trim();
        if (code.isEmpty()) return;

        // ШК уже привязан к другому товару или к этому — не привязываем
        Store.Product existing = store.productByBarcode(code);
        if (existing != null && !existing.guid.equals(guid)) {
            Feedback.notFound(this);
            Toast.makeText(this, "ШК уже привязан к: " + existing.name, Toast.LENGTH_LONG).show();
            return;
        }
        if (existing != null && existing.guid.equals(guid)) {
            Toast.makeText(this, "Этот ШК уже привязан к товару", Toast.LENGTH_SHORT).show();
            return;
        }

        // Сначала сохраняем локально, затем отправляем на сервер;
        // при ошибке штрихкод остаётся в ожидании до синхронизации.
        store.addPendingBarcode(code, guid);
        // Android rejects network I/O on the main thread, so the call runs on its own thread, as in
        // deleteBarcode.
        final String sent = code;
        new Thread(() -> {
            try {
                Api.addBarcode(getApplicationContext(), guid, sent, source);
                store.removePendingBarcode(sent);
                runOnUiThread(() -> Toast.makeText(this,
                        "Штрихкод привязан и отправлен",
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                // The exception message is added to the toast to show why sending failed.
                runOnUiThread(() -> Toast.makeText(this, "Сохранён локально, уйдёт при синхронизации: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
        // Runs at once, whatever the server answers, because the barcode is now stored locally.
        reload();
    }
}
