/*
 * Shows the local product catalog and routes barcode input to a product card. The search field,
 * stock checkbox, group spinner and sort spinner all funnel into reload(), which queries Store and
 * hands the sorted list to ProductAdapter. Scans from the camera, a scanner device, the numeric
 * keypad or the Enter key all go through openByQuery(), then onProductClick(). When the intent
 * carries a "bindBarcode" extra, clicks ask to attach that barcode to a product instead of opening
 * it. Sync runs on every creation, and its callback refreshes the groups and the list.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatalogActivity extends AppCompatActivity {

    private Store store;
    private ProductAdapter adapter;
    private EditText search;
    private TextView syncStatus;
    private CheckBox onlyStock;
    private Spinner groupFilter, sort;

    /** GUID группы для фильтра; "" = все. */
    private String groupGuid = "";
    /** 0 по названию, 1 остаток ↑, 2 остаток ↓. */
    private int sortMode = 0;
    /**
     * While this is non-null and non-empty, onProductClick() binds this barcode instead of opening
     * the product; it is cleared only after the server accepts the binding.
     */
    private String pendingBarcode;  // если не null — режим привязки ШК

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires; a result with null contents, such as a cancelled scan, is
     * ignored.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(
            new ScanContract(), result -> {
                if (result.getContents() != null) openByQuery(result.getContents());
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Without a saved token the activity hands over to login and returns before any view or
        // Store is set up, so every later method must tolerate store being null.
        if (Prefs.token(this).isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_catalog);
        store = new Store(this);

        search = findViewById(R.id.search);
        FieldClear.attach(search);
        syncStatus = findViewById(R.id.syncStatus);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before any spinner or checkbox listener can fire, because each of
        // them calls reload(), which writes into it.
        list.setAdapter(adapter = new ProductAdapter(this::onProductClick));

        onlyStock = findViewById(R.id.chkStock);
        onlyStock.setOnCheckedChangeListener((button, checked) -> reload());

        groupFilter = findViewById(R.id.groupFilter);
        sort = findViewById(R.id.sort);

        // Spinners report their initial selection (position 0) through onItemSelected after
        // layout, so each adapter assignment also triggers a reload().
        loadGroups();

        sort.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"По названию", "Остаток ↑", "Остаток ↓"}));
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The position equals sortMode because the array order matches: 0 by name, 1 stock
                // ascending, 2 stock descending.
                sortMode = pos;
                reload();
            }

            @Override public void onNothingSelected(AdapterView<?> p) {
            }
        });

        pendingBarcode = getIntent().getStringExtra("bindBarcode");
        if (pendingBarcode != null && !pendingBarcode.isEmpty()) {
            Toast.makeText(this, "Выберите товар для привязки ШК " + pendingBarcode,
                    Toast.LENGTH_LONG).show();
        }

        // Each edit re-runs the query, so typing filters the list live; Enter is handled
        // separately below.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {
            }

            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
            }

            @Override public void afterTextChanged(Editable s) {
                reload();
            }
        });

        // Enter / кнопка Поиск на клавиатуре: если это штрихкод — сразу открываем товар.
        search.setOnEditorActionListener((tv, actionId, event) -> {
            // A hardware Enter reports both key-down and key-up here, each with the field's IME
            // action; the key-up is consumed without acting, so one press opens the product once.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                openByQuery(tv.getText().toString().trim());
                SoftKeyboard.suppress(search);
                return true;
            }
            return false;
        });
        findViewById(R.id.btnKeyboard).setOnClickListener(v -> SoftKeyboard.show(search));
        // В «сканер ТСД» поле всегда под курсором и системная клавиатура не всплывает.
        if ("scanner".equals(Prefs.inputMode(this, "catalog"))) {
            search.requestFocus();
            SoftKeyboard.suppress(search);
        }
        findViewById(R.id.btnScan).setOnClickListener(v -> startScan());
        // The keypad result only replaces the search text, so it filters the list through the
        // TextWatcher and does not open a product directly.
        findViewById(R.id.btnKeypad).setOnClickListener(v ->
                NumericKeypad.show(this, "ШК или код товара", search.getText().toString(),
                        false, code -> {
                            search.setText(code);
                        }));
        findViewById(R.id.btnSync).setOnClickListener(v -> doSync());
        findViewById(R.id.btnDocs).setVisibility(
                Permissions.hasMenu(this, "documents") ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnDocs).setOnClickListener(v ->
                startActivity(new Intent(this, DocumentsActivity.class)));
        findViewById(R.id.btnNewDoc).setOnClickListener(v ->
                startActivity(new Intent(this, DocumentActivity.class)));

        syncStatus.setText("Пользователь: " + Prefs.userName(this)
                + "  База: " + Prefs.baseCode(this));
        // Local data is shown first, and doSync() refreshes it when its callback arrives.
        reload();
        // При первом входе/логине сразу тянем данные.
        doSync();
        // Проверяем обновление приложения.
        UpdateChecker.check(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.catalog, menu);
        MenuItem s = menu.findItem(R.id.menu_settings);
        if (s != null) s.setVisible(Permissions.hasMenu(this, "settings"));
        MenuItem st = menu.findItem(R.id.menu_stock);
        if (st != null) st.setVisible(Permissions.hasMenu(this, "stock"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem it) {
        int id = it.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == R.id.menu_stock) {
            startActivity(new Intent(this, StockActivity.class));
            return true;
        }
        if (id == R.id.menu_update) {
            UpdateChecker.check(this, false);
            return true;
        }
        return super.onOptionsItemSelected(it);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // store is null when onCreate() redirected to login, so this guard skips the reload.
        if (store != null) reload();
    }

    /**
     * Rebuilds the group spinner from Store; doSync() calls it again after each sync so names and
     * counts stay current.
     */
    private void loadGroups() {
        final List<Store.ProductGroup> groups = store.productGroups();
        List<String> items = new ArrayList<>();
        items.add("Все группы");
        for (Store.ProductGroup g : groups) items.add(g.name + " (" + g.count + ")");

        groupFilter.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, items));
        groupFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Position 0 is "Все группы", so group rows are shifted by one: position 3 selects
                // groups.get(2); position 0 or an out-of-range position clears the filter to "".
                if (pos > 0 && pos - 1 < groups.size()) groupGuid = groups.get(pos - 1).guid;
                else groupGuid = "";
                reload();
            }

            @Override public void onNothingSelected(AdapterView<?> p) {
            }
        });
    }

    private void reload() {
        // Fetches at most 500 products that match the text, the stock checkbox and the group; sort
        // mode 0 keeps the order returned by Store.
        List<Store.Product> items = store.search(search.getText().toString(), 500,
                onlyStock != null && onlyStock.isChecked(), groupGuid);
        if (sortMode == 1) {
            // Ties on stock fall back to the name, ignoring case, so equal quantities list
            // alphabetically: stocks 2 "b", 2 "A", 1 "c" become c, A, b.
            Collections.sort(items, (a, b) -> {
                int c = Double.compare(a.totalStock, b.totalStock);
                return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
            });
        } else if (sortMode == 2) {
            Collections.sort(items, (a, b) -> {
                int c = Double.compare(b.totalStock, a.totalStock);
                return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
            });
        }
        adapter.setItems(items);
    }

    /**
     * Every product selection passes through here, whether from the list, a single search hit or
     * the multi-hit dialog, so binding mode applies to all of them.
     */
    private void onProductClick(Store.Product p) {
        if (pendingBarcode != null && !pendingBarcode.isEmpty()) {
            // режим привязки нового штрихкода
            new AlertDialog.Builder(this)
                    .setTitle("Привязать штрихкод")
                    .setMessage("Привязать " + pendingBarcode + " к товару «" + p.name + "»?")
                    .setPositiveButton("Привязать", (d, w) -> bindToProduct(p))
                    .setNegativeButton("Отмена", null)
                    .show();
        } else {
            Intent intent = new Intent(this, ProductActivity.class);
            intent.putExtra("guid", p.guid);
            startActivity(intent);
        }
    }

    /**
     * The barcode is queued locally before the network call, so a failure still leaves it recorded
     * for a later sync; the call runs off the UI thread.
     */
    private void bindToProduct(Store.Product p) {
        // The barcode is copied into a local variable so the background thread and its messages
        // use the value chosen now, even if pendingBarcode changes later.
        String code = pendingBarcode;
        // Сразу кладём в штрихкоды текущего товара (отложенная отправка), затем пробуем
        // отправить и убрать из отложенных при успехе.
        store.addPendingBarcode(code, p.guid);
        new Thread(() -> {
            try {
                Api.addBarcode(getApplicationContext(), p.guid, code, "scanner");
                // The queued entry is removed only after addBarcode returns without throwing; on
                // an exception it stays queued and pendingBarcode stays set, so the activity
                // remains in binding mode.
                store.removePendingBarcode(code);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Штрихкод " + code + " привязан", Toast.LENGTH_LONG).show();
                    // Clearing the field ends binding mode, so later clicks open products
                    // normally.
                    pendingBarcode = null;
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "Сохранён локально, уйдёт при синхронизации: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Кнопка сканирования подчиняется выбору входа из настроек: камера открывает
     * сканер, сканер ТСД — фокус в верхнее поле, ручной ввод — диалог цифровой вводной панели.
     */
    private void startScan() {
        // Any mode other than "scanner" or "manual", including an unset one, falls through to the
        // camera scanner.
        String mode = Prefs.inputMode(this, "catalog");
        if ("scanner".equals(mode)) {
            search.requestFocus();
            Toast.makeText(this, "Наведите сканер ШК на товар", Toast.LENGTH_SHORT).show();
        } else if ("manual".equals(mode)) {
            manualInput();
        } else {
            ScanOptions o = new ScanOptions();
            o.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
            o.setPrompt("Наведите камеру на штрихкод");
            o.setBeepEnabled(false);
            o.setOrientationLocked(false);
            scanLauncher.launch(o);
        }
    }

    /** Ручной/внешний ввод штрихкода цифровой вводной панелью, затем — открыть товар. */
    private void manualInput() {
        NumericKeypad.show(this, "Ввод штрихкода", "", false, code -> openByQuery(code));
    }

    /** Нашёл по штрихкоду/коду → сразу открыть; несколько → выбор; не нашёл → сообщение. */
    private void openByQuery(String text) {
        // Null, empty or whitespace-only input is ignored without feedback.
        if (text == null) return;
        String code = text.trim();
        if (code.isEmpty()) return;

        // An exact barcode match wins over a text search, so a scanned code opens its product even
        // when the code also appears in other names.
        Store.Product byCode = store.productByBarcode(code);
        if (byCode != null) {
            Feedback.found(this);
            onProductClick(byCode);
            return;
        }
        // Fallback search capped at 30 rows: no rows gives a not-found signal and toast, one row
        // opens directly, and several rows show a chooser.
        List<Store.Product> found = store.search(code, 30);
        if (found.isEmpty()) {
            Feedback.notFound(this);
            Toast.makeText(this, "Не найдено: " + code, Toast.LENGTH_SHORT).show();
        } else if (found.size() == 1) {
            Feedback.found(this);
            onProductClick(found.get(0));
        } else {
            Feedback.found(this);
            String[] titles = new String[found.size()];
            for (int i = 0; i < found.size(); i++) {
                Store.Product pp = found.get(i);
                // The code is appended only when present, so products with the same name can be
                // told apart, e.g. "Milk (00123)".
                titles[i] = pp.name + (pp.code != null && !pp.code.isEmpty() ? " (" + pp.code + ")" : "");
            }
            new AlertDialog.Builder(this)
                    .setTitle("Выберите товар")
                    .setItems(titles, (d, w) -> onProductClick(found.get(w)))
                    .show();
        }
    }

    private void doSync() {
        syncStatus.setText("Синхронизация...");
        // The callback may arrive off the main thread, so UI updates are posted with
        // runOnUiThread; a failure adds the retry hint to the message.
        Sync.syncAll(this, (m, ok) -> runOnUiThread(() -> {
            syncStatus.setText(m + (ok ? "" : " (повторите позже)"));
            // Groups are rebuilt as well as the list because a sync can change group names and
            // counts.
            loadGroups();
            reload();
        }));
    }

    // ---------- адаптер ----------

    interface OnProductClick { void on(Store.Product p); }

    /**
     * Keeps its own copy of the rows, so later changes to the list passed to setItems() do not
     * affect what is displayed.
     */
    static class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.VH> {
        private final List<Store.Product> items = new ArrayList<>();
        private final OnProductClick click;

        ProductAdapter(OnProductClick c) { click = c; }

        void setItems(List<Store.Product> list) {
            items.clear();
            items.addAll(list);
            // The whole list is replaced at once, so a full refresh is used instead of per-item
            // change events.
            notifyDataSetChanged();
        }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_product, p, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            Store.Product pr = items.get(pos);
            h.name.setText(pr.name);
            StringBuilder d = new StringBuilder();
            d.append("Код: ").append(pr.code);
            if (pr.article != null && !pr.article.isEmpty()) d.append("   Арт: ").append(pr.article);
            // The unit is appended as is, so a null unit prints "null" in the details line; the
            // stock line below drops an empty or null unit.
            d.append("   ").append(pr.unit);
            h.details.setText(d.toString());
            String unit = pr.unit == null || pr.unit.isEmpty() ? "" : " " + pr.unit;
            h.stock.setText(DocumentsActivity.fmtQty(pr.totalStock) + unit);
            // Views are recycled, so the listener is reset on every bind so that it points at the
            // product now shown.
            h.itemView.setOnClickListener(v -> click.on(pr));
        }

        @Override public int getItemCount() { return items.size(); }

        static class VH extends RecyclerView.ViewHolder {
            TextView name, details, stock;

            VH(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                details = v.findViewById(R.id.details);
                stock = v.findViewById(R.id.stock);
            }
        }
    }
}
