/*
 * Shows one 1C document's lines with warehouse stock, accounted quantity, entered fact and
 * deviation, and lets the user enter facts by barcode or by keypad. Barcodes from the text field,
 * the on-screen keypad or the camera all go into applyScan. applyScan finds a product and then
 * adds to a line's fact, adds a new line (inventory only), or offers a choice dialog. Every fact
 * change rounds to three decimals, sets deviation to fact minus qty, saves through
 * store.updateLineFact and refreshes the summary. The activity and its adapter share the lines
 * list, highlighted and doc. Inventory documents also get fact sending and fact reset, while
 * read-only types hide all input.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Экран документа 1С.
 * Сканер ШК с искалкой/диалогом, +1 к уже введённому и редактируемый факт;
 * в пересчёте недостающие товары досоздаются строкой. Заказы покупателя,
 * продажи и чеки ККМ только просматриваются.
 */
public class OnecDocumentActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used for every lookup and write on this screen.
     */
    private Store store;
    private RecyclerView list;
    private TextView summary;
    private EditText scan;

    /**
     * Loaded once in onCreate; its factSum, deviationSum and quantitySum are changed in memory as
     * lines change.
     */
    private Store.Doc doc;
    private String docId;
    /**
     * In-memory copy of the document lines; adapter positions and findLineIndex results are
     * indexes into this list.
     */
    private final List<Store.Line> lines = new ArrayList<>();
    /**
     * Matched by lineNo in onBindViewHolder to tint the row changed most recently.
     */
    private Store.Line highlighted; // последняя обновлённая строка
    private OnecLineAdapter adapter;
    /**
     * Set once in onCreate; checked when each row is bound so that the fact field is disabled for
     * view-only types.
     */
    private boolean readOnlyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onec_document);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Документ 1С");
        }

        store = new Store(this);
        list = findViewById(R.id.list);
        summary = findViewById(R.id.summary);
        scan = findViewById(R.id.scan);
        FieldClear.attach(scan);

        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OnecLineAdapter();
        list.setAdapter(adapter);

        docId = getIntent().getStringExtra("docId");
        // Without an id nothing can be loaded; the early return stops the code below from
        // dereferencing a null doc.
        if (docId == null) { finish(); return; }
        doc = store.documentById(docId);
        if (doc == null) {
            Toast.makeText(this, "Документ не найден", Toast.LENGTH_SHORT).show();
            finish(); return;
        }
        // Заказ покупателя, продажа и чеки ККМ: только просмотр состава, без ввода факта.
        readOnlyType = "customer_order".equals(doc.type)
                || "sale".equals(doc.type)
                || "kkm_receipt".equals(doc.type)
                || "kkm_return".equals(doc.type);
        // View-only types lose every input control, so applyScan cannot be reached from the UI.
        if (readOnlyType) {
            findViewById(R.id.scan).setVisibility(View.GONE);
            findViewById(R.id.btnScan).setVisibility(View.GONE);
            findViewById(R.id.btnKeypad).setVisibility(View.GONE);
            findViewById(R.id.hint).setVisibility(View.GONE);
        }

        TextView header = findViewById(R.id.header);
        // An empty or missing number shows a placeholder instead of a blank header.
        String numStr = (doc.number != null && !doc.number.isEmpty()) ? doc.number : "(без номера)";
        header.setText(DocumentsActivity.typeTitle(doc.type) + "  " + numStr);

        lines.addAll(store.documentLines(docId));
        // Stock comes from the document's warehouse; a line gets 0 when the warehouse GUID is null
        // or empty.
        for (Store.Line l : lines) {
            l.stock = (doc.warehouseGuid != null && !doc.warehouseGuid.isEmpty())
                    ? store.stockAt(doc.warehouseGuid, l.productGuid) : 0;
        }
        adapter.notifyDataSetChanged();
        updateSummary();

        scan.setOnEditorActionListener((v, actionId, event) -> {
            // Takes IME Done/Search actions or an Enter key-down. The matching key-up is consumed
            // without a scan, so one Enter press gives only one scan.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
            boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                    || enterKey) {
                // A failing lookup shows only a toast; the field is still cleared below, ready for
                // the next code.
                try {
                    applyScan(scan.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Clearing and hiding the keyboard after every scan keeps the next code from being
                // appended to the previous one.
                scan.setText("");
                SoftKeyboard.suppress(scan);
                return true;
            }
            return false;
        });

        findViewById(R.id.btnKeyboard).setOnClickListener(v -> SoftKeyboard.show(scan));
        findViewById(R.id.btnScan).setOnClickListener(v -> startScan());
        // The keypad path mirrors the Enter path, but it has no try/catch around applyScan.
        findViewById(R.id.btnKeypad).setOnClickListener(v -> NumericKeypad.show(
                this, "Введите штрихкод", scan.getText().toString(), false, typed -> {
                    scan.setText(typed);
                    applyScan(typed);
                    scan.setText("");
                }));

        // Пересчёт → кнопка отправки факта в 1С.
        Button btnSend = findViewById(R.id.btnSend);
        // The send button appears only for inventory documents; sendFact checks the type again.
        if ("inventory".equals(doc.type)) {
            btnSend.setVisibility(View.VISIBLE);
            btnSend.setOnClickListener(v -> sendFact(btnSend));
        }

        // In scanner mode the field gets focus without the soft keyboard, so key input from the
        // scanner lands in it directly.
        if ("scanner".equals(Prefs.inputMode(this, "onec"))) {
            scan.requestFocus();
            SoftKeyboard.suppress(scan);
        }
    }

    /** Отправляет факт пересчёта в 1С в фоновом потоке. */
    private void sendFact(Button btn) {
        if (!"inventory".equals(doc.type)) return;
        // Drops a leading "1c:" prefix, so "1c:ABC" becomes "ABC". That id goes into the payload
        // and the API call, while markFactClean still gets the full docId.
        final String sourceId = docId.startsWith("1c:") ? docId.substring(3) : docId;
        try {
            // The payload is built on the UI thread from the current lines before the thread
            // starts. Null name, unit or number become empty strings.
            JSONObject j = new JSONObject();
            j.put("documentId", sourceId);
            j.put("type", doc.type);
            j.put("number", doc.number == null ? "" : doc.number);
            JSONArray arr = new JSONArray();
            for (Store.Line l : lines) {
                JSONObject o = new JSONObject();
                o.put("productGuid", l.productGuid);
                o.put("productName", l.name == null ? "" : l.name);
                o.put("unit", l.unit == null ? "" : l.unit);
                o.put("fact", l.fact);
                o.put("quantity", l.qty);
                arr.put(o);
            }
            j.put("lines", arr);
            // The button stays disabled until the background call ends, whether it succeeds or
            // fails, which blocks repeat sends.
            btn.setEnabled(false);
            new Thread(() -> {
                try {
                    Api.sendOnecFact(getApplicationContext(), sourceId, j);
                    // View and store updates are posted back to the UI thread. The fact is marked
                    // clean only after a successful send.
                    runOnUiThread(() -> {
                        store.markFactClean(docId);
                        btn.setEnabled(true);
                        Toast.makeText(this, "Факт отправлен в 1С (при следующем обмене)", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        btn.setEnabled(true);
                        Toast.makeText(this, "Ошибка отправки: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
        } catch (Exception e) {
            // Reached only when building the JSON throws. The button has not been disabled at that
            // point.
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void updateSummary() {
        // Adds up fact and deviation over all lines and counts lines with nonzero fact or
        // deviation. Example: facts 2, 0, 1.5 with qty 2, 1, 1 give fact 3.5, deviation −0.5, 2 of
        // 3 entered and 2 deviations.
        double fact = 0, dev = 0; int filled = 0, devCnt = 0;
        for (Store.Line l : lines) {
            fact += l.fact; dev += l.deviation;
            if (Math.abs(l.fact) > 1e-4) filled++;
            if (Math.abs(l.deviation) > 1e-4) devCnt++;
        }
        // These sums are kept on the in-memory doc only; this method does not save them.
        doc.factSum = fact; doc.deviationSum = dev;
        // A deviation total within 1e-4 of zero is shown as a dash.
        summary.setText("Учёт: " + DocumentsActivity.fmtQty(doc.quantitySum)
                + "   Факт: " + DocumentsActivity.fmtQty(fact)
                + "   Отклонение: " + (Math.abs(dev) < 1e-4 ? "—" : DocumentsActivity.fmtQty(dev))
                + "\nВведено: " + filled + " из " + lines.size() + "   расхождений: " + devCnt);
    }

    /** ШК: точное совпадение → строка документа; иначе — искалка/диалог выбора. */
    private void applyScan(String raw) {
        // Null or blank input is ignored with no feedback.
        if (raw == null) return;
        String bc = raw.trim();
        if (bc.isEmpty()) return;
        // An exact barcode match takes priority over text search.
        Store.Product byBarcode = store.productByBarcode(bc);
        if (byBarcode != null) {
            int idx = findLineIndex(byBarcode.guid);
            // For a product missing from the document, inventory offers to add a line with fact 1,
            // and other types only report it.
            if (idx < 0) {
                if ("inventory".equals(doc.type)) {
                    Feedback.found(this);
                    confirmAddProduct(byBarcode);
                } else {
                    Feedback.notFound(this);
                    Toast.makeText(this, "Товара нет в документе: " + byBarcode.name, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The product is already a line, so the repeat-scan rules in incrementLine apply.
            incrementLine(idx);
            return;
        }
        // Falls back to a search capped at 30 results and keeps only the products that already
        // have a line.
        List<Store.Product> matches = store.search(bc, 30);
        List<Store.Product> inDoc = new ArrayList<>();
        for (Store.Product p : matches) if (findLineIndex(p.guid) >= 0) inDoc.add(p);
        // When no match is in the document, inventory lists every match for adding. Other types,
        // or a search with no results, open ProductSearchDialog.
        if (inDoc.isEmpty()) {
            if ("inventory".equals(doc.type) && !matches.isEmpty()) {
                Feedback.found(this);
                String[] names = new String[matches.size()];
                for (int i = 0; i < matches.size(); i++) {
                    Store.Product p = matches.get(i);
                    // Each choice is labelled with the name, plus the code in parentheses when a
                    // code exists.
                    names[i] = p.name + ((p.code != null && !p.code.isEmpty()) ? " (" + p.code + ")" : "");
                }
                new AlertDialog.Builder(this)
                        .setTitle("Добавить в документ")
                        .setItems(names, (d, w) -> matchProduct(matches.get(w), bc))
                        .show();
                return;
            }
            ProductSearchDialog.show(this, store, bc, p -> matchProduct(p, bc));
            return;
        }
        // A single match already in the document is applied with no dialog.
        if (inDoc.size() == 1) { matchProduct(inDoc.get(0), bc); return; }
        String[] names = new String[inDoc.size()];
        for (int i = 0; i < inDoc.size(); i++) {
            Store.Product p = inDoc.get(i);
            names[i] = p.name + ((p.code != null && !p.code.isEmpty()) ? " (" + p.code + ")" : "");
        }
        new AlertDialog.Builder(this).setTitle("Выберите товар")
                .setItems(names, (d, w) -> matchProduct(inDoc.get(w), bc)).show();
    }

    /** Товар сопоставлен: если отсканирован ШК неизвестного — предлагаем привязать. */
    private void matchProduct(Store.Product p, String barcode) {
        // Offers to bind the input only when BarcodeBinder.isBarcodeLike accepts it and no product
        // owns it yet, so plain text searches are never offered.
        if (BarcodeBinder.isBarcodeLike(barcode) && store.productByBarcode(barcode) == null) {
            new AlertDialog.Builder(this).setTitle("ШК не найден")
                    .setMessage("Привязать ШК " + barcode + " к товару «" + p.name + "»?")
                    .setPositiveButton("Привязать", (d, w) -> {
                        // Binds first and then adds. "Без привязки" adds without binding, and
                        // "Отмена" does nothing.
                        BarcodeBinder.bind(this, store, p.guid, barcode);
                        addMatchedProduct(p);
                    })
                    .setNeutralButton("Без привязки", (d, w) -> addMatchedProduct(p))
                    .setNegativeButton("Отмена", null).show();
        } else {
            addMatchedProduct(p);
        }
    }

    private void addMatchedProduct(Store.Product p) {
        // An existing line gets the increment; a new line is possible only for inventory.
        int idx = findLineIndex(p.guid);
        if (idx >= 0) { incrementLine(idx); return; }
        // нет в документе: пересчёт досоздаёт строку
        if ("inventory".equals(doc.type)) {
            // Stock for the new line comes from the document's warehouse, or 0 when it has none.
            double stk = (doc.warehouseGuid != null && !doc.warehouseGuid.isEmpty())
                    ? store.stockAt(doc.warehouseGuid, p.guid) : 0;
            addProductToDoc(p, stk);
        } else {
            Feedback.notFound(this);
            Toast.makeText(this, "Факт вводится только для пересчёта", Toast.LENGTH_LONG).show();
        }
    }

    /** Пересчёт: товара нет в документе — спросить и досоздать строку. */
    private void confirmAddProduct(Store.Product p) {
        // The dialog shows warehouse stock and the starting fact of 1 before the user confirms.
        double stock = (doc.warehouseGuid != null && !doc.warehouseGuid.isEmpty())
                ? store.stockAt(doc.warehouseGuid, p.guid) : 0;
        String unit = (p.unit != null && !p.unit.isEmpty()) ? " " + p.unit : "";
        new AlertDialog.Builder(this)
                .setTitle("Добавить товар?")
                .setMessage(p.name + "\nУчёт: " + DocumentsActivity.fmtQty(stock) + unit + "\nФакт: 1")
                .setPositiveButton("Добавить", (d, w) -> addProductToDoc(p, stock))
                .setNegativeButton("Отмена", null).show();
    }

    private void addProductToDoc(Store.Product p, double stock) {
        // факт 1 — товар введён сканированием
        Store.Line l = store.addOnecLine(docId, p.guid, p.name, p.unit, stock, 1);
        // Copies the stock onto the returned line so that its row shows warehouse stock.
        l.stock = stock;
        lines.add(l);
        // Grows the accounted total by the new line's stock, so the summary's "Учёт" includes it.
        doc.quantitySum += stock;
        highlighted = l;
        adapter.notifyDataSetChanged();
        // The new line is always last, so it is scrolled to the top and highlighted.
        scrollToTop(lines.size() - 1);
        updateSummary();
        Feedback.found(this);
        Toast.makeText(this, "Добавлено: " + p.name, Toast.LENGTH_SHORT).show();
    }

    private int findLineIndex(String productGuid) {
        // Linear scan that returns the first line with this GUID, or −1. If GUIDs repeat, later
        // lines are never found.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).productGuid.equals(productGuid)) return i;
        return -1;
    }

    /** Повторное сканирование того же товара: если факт уже введён — уточнить; иначе +1. */
    private void incrementLine(int idx) {
        // Guards against the −1 "not found" index.
        if (idx < 0) return;
        Store.Line l = lines.get(idx);
        // An empty fact gets +1 at once. A fact of, say, 3 asks whether to add 1, add a typed
        // amount or cancel.
        if (Math.abs(l.fact) < 1e-4) { addFact(idx, 1); return; }
        new AlertDialog.Builder(this)
                .setTitle("Факт уже " + DocumentsActivity.fmtQty(l.fact))
                .setMessage("Добавить к существующему факту?")
                .setPositiveButton("+1", (d, w) -> addFact(idx, 1))
                .setNeutralButton("Другое количество", (d, w) -> NumericKeypad.show(this,
                        "Сколько добавить?", "", true, typed -> {
                            try {
                                // Accepts a comma as the decimal mark, so "2,5" becomes 2.5.
                                // Values of zero or less, and text that does not parse, are
                                // ignored.
                                double delta = Double.parseDouble(typed.replace(',', '.'));
                                if (delta > 0) addFact(idx, delta);
                            } catch (NumberFormatException ignored) { }
                        }))
                .setNegativeButton("Отмена", null).show();
    }

    /** Добавляет delta к факту строки и пересчитывает отклонение. */
    private void addFact(int idx, double delta) {
        Store.Line l = lines.get(idx);
        // Rounds away float drift, so 0.1 + 0.2 is stored as 0.3. With fact 3 and qty 5 the
        // deviation is −2.
        l.fact = round3(l.fact + delta);
        l.deviation = round3(l.fact - l.qty);
        // Saves by lineNo right away, so there is no separate save step.
        store.updateLineFact(docId, l.lineNo, l.fact, l.deviation);
        highlighted = l;
        // A full refresh is needed so the previously highlighted row loses its tint.
        adapter.notifyDataSetChanged();
        scrollToTop(idx);
        updateSummary();
        Feedback.found(this);
    }

    /** Тап по полю факта: если факт больше 1 — уточнить (добавить/заменить), иначе редактировать. */
    private void editFact(OnecLineAdapter.VH h, Store.Line l) {
        // The 1.0001 threshold sends a fact of exactly 1, as left by one scan, straight to the
        // editor without asking.
        if (Math.abs(l.fact) > 1.0001) {
            new AlertDialog.Builder(this)
                    .setTitle("Факт уже " + DocumentsActivity.fmtQty(l.fact))
                    .setMessage("Добавить количество к существующему или заменить?")
                    .setPositiveButton("Добавить", (d, w) ->
                            NumericKeypad.show(this, "Сколько добавить?", "", true, typed -> {
                                try {
                                    double delta = Double.parseDouble(typed.replace(',', '.'));
                                    // Only writes text into the field. The row's TextWatcher
                                    // parses, saves and recalculates. For example, fact 2 plus 0.5
                                    // shows "2.5".
                                    if (delta > 0) h.fact.setText(DocumentsActivity.fmtQty(l.fact + delta));
                                } catch (NumberFormatException ignored) { }
                            }))
                    .setNeutralButton("Заменить", (d, w) -> NumericKeypad.show(this,
                            "Новое количество", DocumentsActivity.fmtQty(l.fact), true,
                            typed -> h.fact.setText(typed)))
                    .setNegativeButton("Отмена", null).show();
        } else {
            NumericKeypad.show(this, "Факт: " + (l.name == null ? "" : l.name),
                    DocumentsActivity.fmtQty(l.fact), true, typed -> h.fact.setText(typed));
        }
    }

    /**
     * An offset of 0 puts the row at the top of the list instead of just scrolling it into view.
     */
    private void scrollToTop(int idx) {
        if (list.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(idx, 0);
        } else {
            list.scrollToPosition(idx);
        }
    }

    /**
     * Three input modes: focus the field for a hardware scanner, the keypad for "manual", and
     * otherwise the camera scanner.
     */
    private void startScan() {
        String mode = Prefs.inputMode(this, "onec");
        if ("scanner".equals(mode)) { scan.requestFocus();
            Toast.makeText(this, "Наведите сканер ШК на товар", Toast.LENGTH_SHORT).show(); return; }
        if ("manual".equals(mode)) {
            NumericKeypad.show(this, "Введите ШК", "", false,
                    typed -> { scan.setText(typed); applyScan(typed); scan.setText(""); });
            return;
        }
        // The camera accepts all barcode formats, with no beep and no locked orientation.
        ScanOptions o = new ScanOptions();
        o.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
        o.setPrompt("Сканируйте товар");
        o.setBeepEnabled(false);
        o.setOrientationLocked(false);
        scanLauncher.launch(o);
    }

    /**
     * Registered as a field initializer because AndroidX needs registration before the activity
     * starts. A cancelled scan returns null contents and is ignored. In continuous scan a code
     * that was counted with no dialog (the fact total grew) reopens the camera for the next one.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() != null) {
                    double factBefore = doc.factSum;
                    try { applyScan(result.getContents());
                        if (Prefs.continuousScan(this) && doc.factSum != factBefore) startScan(); }
                    catch (Exception e) { Toast.makeText(this, "Ошибка сканирования: " +
                            e.getMessage(), Toast.LENGTH_LONG).show(); }
                }
            });

    /**
     * Half-up rounding to three decimals: 2.34567 becomes 2346 thousandths, that is 2.346.
     */
    private static double round3(double v) { return Math.round(v * 1000.0) / 1000.0; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is what onOptionsItemSelected matches; only inventory documents get the reset
        // item.
        if ("inventory".equals(doc.type)) menu.add(0, 1, 0, "Сбросить факт");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        if (item.getItemId() == 1) {
            new AlertDialog.Builder(this).setTitle("Сбросить факт?")
                    .setMessage("Все значения факта станут 0, отклонения пересчитаются.")
                    .setPositiveButton("Сбросить", (d, w) -> resetFacts())
                    .setNegativeButton("Отмена", null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void resetFacts() {
        for (Store.Line l : lines) {
            // With fact 0 the deviation is −qty, so qty 4 gives −4. Each line is saved on its own.
            l.fact = 0; l.deviation = round3(-l.qty);
            store.updateLineFact(docId, l.lineNo, 0, l.deviation);
        }
        // Clears the highlight, since after a reset no line is the latest entry.
        highlighted = null;
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    // --- адаптер строк ---
    class OnecLineAdapter extends RecyclerView.Adapter<OnecLineAdapter.VH> {
        /**
         * Keeps the holder's current TextWatcher so that it can be detached when the holder is
         * rebound to another line.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView name, stock, qty, deviation; EditText fact; TextWatcher watcher;
            VH(@NonNull View v) {
                super(v);
                name = v.findViewById(R.id.name); stock = v.findViewById(R.id.stock);
                qty = v.findViewById(R.id.qty); fact = v.findViewById(R.id.fact);
                deviation = v.findViewById(R.id.deviation);
            }
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            // Inflates one row per holder; binding does all per-line work.
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_onec_line, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            // The line is captured by the watcher and click listener below, so each rebind must
            // replace both.
            Store.Line l = lines.get(pos);
            String unit = (l.unit != null && !l.unit.isEmpty()) ? " (" + l.unit + ")" : "";
            h.name.setText((l.name != null ? l.name : "") + unit);
            h.stock.setText(DocumentsActivity.fmtQty(l.stock));
            h.qty.setText(DocumentsActivity.fmtQty(l.qty));

            // снимаем прежний TextWatcher переиспользуемого холдера до setText
            if (h.watcher != null) h.fact.removeTextChangedListener(h.watcher);
            // The old watcher is already removed and the new one is not yet added, so this setText
            // does not trigger a save.
            h.fact.setText(DocumentsActivity.fmtQty(l.fact));
            // пересчёт факта и сохранение в БД по мере ввода
            h.watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
                // Empty text means 0, and text that does not parse is ignored. Text equal to the
                // current fact causes no write, so re-showing the same value does not save again.
                @Override public void afterTextChanged(Editable e) {
                    String s = e.toString().trim().replace(',', '.');
                    double v;
                    try { v = s.isEmpty() ? 0 : Double.parseDouble(s); }
                    catch (NumberFormatException ex) { return; }
                    v = round3(v);
                    if (Math.abs(v - l.fact) < 1e-4) return;
                    l.fact = v; l.deviation = round3(l.fact - l.qty);
                    store.updateLineFact(docId, l.lineNo, l.fact, l.deviation);
                    boolean dev = Math.abs(l.deviation) > 1e-4;
                    // Updates only this row's deviation view without notifying the adapter, which
                    // would rebind while the watcher is still running.
                    h.deviation.setText(dev ? DocumentsActivity.fmtQty(l.deviation) : "—");
                    h.deviation.setTextColor(ContextCompat.getColor(OnecDocumentActivity.this,
                            dev ? R.color.red : R.color.gray));
                    updateSummary();
                }
            };
            h.fact.addTextChangedListener(h.watcher);

            // ввод факта через кнопки калькулятора (поле не фокусируется/не вызывает системную клаву)
            h.fact.setFocusable(false); h.fact.setFocusableInTouchMode(false);
            // The field never gets focus; all editing goes through editFact and the keypad.
            h.fact.setCursorVisible(false);
            // Clicks open editFact with this holder, so the keypad result lands in this row's
            // field and reaches its watcher.
            h.fact.setOnClickListener(v -> editFact(h, l));
            // В документах только для просмотра факт не вводится — поле неактивно.
            if (readOnlyType) { h.fact.setEnabled(false); h.fact.setOnClickListener(null); }
            else h.fact.setEnabled(true);

            // Deviations beyond 1e-4 show in red, and the rest show a dash in gray.
            boolean dev = Math.abs(l.deviation) > 1e-4;
            h.deviation.setText(dev ? DocumentsActivity.fmtQty(l.deviation) : "—");
            h.deviation.setTextColor(ContextCompat.getColor(OnecDocumentActivity.this,
                    dev ? R.color.red : R.color.gray));
            // Only the row whose lineNo matches highlighted gets the highlight colour; every other
            // row is set transparent so recycled rows lose old tints.
            boolean hl = highlighted != null && highlighted.lineNo == l.lineNo;
            h.itemView.setBackgroundColor(hl ? 0xFFFFF59D : Color.TRANSPARENT);
        }

        /**
         * Row count always follows the shared lines list.
         */
        @Override public int getItemCount() { return lines.size(); }
    }
}
