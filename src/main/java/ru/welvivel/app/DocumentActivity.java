/*
 * Drives a single form for entering a stock document line by line. The user picks a document kind,
 * warehouses and optionally a partner, then scans or types barcodes that are resolved to products
 * and collected as lines. Lookup flows from addByQuery through matchProduct, which can offer to
 * bind the barcode, to addProduct, which either increments an existing line or appends a new one.
 * Every edit ends in autoSave, which compares a string signature of the whole form with
 * lastSavedSignature and writes through Store only on change. Sending either saves and runs
 * Sync.syncAll before closing, or in change mode posts JSON through Api.resendDocument on a
 * background thread.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Построчный ввод документа: поиск товара по ШК и остатки по складу для пересчёта. */
public class DocumentActivity extends AppCompatActivity {

    /**
     * Parallel to ALL_TYPE_VALUES: index i of one array names index i of the other, and onCreate
     * copies pairs only when Permissions.hasDocument allows the value, so both arrays must keep
     * the same order and length.
     */
    private static final String[] ALL_TYPE_LABELS =
            {"Пересчёт", "Поступление", "Перемещение", "Оприходование", "Списание", "Заказ клиента", "Реализация"};
    /**
     * These keys are compared by string throughout the class ("inventory", "transfer",
     * "customer_order", "sale") to switch visible fields, pricing and stock display.
     */
    private static final String[] ALL_TYPE_VALUES =
            {"inventory", "receipt", "transfer", "surplus", "writeoff", "customer_order", "sale"};

    /**
     * Spinner positions index straight into typeValues and warehouses; the partner spinner is
     * offset by one because its position 0 is the "no partner" placeholder.
     */
    private Spinner type, whFrom, whTo, partner;
    private TextView partnerLabel;
    private EditText scan, comment;
    private RecyclerView list;

    private Store store;
    /**
     * Filled once in onCreate in the same order as the type spinner items, so a spinner position
     * is always a valid index into both lists.
     */
    private final List<String> typeLabels = new ArrayList<>(), typeValues = new ArrayList<>();
    /**
     * Same order as both warehouse spinners; when it is empty, saving, sending and autoSave all
     * refuse to run.
     */
    private List<Store.Warehouse> warehouses = new ArrayList<>();
    /**
     * Entry i here corresponds to partner spinner position i + 1.
     */
    private final List<Store.Partner> partnersList = new ArrayList<>();
    /**
     * The document lines, mutated in place and shared by the adapter, the signature, the local
     * saves and the resend payload.
     */
    private final List<Store.Line> lines = new ArrayList<>();
    private LineAdapter adapter;
    /**
     * The line most recently added or incremented; onBindViewHolder compares by reference to paint
     * its row.
     */
    private Store.Line highlighted;
    /**
     * May be null if the layout lacks it, so updateInventoryView checks it before use.
     */
    private View inventoryHeader;

    // Три точки входа — три режима одной формы:
    //   editDocId == null                 → новый черновой документ
    //   editDocId != null, changeMode     → режим Изменения: локально, потом отправить заново
    //   editDocId != null, !changeMode    → редактирование сохранённого документа
    private String editDocId;
    /**
     * Read from the "changeMode" intent extra; selects the saved status and mode flag, the send
     * path and whether the resend menu item exists.
     */
    private boolean changeMode;

    // автосохранение
    /** Снимок формы на момент последнего сохранения. */
    private String lastSavedSignature;
    private boolean suppressAutoSave; // true после явного finish/отправки — onPause не перезаписывает
    private boolean loading;          // идёт первичная загрузка — не автосохранять
    /**
     * Bound to the main looper so the delayed autoSave runs on the UI thread, where it reads the
     * views.
     */
    private final Handler autoSaveHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whichever save is still pending.
     */
    private final Runnable autoSaveTask = this::autoSave;
    /**
     * Makes the informational toast appear only on the first successful save of this activity
     * instance.
     */
    private boolean autoSaveNoticeDone;
    private String editDocStatus = "draft"; // реальный статус редактируемого документа (для режима изменения)

