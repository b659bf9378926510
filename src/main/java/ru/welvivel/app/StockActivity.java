/*
 * Shows the recorded stock of one warehouse as a searchable list where the user enters counted
 * quantities, then turns those counts into a stock-check document and runs a full sync. The
 * warehouse spinner and the search field both feed reload, which fetches up to 300 rows into rows.
 * The adapter binds from rows and writes each parsed count into facts, keyed by product GUID.
 * updateSummary compares facts against rows. Changing the warehouse clears facts, while changing
 * the search keeps them.
 */
package ru.welvivel.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StockActivity extends AppCompatActivity {

    private Store store;
    private Spinner warehouse;
    private EditText search;
    private TextView summary;
    private StockAdapter adapter;
    /**
     * Kept in the same order as the spinner names, so a spinner position indexes this list
     * directly.
     */
    private List<Store.Warehouse> warehouses = new ArrayList<>();
    /**
     * Current filtered result of Store.stockRows, replaced as a whole by reload and read by the
     * adapter and updateSummary.
     */
    private List<Store.StockRow> rows = new ArrayList<>();
    // productGuid -> введённый факт; остаётся при смене поиска, сбрасывается при смене склада
    private final Map<String, Double> facts = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        store = new Store(this);
        warehouse = findViewById(R.id.warehouse);
        search = findViewById(R.id.search);
        FieldClear.attach(search);
        summary = findViewById(R.id.summary);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StockAdapter();
        list.setAdapter(adapter);

        // Warehouses must be loaded before the search watcher and the first reload, because reload
        // and selectedWarehouse index warehouses by spinner position.
        loadWarehouses();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { reload(); }
        });
        findViewById(R.id.btnCreate).setOnClickListener(v -> createDocument());
        findViewById(R.id.btnKeypad).setOnClickListener(v -> NumericKeypad.show(this,
                "ШК или код товара", search.getText().toString(), false, s -> search.setText(s)));
        reload();
    }

    private void loadWarehouses() {
        warehouses = store.warehouses();
        List<String> names = new ArrayList<>();
        for (Store.Warehouse w : warehouses) names.add(w.name);
        warehouse.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        warehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Entered counts were compared against the previous warehouse's stock, so a
                // warehouse change drops them all before the rows are fetched again.
                facts.clear();
                reload();
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (store == null) return;
        // A sync may have created warehouses after onCreate found none, so the list is loaded
        // again while it is still empty.
        if (warehouses.isEmpty()) loadWarehouses();
        reload();
    }

    private String selectedWarehouse() {
        return warehouses.isEmpty() ? "" : warehouses.get(warehouse.getSelectedItemPosition()).guid;
    }

    private void reload() {
        if (warehouses.isEmpty()) {
            summary.setText("Нет складов — выполните синхронизацию");
            return;
        }
        // Each query returns at most 300 rows, so matching products beyond that limit can only be
        // counted after the search narrows the list.
        rows = store.stockRows(selectedWarehouse(), search.getText().toString(), 300);
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    private void updateSummary() {
        int deviations = 0;
        for (Store.StockRow row : rows) {
            Double fact = facts.get(row.productGuid);
            // The 0.0001 tolerance treats a count of 5 against a recorded 4.99995 as equal, while
            // a count of 3 against 5 is one deviation. Only rows currently listed are compared,
            // but facts.size() also includes counts kept from earlier searches.
            if (fact != null && Math.abs(fact - row.quantity) > 0.0001) deviations++;
        }
        summary.setText("Введено: " + facts.size() + "   расхождений: " + deviations);
    }

    /** Сформировать документ «Сверка остатков» из заполненных фактов и отправить. */
    private void createDocument() {
        if (facts.isEmpty()) {
            Toast.makeText(this, "Введите фактическое количество хотя бы по одному товару",
                    Toast.LENGTH_LONG).show();
            return;
        }
        List<Store.Line> lines = new ArrayList<>();
        // Lines come from all of the warehouse's rows, not only those listed, so a count kept in
        // facts for a product that the present search hides is written into the document too.
        for (Store.StockRow row : store.stockRows(selectedWarehouse(), "", Integer.MAX_VALUE)) {
            Double fact = facts.get(row.productGuid);
            if (fact == null) continue;
            Store.Line line = new Store.Line();
            line.productGuid = row.productGuid;
            line.name = row.name;
            line.qty = fact; // в «количество» кладём фактический остаток для сверки
            lines.add(line);
        }
        // Every entered count comes from a row of this warehouse, so this is reached only when
        // none of them still has its stock row.
        if (lines.isEmpty()) {
            Toast.makeText(this, "Нет строк для пересчёта", Toast.LENGTH_SHORT).show();
            return;
        }
        // A random id identifies the document both in the local store and when runSync uploads it.
        String id = UUID.randomUUID().toString();
        store.saveDocument(id, "inventory", selectedWarehouse(), "", "Сверка остатков",
                "draft", 0, lines);
        // The callback runs on Sync's background thread, so the toast and finish are posted to the
        // UI thread. The screen closes whether or not the sync succeeded, and the document stays
        // saved locally as a draft either way.
        Sync.syncAll(this, (msg, ok) -> runOnUiThread(() -> {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            finish();
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /** Строка: название, остаток по учёту, поле факта, расхождение. */
    class StockAdapter extends RecyclerView.Adapter<StockAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_stock, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int pos) {
            Store.StockRow row = rows.get(pos);
            holder.name.setText(row.name);
            holder.stock.setText(DocumentsActivity.fmtQty(row.quantity));

            // The old watcher must be detached first: it captured the row this recycled holder
            // showed before, and the setText below would otherwise store the new row's value under
            // the old product GUID.
            if (holder.watcher != null) holder.fact.removeTextChangedListener(holder.watcher);
            Double fact = facts.get(row.productGuid);
            // String.valueOf prints the double form, so a stored count of 2 shows as 2.0.
            holder.fact.setText(fact == null ? "" : String.valueOf(fact));
            updateDeviation(holder, row, fact);

            holder.watcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    // A comma is accepted as the decimal separator, so 1,5 becomes 1.5. Empty or
                    // unparsable text removes the entry, so facts only ever holds parsed numbers.
                    String t = s.toString().trim().replace(',', '.');
                    if (t.isEmpty()) {
                        facts.remove(row.productGuid);
                    } else {
                        try {
                            facts.put(row.productGuid, Double.parseDouble(t));
                        } catch (NumberFormatException e) {
                            facts.remove(row.productGuid);
                        }
                    }
                    // This row's deviation and the whole summary are refreshed on every edit,
                    // whether it comes from typing or from the keypad.
                    updateDeviation(holder, row, facts.get(row.productGuid));
                    updateSummary();
                }
            };
            holder.fact.addTextChangedListener(holder.watcher);

            // Факт вводится только через экранную клавиатуру по нажатию на поле.
            holder.fact.setFocusable(false);
            holder.fact.setFocusableInTouchMode(false);
            holder.fact.setCursorVisible(false);
            // The keypad result goes through setText, which fires the watcher attached above and
            // so updates facts.
            holder.fact.setOnClickListener(v -> NumericKeypad.show(StockActivity.this,
                    "Факт: " + row.name, holder.fact.getText().toString(), true,
                    holder.fact::setText));
        }

        /**
         * A missing count shows a grey dash. Otherwise diff is the count minus the recorded
         * quantity: a count of 3 against 5 shows fmtQty(-2) in red, and a diff within 0.0001 shows
         * a grey dash as a match.
         */
        private void updateDeviation(VH h, Store.StockRow row, Double fact) {
            if (fact == null) {
                h.deviation.setText("—");
                h.deviation.setTextColor(ContextCompat.getColor(StockActivity.this, R.color.gray));
                return;
            }
            double diff = fact - row.quantity;
            boolean deviation = Math.abs(diff) > 0.0001;
            h.deviation.setText(deviation ? DocumentsActivity.fmtQty(diff) : "—");
            h.deviation.setTextColor(ContextCompat.getColor(StockActivity.this,
                    deviation ? R.color.red : R.color.gray));
        }

        @Override
        public int getItemCount() { return rows.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView name, stock, deviation;
            EditText fact;
            /**
             * Holds the watcher currently attached to fact, so that the next bind can remove it.
             */
            TextWatcher watcher;

            VH(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                stock = v.findViewById(R.id.stock);
                fact = v.findViewById(R.id.fact);
                deviation = v.findViewById(R.id.deviation);
            }
        }
    }
}
