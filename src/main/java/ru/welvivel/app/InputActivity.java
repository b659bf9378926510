/*
 * Finds a product from a scanned, typed or keypad-entered code and opens ProductActivity for it.
 * Every entry path ends in lookup: the scan result, the Find button, Done, Search or Enter in the
 * field, and the keypad started from startScan. lookup first tries an exact barcode match, then a
 * search of up to 30 hits. The "input" setting of Prefs.inputMode decides whether Scan starts the
 * camera scanner, only focuses the field for a hardware scanner, or opens the numeric keypad.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.List;

/** Быстрый поиск товара по ШК или коду. */
public class InputActivity extends AppCompatActivity {
    private Store store;
    private EditText code;

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity starts. Null contents mean the scan was cancelled and nothing happens.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() != null) {
                    code.setText(result.getContents());
                    lookup(result.getContents());
                }
            });

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_input);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        store = new Store(this);
        code = findViewById(R.id.code);
        FieldClear.attach(code);

        findViewById(R.id.btnScan).setOnClickListener(v -> startScan());
        // The keypad here only fills the field; the search starts when the user confirms it.
        findViewById(R.id.btnKeypad).setOnClickListener(v ->
                NumericKeypad.show(this, "ШК или код товара", code.getText().toString(), false,
                        value -> code.setText(value)));
        findViewById(R.id.btnFind).setOnClickListener(v -> lookup(code.getText().toString().trim()));
        // Without the "catalog" menu permission the button is hidden, so its listener can never
        // fire.
        findViewById(R.id.btnCatalog).setVisibility(Permissions.hasMenu(this, "catalog")
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnCatalog).setOnClickListener(v -> startActivity(new Intent(this, CatalogActivity.class)));

        code.setOnEditorActionListener((v, actionId, event) -> {
            // IME actions may arrive with a null event. A hardware Enter counts only on key-down;
            // its key-up is consumed, so one press does one lookup instead of two.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
            boolean enter = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                lookup(v.getText().toString().trim());
                SoftKeyboard.suppress(code);
                return true;
            }
            return false;
        });

        // Показ экранной клавиатуры по кнопке.
        findViewById(R.id.btnKeyboard).setOnClickListener(v -> SoftKeyboard.show(code));
        // В режиме «Сканер» клавиатура остаётся скрытой, но поле получает фокус для сканера ТСД.
        if ("scanner".equals(Prefs.inputMode(this, "input"))) {
            // The field takes focus so a hardware scanner's keystrokes land in it, while the soft
            // keyboard stays hidden.
            code.requestFocus();
            SoftKeyboard.suppress(code);
        }
    }

    /**
     * In "scanner" mode this only focuses the field and shows a hint; in "manual" mode the keypad
     * result goes straight to lookup. Any other mode opens the camera scanner with beep off,
     * because Feedback plays its own sounds.
     */
    private void startScan() {
        String mode = Prefs.inputMode(this, "input");
        if ("scanner".equals(mode)) {
            code.requestFocus();
            Toast.makeText(this, "Наведите сканер ШК на товар", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("manual".equals(mode)) {
            NumericKeypad.show(this, "Ввод штрихкода", "", false, this::lookup);
            return;
        }
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
        options.setPrompt("Сканируйте штрихкод");
        options.setBeepEnabled(false);
        options.setOrientationLocked(false);
        scanLauncher.launch(options);
    }

    /**
     * Null or blank input returns quietly, with no sound or message.
     */
    private void lookup(String raw) {
        if (raw == null) return;
        String value = raw.trim();
        if (value.isEmpty()) return;
        // Сначала точное совпадение по ШК.
        Store.Product p = store.productByBarcode(value);
        if (p != null) {
            Feedback.found(this);
            // Only an exact barcode match passes the code on to the product screen.
            openProduct(p, value);
            return;
        }
        // Иначе общий поиск товаров.
        List<Store.Product> hits = store.search(value, 30);
        if (hits.isEmpty()) {
            Feedback.notFound(this);
            // Новый штрихкод — предложить заглянуть в номенклатуру (привязать там).
            if (value.matches("\\d{4,}")) {
                new AlertDialog.Builder(this)
                        .setTitle("ШК не найден")
                        .setMessage("Штрихкод " + value + " не привязан ни к одному товару.\n"
                                + "Открыть номенклатуру для привязки?")
                        .setPositiveButton("Номенклатура", (d, w) -> {
                            Intent intent = new Intent(this, CatalogActivity.class);
                            intent.putExtra("bindBarcode", value);
                            startActivity(intent);
                        })
                        .setNegativeButton("Отмена", null).show();
            } else {
                Toast.makeText(this, "Товар не найден: " + value, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        Feedback.found(this);
        if (hits.size() == 1) {
            // Search hits pass an empty barcode, so openProduct adds no barcode extra.
            openProduct(hits.get(0), "");
            return;
        }
        String[] names = new String[hits.size()];
        for (int i = 0; i < hits.size(); i++) {
            Store.Product each = hits.get(i);
            // Labels read "name (code)", and the code part is dropped when the code is null or
            // empty.
            names[i] = each.name + (each.code != null && !each.code.isEmpty() ? " (" + each.code + ")" : "");
        }
        new AlertDialog.Builder(this)
                .setTitle("Выберите товар")
                .setItems(names, (d, which) -> openProduct(hits.get(which), ""))
                .show();
    }

    private void openProduct(Store.Product product, String barcode) {
        Intent intent = new Intent(this, ProductActivity.class);
        intent.putExtra("guid", product.guid);
        if (barcode != null && !barcode.isEmpty()) intent.putExtra("barcode", barcode);
        startActivity(intent);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