    // Сканирование
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                // A cancelled camera scan yields null contents and changes nothing; lookup errors
                // become a toast instead of ending the activity. In continuous scan a code that was
                // added with no dialog (an exact barcode match) reopens the camera for the next one.
                if (result.getContents() != null) {
                    try {
                        addByQuery(result.getContents());
                        if (Prefs.continuousScan(this)
                                && store.productByBarcode(result.getContents().trim()) != null) startScan();
                    } catch (Exception e) {
                        Toast.makeText(this, "Ошибка сканирования: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle b) {
        // Setup order matters: views and listeners first, then the permitted kinds, the preset
        // kind, the warehouses, an existing document if any, and only then the baseline signature.
        super.onCreate(b);
        setContentView(R.layout.activity_document);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        store = new Store(this);
        // Raised before any listener is attached so that callbacks fired during setup cannot write
        // a document.
        loading = true;

        type = findViewById(R.id.type);
        whFrom = findViewById(R.id.warehouse);
        whTo = findViewById(R.id.warehouseTo);
        partner = findViewById(R.id.partner);
        partnerLabel = findViewById(R.id.partnerLabel);
        comment = findViewById(R.id.comment);
        FieldClear.attach(comment);
        // Автосохранение при любом изменении текста комментария
        comment.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            // Goes through the 500 ms debounce rather than calling autoSave directly, so typing a
            // comment does not write on every character.
            @Override public void afterTextChanged(Editable s) { scheduleAutoSave(); }
        });
        // Спиннер контрагента — заказы клиента и реализация (для остальных видов скрыт)
        partnersList.addAll(store.partners(null));
        List<String> partnerLabels = new ArrayList<>();
        partnerLabels.add("— без контрагента —");
        for (Store.Partner p : partnersList)
            partnerLabels.add(p.name + (p.code != null && !p.code.isEmpty() ? " (" + p.code + ")" : ""));
        partner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, partnerLabels));
        partner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A partner change saves at once, without the debounce.
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { autoSave(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        scan = findViewById(R.id.scan);
        FieldClear.attach(scan);
        Button btnScan = findViewById(R.id.btnScan);
        Button btnSave = findViewById(R.id.btnSave);
        Button btnSend = findViewById(R.id.btnSend);
        list = findViewById(R.id.lines);
        inventoryHeader = findViewById(R.id.inventoryHeader);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LineAdapter();
        list.setAdapter(adapter);

        // Список видов — только разрешённые правами
        for (int i = 0; i < ALL_TYPE_VALUES.length; i++)
            if (Permissions.hasDocument(this, ALL_TYPE_VALUES[i])) {
                typeValues.add(ALL_TYPE_VALUES[i]);
                typeLabels.add(ALL_TYPE_LABELS[i]);
            }
        // With no permitted kind the activity closes before the type spinner gets an adapter; the
        // return keeps the rest of setup from running.
        if (typeValues.isEmpty()) {
            Toast.makeText(this, "Нет доступных видов документов", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        type.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, typeLabels));

        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // pos indexes typeValues directly because the spinner adapter was built from
                // typeLabels in the same order.
                String t = typeValues.get(pos);
                // The destination warehouse is shown only for transfer; the partner picker only
                // for customer_order and sale.
                whTo.setVisibility("transfer".equals(t) ? View.VISIBLE : View.GONE);
                boolean isSale = "customer_order".equals(t) || "sale".equals(t);
                partner.setVisibility(isSale ? View.VISIBLE : View.GONE);
                partnerLabel.setVisibility(isSale ? View.VISIBLE : View.GONE);
                updateInventoryView();
                // Redraw so rows gain or lose the inventory stock and deviation columns for the
                // new kind.
                if (adapter != null) adapter.notifyDataSetChanged();
                autoSave();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // An optional preset kind; a value that is unknown or not permitted is ignored, and
        // loadDocument later replaces it for an existing document.
        String presetType = getIntent().getStringExtra("type");
        if (presetType != null) {
            int pi = typeValues.indexOf(presetType);
            if (pi >= 0) type.setSelection(pi);
        }

        // Both warehouse spinners show the same names in warehouses order, each with its own
        // adapter.
        warehouses = store.warehouses();
        List<String> whNames = new ArrayList<>();
        for (Store.Warehouse w : warehouses) whNames.add(w.name);
        ArrayAdapter<String> whAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, whNames);
        whFrom.setAdapter(whAdapter);
        whTo.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, whNames));

        whFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Changing the source warehouse recomputes per-line stock (only in inventory mode)
                // and redraws before saving.
                refreshStocks();
                if (adapter != null) adapter.notifyDataSetChanged();
                autoSave();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        whTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { autoSave(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        btnScan.setOnClickListener(v -> startScan());

        // ✏️ — ручной ввод цифровой клавиатурой
        findViewById(R.id.btnKeypad).setOnClickListener(v ->
                NumericKeypad.show(this, "Введите ШК", scan.getText().toString(), false, val -> {
                    scan.setText(val);
                    addByQuery(val);
                    scan.setText("");
                }));

        // Enter/Done в поле скана — поиск товара; программная клавиатура после ввода прячется.
        scan.setOnEditorActionListener((v, actionId, event) -> {
            // Only the ACTION_DOWN of a hardware Enter counts; the matching key-up is consumed
            // here and does not add the product a second time.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
            boolean enterKey = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                    || enterKey) {
                // Ошибки матчинга НЕ закрывают приложение — тост с причиной, поле очищается.
                try {
                    addByQuery(v.getText().toString().trim());
                } catch (Exception e) {
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // The field is cleared whether or not lookup succeeded, so the next scan starts
                // empty.
                v.setText("");
                SoftKeyboard.suppress(scan);
                // Returning true consumes the editor action.
                return true;
            }
            return false;
        });
        // ⌨ — показать программную клавиатуру
        findViewById(R.id.btnKeyboard).setOnClickListener(v -> SoftKeyboard.show(scan));
        // In scanner mode the scanned text arrives as typed characters followed by Enter, which
        // the editor action listener above handles.
        if ("scanner".equals(Prefs.inputMode(this, "document"))) {
            // Режим сканера — фокус в поле, клава спрятана.
            scan.requestFocus();
            SoftKeyboard.suppress(scan);
        }

        btnSave.setOnClickListener(v -> saveWithoutClosing());
        btnSend.setOnClickListener(v -> sendDocument());

        // Какой документ правим сейчас
        editDocId = getIntent().getStringExtra("docId");
        changeMode = getIntent().getBooleanExtra("changeMode", false);
        // For an existing document the form is filled here, after all spinners have adapters.
        if (editDocId != null) loadDocument();
        // The baseline is taken after loading so that spinner selection callbacks arriving later
        // find an unchanged signature and write nothing.
        lastSavedSignature = stateSignature();
        loading = false;
    }

    // ── Автосохранение ───────────────────────────────────────────────────

    @Override
    protected void onPause() {
        // Сохраняет форму при уходе с экрана; после явной отправки (suppressAutoSave) не сохраняет.
        autoSaveHandler.removeCallbacks(autoSaveTask);
        // The pending debounced save is cancelled and replaced by an immediate one, so text typed
        // less than 500 ms ago is not lost.
        if (!suppressAutoSave) autoSave();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Keeps a pending autoSave from firing after the activity is destroyed.
        autoSaveHandler.removeCallbacks(autoSaveTask);
        super.onDestroy();
    }

    private void loadDocument() {
        Store.Doc d = store.documentById(editDocId);
        // Without this flag, onPause would call autoSave, which with a non-null editDocId would
        // write an empty document under the missing id.
        if (d == null) { suppressAutoSave = true; finish(); return; }
        // A kind not in the permitted list leaves the current selection unchanged.
        int ti = typeValues.indexOf(d.type);
        if (ti >= 0) type.setSelection(ti);
        for (int i = 0; i < warehouses.size(); i++)
            if (warehouses.get(i).guid.equals(d.warehouseFrom)) { whFrom.setSelection(i); break; }
        if (d.warehouseTo != null && !d.warehouseTo.isEmpty())
            for (int i = 0; i < warehouses.size(); i++)
                if (warehouses.get(i).guid.equals(d.warehouseTo)) { whTo.setSelection(i); break; }
        // Null or empty status is treated as "draft"; this value is written back by autoSave in
        // change mode.
        editDocStatus = (d.status == null || d.status.isEmpty()) ? "draft" : d.status;
        int pi = 0; // 0 = «— без контрагента —»
        for (int i = 0; i < partnersList.size(); i++)
            if (partnersList.get(i).guid.equals(d.partnerGuid)) { pi = i + 1; break; }
        partner.setSelection(pi);
        comment.setText(d.comment == null ? "" : d.comment);
        lines.clear();
        // Lines are replaced from the store rather than appended, so loading twice would not
        // duplicate them.
        lines.addAll(store.documentLines(editDocId));
        // Runs after the type selection above so currentType already reports the loaded kind and
        // inventory stocks are filled.
        refreshStocks();
        updateInventoryView();
        adapter.notifyDataSetChanged();
        setTitle(changeMode ? "Изменение документа" : "Редактирование документа");
    }


    private void startScan() {
        String mode = Prefs.inputMode(this, "document");
        // Scanner mode opens no camera; it only focuses the field and waits for the editor action.
        if ("scanner".equals(mode)) {
            // Режим TSD/внешнего сканера: факт сканирования придёт как «ввод клавиатуры + Enter».
            scan.requestFocus();
            Toast.makeText(this, "Наведите сканер ШК на товар", Toast.LENGTH_SHORT).show();
            return;
        }
        // Manual mode opens the keypad with an empty start value, unlike the pencil button, which
        // starts from the field text.
        if ("manual".equals(mode)) {
            NumericKeypad.show(this, "Введите ШК", "", false, val -> {
                scan.setText(val);
                addByQuery(val);
                scan.setText("");
            });
            return;
        }
        // camera — встроенный сканер камеры (по умолчанию)
        ScanOptions opts = new ScanOptions();
        opts.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
        opts.setPrompt("Сканируйте товар");
        opts.setBeepEnabled(false);
        opts.setOrientationLocked(false);
        scanLauncher.launch(opts);
    }

    /** Ищет товар по ШК, затем общим поиском по запросу, и добавляет его в строки. */
    private void addByQuery(String q) {
        if (q == null) return;
        String query = q.trim();
        // Null, empty or whitespace-only input is ignored without feedback.
        if (query.isEmpty()) return;
        Store.Product p = store.productByBarcode(query);
        // An exact barcode match is added with the query kept as the line barcode and skips every
        // dialog.
        if (p != null) { addProduct(p, query); return; }
        // По ШК не нашли — ищем общим поиском
        List<Store.Product> hits = store.search(query, 30);
        if (hits.isEmpty()) {
            // Не автопривязываем «наугад»: открываем общий поиск, оператор сам выбирает
            // нужный товар — привязка только подтверждённым выбором.
            ProductSearchDialog.show(this, store, query, chosen -> matchProduct(chosen, query));
        } else if (hits.size() == 1) {
            // A single hit skips the choice list but still passes through matchProduct.
            matchProduct(hits.get(0), query);
        } else {
            String[] names = new String[hits.size()];
            for (int i = 0; i < hits.size(); i++) {
                Store.Product h = hits.get(i);
                // Labels use the same "name (code)" format as the partner spinner.
                names[i] = h.name + (h.code != null && !h.code.isEmpty() ? " (" + h.code + ")" : "");
            }
            new AlertDialog.Builder(this).setTitle("Выберите товар")
                    .setItems(names, (d, which) -> matchProduct(hits.get(which), query)).show();
        }
    }

    private void matchProduct(Store.Product p, String q) {
        // Запрос похож на ШК, но ни к одному товару не привязан → спросить, привязать ли его к товару
        if (BarcodeBinder.isBarcodeLike(q) && store.productByBarcode(q) == null) {
            new AlertDialog.Builder(this)
                    .setTitle("ШК не найден")
                    .setMessage("Привязать ШК " + q + " к товару «" + p.name + "»?")
                    .setPositiveButton("Привязать", (d, w) -> {
                        BarcodeBinder.bind(this, store, p.guid, q);
                        addProduct(p, q);
                    })
                    .setNeutralButton("Без привязки", (d, w) -> addProduct(p, ""))
                    .setNegativeButton("Отмена", null).show();
        } else {
            // A query that is not barcode-like, or one already bound to some product, adds the
            // line with an empty barcode.
            addProduct(p, "");
        }
    }

    private void addProduct(Store.Product p, String barcode) {
        Feedback.found(this);
        // A product already present is never added twice: its first matching line gains 1 (e.g. 2
        // → 3) and the barcode argument is not recorded for it.
        for (int i = 0; i < lines.size(); i++) {
            Store.Line l = lines.get(i);
            if (!l.productGuid.equals(p.guid))
                continue;
            l.qty += 1;
            highlighted = l;
            adapter.notifyDataSetChanged();
            scrollToTop(i);
            autoSave();
            return;
        }
        Store.Line l = new Store.Line();
        l.productGuid = p.guid;
        l.name = p.name;
        l.unit = p.unit;
        l.qty = 1;
        // Price is 0 for inventory or when the product price is not positive; the negated
        // comparison also yields 0 for NaN. E.g. price 120.5 gives 120.5 on a receipt but 0 on a
        // recount.
        l.price = ("inventory".equals(currentType()) || !(p.price > 0)) ? 0 : p.price;
        l.barcode = barcode == null ? "" : barcode;
        // Stock is fetched only for inventory, from the currently selected source warehouse.
        l.stock = "inventory".equals(currentType()) ? stockAtSelectedWarehouse(p.guid) : 0;
        lines.add(l);
        highlighted = l;
        adapter.notifyDataSetChanged();
        // The new line is appended at the end, so the list scrolls that last row to the top.
        scrollToTop(lines.size() - 1);
        autoSave();
    }

    private String currentType() {
        int i = type.getSelectedItemPosition();
        // An empty string when nothing is selected, so every kind comparison in the class fails.
        return i >= 0 && i < typeValues.size() ? typeValues.get(i) : "";
    }

    private double stockAtSelectedWarehouse(String productGuid) {
        if (warehouses.isEmpty())
            return 0;
        int wi = whFrom.getSelectedItemPosition();
        return wi >= 0 && wi < warehouses.size()
                ? store.stockAt(warehouses.get(wi).guid, productGuid) : 0;
    }

    private void refreshStocks() {
        // Outside inventory, line stock values are left as they are.
        if (!"inventory".equals(currentType()))
            return;
        for (Store.Line l : lines)
            l.stock = stockAtSelectedWarehouse(l.productGuid);
    }

    private void updateInventoryView() {
        boolean inventory = "inventory".equals(currentType());
        if (inventoryHeader != null)
            inventoryHeader.setVisibility(inventory ? View.VISIBLE : View.GONE);
        if (inventory)
            refreshStocks();
    }

    private void scrollToTop(int position) {
        if (list.getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        else
            list.scrollToPosition(position);
    }

    /** GUID выбранного контрагента для текущего вида документа ("" если вид без партнёра). */
    private String selectedPartnerGuid(String t) {
        boolean isSale = "customer_order".equals(t) || "sale".equals(t);
        // Only customer_order and sale carry a partner; every other kind returns "" whatever the
        // spinner shows.
        if (!isSale) return "";
        int pi = partner.getSelectedItemPosition();
        // Position 0 is the placeholder; e.g. position 3 maps to partnersList.get(2).
        if (pi <= 0 || pi - 1 >= partnersList.size()) return "";
        return partnersList.get(pi - 1).guid;
    }

    // ── Автосохранение ───────────────────────────────────────────────────

    /** Полный «снимок» формы — если отличается от сохранённого при прошлом autoSave, сохраняем. */
    private String stateSignature() {
        int ti = type.getSelectedItemPosition();
        String t = (ti >= 0 && ti < typeValues.size()) ? typeValues.get(ti) : "";
        int wi = whFrom.getSelectedItemPosition();
        String fromGuid = (wi >= 0 && wi < warehouses.size()) ? warehouses.get(wi).guid : "";
        String toGuid = "";
        // The destination warehouse counts only for transfer, so moving that spinner in other
        // kinds does not trigger a write.
        if ("transfer".equals(t)) {
            int toWi = whTo.getSelectedItemPosition();
            if (toWi >= 0 && toWi < warehouses.size()) toGuid = warehouses.get(toWi).guid;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(t).append('|')
          .append(fromGuid).append('|')
          .append(toGuid).append('|')
          .append(selectedPartnerGuid(t)).append('|')
          .append(comment.getText().toString());
        for (Store.Line l : lines)
            sb.append('|').append(l.productGuid).append(':').append(l.qty).append(':').append(l.price);
        return sb.toString();
    }

    /** Откладывает autoSave на 500мс — чтобы не нагружать БД на каждый символ комментария. */
    private void scheduleAutoSave() {
        // Nothing is scheduled during initial loading.
        if (loading) return;
        // Each call pushes the timer back, so the save runs 500 ms after the last change.
        autoSaveHandler.removeCallbacks(autoSaveTask);
        autoSaveHandler.postDelayed(autoSaveTask, 500);
    }

    /** Тихое автосохранение формы. При ошибке — не закрывает окно, показывает тост. */
    private boolean autoSave() {
        // false means nothing was written; saveWithoutClosing relies on it to decide whether to
        // show its toast.
        if (loading || suppressAutoSave) return false;
        if (warehouses.isEmpty() || typeValues.isEmpty()) return false;
        // A new document with no lines is never created, but an existing one is still saved after
        // all its lines are removed.
        if (lines.isEmpty() && editDocId == null) return false; // новый пустой — не сохраняем
        int tp = type.getSelectedItemPosition();
        if (tp < 0 || tp >= typeValues.size()) return false;
        int fp = whFrom.getSelectedItemPosition();
        if (fp < 0 || fp >= warehouses.size()) return false;

        String sig = stateSignature();
        // An unchanged form returns true without writing, so the Save button still reports
        // success.
        if (sig.equals(lastSavedSignature)) return true; // изменений нет — не пишем повторно

        String t = typeValues.get(tp);
        String from = warehouses.get(fp).guid;
        String to = "";
        if ("transfer".equals(t)) {
            int toPos = whTo.getSelectedItemPosition();
            if (toPos >= 0 && toPos < warehouses.size()) to = warehouses.get(toPos).guid;
        }
        String partnerGuid = selectedPartnerGuid(t);
        // В режиме изменения сохраняем текущий статус документа, иначе это всегда черновик.
        String statusForSave = changeMode ? editDocStatus : "draft";
        int modeFlag = changeMode ? 1 : 0;
        try {
            // The first successful save may assign editDocId, so later saves address the same
            // record.
            saveDocumentInternal(t, from, to, partnerGuid, statusForSave, modeFlag);
            // Updated only after a successful write, so a failed save is retried on the next
            // change or pause.
            lastSavedSignature = sig;
            if (!autoSaveNoticeDone) {
                autoSaveNoticeDone = true;
                Toast.makeText(this, changeMode
                        ? "Изменения сохраняются локально"
                        : "Черновик сохраняется автоматически", Toast.LENGTH_SHORT).show();
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка автосохранения: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** Единое место записи состояния формы в БД — autoSave и saveWithoutClosing оба идут сюда. */
    private void saveDocumentInternal(String t, String from, String to,
                                      String partnerGuid, String status, int modeFlag) {
        // The id is created lazily on the first write and kept for the rest of the activity.
        if (editDocId == null) editDocId = UUID.randomUUID().toString();
        store.saveDocument(editDocId, t, from, to, partnerGuid,
                comment.getText().toString(), status, modeFlag, lines);
    }

    /** Кнопка «Сохранить». Сохраняет локально, не закрывает экран и не запускает синхронизацию. */
    private void saveWithoutClosing() {
        if (lines.isEmpty()) { Toast.makeText(this, "Добавьте хотя бы один товар", Toast.LENGTH_SHORT).show(); return; }
        if (warehouses.isEmpty()) { Toast.makeText(this, "Нет складов — выполните синхронизацию", Toast.LENGTH_LONG).show(); return; }
        // Тот же путь что и автосаве — сигнатура обновляется, чтобы onPause/последующий
        // autoSave не перезаписали это состояние повторно.
        autoSaveHandler.removeCallbacks(autoSaveTask);
        // No toast when autoSave declines, e.g. when no kind or source warehouse is selected.
        if (autoSave())
            Toast.makeText(this, changeMode ? "Изменения сохранены локально" : "Документ сохранён", Toast.LENGTH_SHORT).show();
    }

    private void sendDocument() {
        if (lines.isEmpty()) {
            Toast.makeText(this, "Добавьте хотя бы один товар", Toast.LENGTH_SHORT).show();
            return;
        }
        if (warehouses.isEmpty()) {
            Toast.makeText(this, "Нет складов — выполните синхронизацию", Toast.LENGTH_LONG).show();
            return;
        }
        // В режиме изменения — сразу повторная отправка без окна подтверждения.
        if (changeMode && editDocId != null) {
            resendDocument();
            return;
        }
        // The normal path stores the document as a draft with mode flag 0 and then synchronises.
        saveAndClose("draft", 0, true);
    }

    /** Добавляет к строке введённое количество (суммирует, не заменяет). */
    private void addToLine(Store.Line line) {
        NumericKeypad.show(this, "Сколько добавить?", "", true, val -> {
            try {
                // A comma decimal separator is accepted; a non-positive amount is ignored and
                // unparsable input is dropped by the catch.
                double add = Double.parseDouble(val.replace(',', '.'));
                if (add <= 0) return;
                // Rounded to three decimals, e.g. 0.1 + 0.2 = 0.30000000000000004, ×1000 rounds to
                // 300, giving 0.3.
                line.qty = Math.round((line.qty + add) * 1000) / 1000.0;
                adapter.notifyDataSetChanged();
                autoSave();
            } catch (NumberFormatException ignored) {}
        });
    }

    private void showLineEditDialog(Store.Line line) {
        // The quantity field is labelled "Факт" in inventory; the price field is shown only
        // outside inventory.
        boolean inventory = "inventory".equals(currentType());
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 16, 32, 0);

        EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setHint(inventory ? "Факт" : "Количество");
        et.setText(String.valueOf(line.qty));
        // Not focusable, so a tap opens NumericKeypad instead of the system keyboard.
        et.setFocusable(false);
        et.setOnClickListener(v -> NumericKeypad.show(this,
                inventory ? "Факт" : "Количество", et.getText().toString(), true, et::setText));
        form.addView(et);

        EditText etPrice = null;
        if (!inventory) {
            etPrice = new EditText(this);
            etPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etPrice.setHint("Цена");
            etPrice.setText(String.valueOf(line.price));
            etPrice.setFocusable(false);
            final EditText priceField = etPrice;
            etPrice.setOnClickListener(v -> NumericKeypad.show(this,
                    "Цена", priceField.getText().toString(), true, priceField::setText));
            form.addView(etPrice);
        }
        // A final copy for the lambda; null in inventory mode.
        final EditText pf = etPrice;

        new AlertDialog.Builder(this)
                .setTitle(line.name)
                .setView(form)
                .setPositiveButton("OK", (dialog, which) -> {
                    try {
                        // Unparsable text keeps the old quantity; unlike addToLine the value
                        // replaces it as typed, without rounding.
                        line.qty = Double.parseDouble(et.getText().toString().replace(',', '.'));
                    } catch (Exception ignored) {}
                    if (pf != null) {
                        try {
                            line.price = Double.parseDouble(pf.getText().toString().replace(',', '.'));
                        } catch (Exception ignored) {}
                    } else {
                        // Inventory lines always carry price 0, matching addProduct.
                        line.price = 0;
                    }
                    adapter.notifyDataSetChanged();
                    autoSave();
                })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Writes through store.saveDocument directly, bypassing the signature check in autoSave, and
     * uses a fresh UUID when no id exists yet.
     */
    private void saveAndClose(String status, int modeFlag, boolean syncAfter) {
        if (lines.isEmpty()) {
            Toast.makeText(this, "Добавьте хотя бы один товар", Toast.LENGTH_SHORT).show();
            return;
        }
        if (warehouses.isEmpty()) {
            Toast.makeText(this, "Нет складов — выполните синхронизацию", Toast.LENGTH_LONG).show();
            return;
        }
        int ti = type.getSelectedItemPosition();
        String t = typeValues.get(ti);
        String from = warehouses.get(whFrom.getSelectedItemPosition()).guid;
        String to = "transfer".equals(t) ? warehouses.get(whTo.getSelectedItemPosition()).guid : "";
        String partnerGuid = "";
        // Same partner rule as selectedPartnerGuid: only customer_order and sale, with position 0
        // meaning none.
        if ("customer_order".equals(t) || "sale".equals(t)) {
            int pi = partner.getSelectedItemPosition();
            if (pi > 0 && pi - 1 < partnersList.size())
                partnerGuid = partnersList.get(pi - 1).guid;
        }
        String docId = editDocId == null ? UUID.randomUUID().toString() : editDocId;
        store.saveDocument(docId, t, from, to, partnerGuid, comment.getText().toString(), status,
                modeFlag, lines);
        // With the signature refreshed, an onPause before the sync callback finds no change and
        // writes nothing.
        lastSavedSignature = stateSignature(); // форма сохранена — автосохранение не дёргать повторно
        if (syncAfter) {
            // The callback is posted to the UI thread because it shows a toast and finishes; the
            // activity closes whatever the sync result.
            Sync.syncAll(this, (msg, ok) -> runOnUiThread(() -> {
                // Set before finish so the onPause that follows does not save again.
                suppressAutoSave = true;
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                finish();
            }));
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // «Отправить повторно» — только для документа в режиме «Изменения»
        if (editDocId != null && changeMode) menu.add(0, 2, 0, "Отправить повторно");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation just closes; onPause still autosaves on the way out.
            finish();
            return true;
        }
        if (item.getItemId() == 2) {
            new AlertDialog.Builder(this)
                    .setTitle("Отправить повторно?")
                    .setMessage("Изменённый документ будет отправлен в 1С заново.")
                    .setPositiveButton("Отправить", (d, w) -> resendDocument())
                    .setNegativeButton("Отмена", null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Повторная отправка изменённого документа напрямую в 1С. */
    private void resendDocument() {
        // Builds the payload from the current form, sends it off the main thread, and on success
        // stores the document locally as "queued" with mode flag 1 before closing.
        if (editDocId == null) return;
        if (lines.isEmpty()) {
            Toast.makeText(this, "Добавьте хотя бы один товар", Toast.LENGTH_SHORT).show();
            return;
        }
        if (warehouses.isEmpty()) {
            Toast.makeText(this, "Нет складов — выполните синхронизацию", Toast.LENGTH_LONG).show();
            return;
        }
        int ti = type.getSelectedItemPosition();
        // Returns silently when no kind is selected, since the payload needs one.
        if (ti < 0 || ti >= typeValues.size()) return;
        String t = typeValues.get(ti);
        String from = warehouses.get(whFrom.getSelectedItemPosition()).guid;
        String to = "transfer".equals(t) ? warehouses.get(whTo.getSelectedItemPosition()).guid : "";
        String partnerGuid = selectedPartnerGuid(t);
        // A local copy that shadows the field, captured as text for the background thread.
        String comment = this.comment.getText().toString();
        try {
            // Payload shape:
            // {"type":"transfer","warehouseFrom":"W1","warehouseTo":"W2","partnerGuid":"","comment":"","lines":[{"productGuid":"G1","quantity":2.0,"price":0.0}]}.
            JSONObject doc = new JSONObject();
            doc.put("type", t);
            doc.put("warehouseFrom", from);
            doc.put("warehouseTo", to);
            doc.put("partnerGuid", partnerGuid);
            doc.put("comment", comment);
            JSONArray arr = new JSONArray();
            for (Store.Line l : lines) {
                JSONObject li = new JSONObject();
                li.put("productGuid", l.productGuid);
                li.put("quantity", l.qty);
                li.put("price", l.price);
                arr.put(li);
            }
            doc.put("lines", arr);
            // The network call runs on a plain thread; every UI or store update is posted back
            // with runOnUiThread.
            new Thread(() -> {
                try {
                    Api.resendDocument(getApplicationContext(), editDocId, doc);
                    runOnUiThread(() -> {
                        // Отправлено — локально помечаем queued; статус обновится при следующем обмене.
                        store.saveDocument(editDocId, t, from, to, partnerGuid, comment,
                                "queued", 1, lines);
                        // Keeps onPause from overwriting the "queued" status with editDocStatus
                        // through autoSave.
                        suppressAutoSave = true;
                        Toast.makeText(this, "Отправлено в 1С — обновится при следующем обмене",
                                Toast.LENGTH_LONG).show();
                        finish();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        // Сохраняем текущее состояние локально.
                        autoSave();
                        Toast.makeText(this, "Ошибка повторной отправки: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Список строк документа с кнопкой удаления. */
    class LineAdapter extends RecyclerView.Adapter<LineAdapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            /**
             * stock, book and deviation are visible only for inventory; details is always hidden.
             */
            TextView name, qty, details, stock, book, deviation;
            Button remove;

            VH(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                qty = v.findViewById(R.id.qty);
                details = v.findViewById(R.id.details);
                stock = v.findViewById(R.id.stock);
                book = v.findViewById(R.id.book);
                deviation = v.findViewById(R.id.deviation);
                remove = v.findViewById(R.id.btnRemove);
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup p, int t) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_line, p, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int i) {
            Store.Line l = lines.get(i);
            h.name.setText(l.name);
            h.qty.setText(DocumentsActivity.fmtQty(l.qty));
            boolean inventory = "inventory".equals(currentType());
            if (inventory) {
                // Deviation is counted minus stock, e.g. qty 5 with stock 7 gives -2 in red;
                // values within 0.0001 count as equal and show "—" in gray.
                double deviation = l.qty - l.stock;
                boolean different = Math.abs(deviation) > 0.0001;
                h.stock.setVisibility(View.VISIBLE);
                h.book.setVisibility(View.VISIBLE);
                h.deviation.setVisibility(View.VISIBLE);
                h.stock.setText(DocumentsActivity.fmtQty(l.stock));
                h.book.setText(DocumentsActivity.fmtQty(l.stock));
                h.deviation.setText(different ? DocumentsActivity.fmtQty(deviation) : "—");
                h.deviation.setTextColor(ContextCompat.getColor(DocumentActivity.this,
                        different ? R.color.red : R.color.gray));
            } else {
                h.stock.setVisibility(View.GONE);
                h.book.setVisibility(View.GONE);
                h.deviation.setVisibility(View.GONE);
            }
            h.details.setVisibility(View.GONE);
            // Only the highlighted line gets the colour; every other row is reset because views
            // are recycled.
            h.itemView.setBackgroundColor(l == highlighted ? 0xFFFFF59D : Color.TRANSPARENT);
            h.remove.setOnClickListener(v -> {
                // The position is read at click time, not the bound i, because removals shift
                // rows; an out-of-range or -1 position is ignored.
                int p = h.getAdapterPosition();
                if (p >= 0 && p < lines.size()) {
                    lines.remove(p);
                    notifyDataSetChanged();
                    // Removing the last line of a new document writes nothing, because autoSave
                    // skips new documents without lines.
                    autoSave();
                }
            });

            // Тап по строке: в пересчёте при факте больше 1 — добавить или заменить;
            // иначе — правка количества и цены.
            h.itemView.setOnClickListener(v -> {
                int p = h.getAdapterPosition();
                if (p < 0) return;
                Store.Line line = lines.get(p);
                // A quantity of exactly 1 (a single scan) goes straight to editing; e.g. 3 offers
                // "Добавить", which sums via addToLine, or "Заменить", which replaces via
                // showLineEditDialog.
                if ("inventory".equals(currentType()) && line.qty > 1.0001) {
                    new AlertDialog.Builder(DocumentActivity.this)
                            .setTitle("Факт уже " + DocumentsActivity.fmtQty(line.qty))
                            .setMessage("Добавить количество к существующему или заменить?")
                            .setPositiveButton("Добавить", (d, w) -> addToLine(line))
                            .setNeutralButton("Заменить", (d, w) -> showLineEditDialog(line))
                            .setNegativeButton("Отмена", null).show();
                } else {
                    showLineEditDialog(line);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count always follows the live lines list.
            return lines.size();
        }
    }
}
