/*
 * Lets the user ask the server for a batch of documents to be exported from 1С, and lists earlier
 * requests with the documents that came back. onCreate builds the form: it hides type boxes the
 * user has no right to, fills the warehouse spinner and sets a 30-day date range. request()
 * collects the form and posts it, and refresh() reloads the request list. Both network calls run
 * on a new Thread and hand their outcome back through runOnUiThread, which is the only place the
 * views are changed.
 */
package ru.welvivel.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Запрос документов из 1С: отправляет запрос на сервер
 * и показывает результат прошлых запросов вместе с выгруженными документами.
 */
public class DocRequestActivity extends AppCompatActivity {

    private Store store;
    private Spinner warehouse;
    private EditText dateFrom;
    private EditText dateTo;
    private TextView result;
    private CheckBox receipt;
    private CheckBox writeoff;
    private CheckBox transfer;
    private CheckBox inventory;
    private CheckBox surplus;
    private CheckBox customerOrder;
    private CheckBox sale;
    private CheckBox kkmReceipt;
    private CheckBox kkmReturn;
    /**
     * Warehouses in spinner order, offset by one because spinner position 0 is the all-warehouses
     * entry; selectedWarehouse relies on this pairing, so the list and the spinner names must be
     * filled together.
     */
    private final List<Store.Warehouse> warehouses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // The screen closes before any layout is set when the doc_requests menu right is missing,
        // so none of the fields below are initialised in that case.
        if (!Permissions.hasMenu(this, "doc_requests")) {
            finish();
            return;
        }

        setContentView(R.layout.activity_doc_request);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        store = new Store(this);

        warehouse = findViewById(R.id.warehouse);
        dateFrom = findViewById(R.id.dateFrom);
        dateTo = findViewById(R.id.dateTo);
        FieldClear.attach(dateFrom);
        FieldClear.attach(dateTo);
        result = findViewById(R.id.result);
        receipt = findViewById(R.id.chkReceipt);
        writeoff = findViewById(R.id.chkWriteoff);
        transfer = findViewById(R.id.chkTransfer);
        inventory = findViewById(R.id.chkInventory);
        surplus = findViewById(R.id.chkSurplus);
        customerOrder = findViewById(R.id.chkCustomerOrder);
        sale = findViewById(R.id.chkSale);
        kkmReceipt = findViewById(R.id.chkKkmReceipt);
        kkmReturn = findViewById(R.id.chkKkmReturn);

        // Runs before any box is ticked below, so a type the user may not see starts unticked; the
        // default ticks and the preselect branch repeat the right check before ticking a box.
        permit(receipt, "receipt");
        permit(writeoff, "writeoff");
        permit(transfer, "transfer");
        permit(inventory, "inventory");
        permit(surplus, "surplus");
        permit(customerOrder, "customer_order");
        permit(sale, "sale");
        permit(kkmReceipt, "kkm_receipt");
        permit(kkmReturn, "kkm_return");

        List<String> names = new ArrayList<>();
        names.add("Все склады");
        warehouses.addAll(store.warehouses());
        for (Store.Warehouse w : warehouses) {
            names.add(w.name);
        }
        warehouse.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, names));

        // Locale.US keeps the digits ASCII whatever the device locale. The end date is today; c is
        // moved back 30 days only after dateTo is filled, so dateFrom gets today minus 30 days.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        dateTo.setText(fmt.format(c.getTime()));
        c.add(Calendar.DAY_OF_MONTH, -30);
        dateFrom.setText(fmt.format(c.getTime()));

        receipt.setChecked(Permissions.hasDocument(this, "receipt"));
        writeoff.setChecked(Permissions.hasDocument(this, "writeoff"));

        // An incoming type extra narrows the form to that type: the first five boxes are cleared,
        // and the matching box is ticked only when the user holds that document right. The title
        // then names the type, and an unknown value ticks none of the cleared boxes.
        String preselect = getIntent().getStringExtra("type");
        if (preselect != null) {
            receipt.setChecked(false);
            writeoff.setChecked(false);
            transfer.setChecked(false);
            inventory.setChecked(false);
            surplus.setChecked(false);
            if ("receipt".equals(preselect) && Permissions.hasDocument(this, "receipt")) receipt.setChecked(true);
            if ("writeoff".equals(preselect) && Permissions.hasDocument(this, "writeoff")) writeoff.setChecked(true);
            if ("transfer".equals(preselect) && Permissions.hasDocument(this, "transfer")) transfer.setChecked(true);
            if ("inventory".equals(preselect) && Permissions.hasDocument(this, "inventory")) inventory.setChecked(true);
            if ("surplus".equals(preselect) && Permissions.hasDocument(this, "surplus")) surplus.setChecked(true);
            if ("customer_order".equals(preselect) && Permissions.hasDocument(this, "customer_order")) customerOrder.setChecked(true);
            if ("sale".equals(preselect) && Permissions.hasDocument(this, "sale")) sale.setChecked(true);
            if ("kkm_receipt".equals(preselect) && Permissions.hasDocument(this, "kkm_receipt")) kkmReceipt.setChecked(true);
            if ("kkm_return".equals(preselect) && Permissions.hasDocument(this, "kkm_return")) kkmReturn.setChecked(true);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Из 1С: " + typeTitle(preselect));
            }
        }

        findViewById(R.id.btnRequest).setOnClickListener(v -> request());
        findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            Toast.makeText(this, "Обновление...", Toast.LENGTH_SHORT).show();
            // Sync.syncAll reports back through a callback, so the toast and the reload are posted
            // to the UI thread; the ok flag is not consulted, so the list is reloaded after a
            // failed sync too.
            Sync.syncAll(this, (text, ok) -> runOnUiThread(() -> {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                refresh();
            }));
        });

        // Fills the result area on open; it is rerun after each sent request and after each sync.
        refresh();
    }

    /**
     * Hides the box and clears its tick when Permissions.hasDocument denies the type, so a hidden
     * box is not left ticked at this point.
     */
    private void permit(CheckBox check, String type) {
        boolean can = Permissions.hasDocument(this, type);
        check.setVisibility(can ? View.VISIBLE : View.GONE);
        if (!can) {
            check.setChecked(false);
        }
    }

    /**
     * Maps the spinner position to a warehouse guid. Position 0 (all warehouses) and any position
     * past the list give an empty string; otherwise position 3 reads warehouses.get(2).
     */
    private String selectedWarehouse() {
        int pos = warehouse.getSelectedItemPosition();
        if (pos <= 0 || pos - 1 >= warehouses.size()) {
            return "";
        }
        return warehouses.get(pos - 1).guid;
    }

    /**
     * Collects the ticked boxes, in a fixed order, as the type codes passed to
     * Api.createDocRequest; for example, receipt and sale ticked gives {"receipt", "sale"}. An
     * empty array means nothing is ticked.
     */
    private String[] selectedTypes() {
        List<String> types = new ArrayList<>();
        if (receipt.isChecked()) types.add("receipt");
        if (writeoff.isChecked()) types.add("writeoff");
        if (transfer.isChecked()) types.add("transfer");
        if (inventory.isChecked()) types.add("inventory");
        if (surplus.isChecked()) types.add("surplus");
        if (customerOrder.isChecked()) types.add("customer_order");
        if (sale.isChecked()) types.add("sale");
        if (kkmReceipt.isChecked()) types.add("kkm_receipt");
        if (kkmReturn.isChecked()) types.add("kkm_return");
        return types.toArray(new String[0]);
    }

    private void request() {
        String[] types = selectedTypes();
        // Nothing is sent when no type is ticked.
        if (types.length == 0) {
            Toast.makeText(this, "Выберите хотя бы один вид документа", Toast.LENGTH_SHORT).show();
            return;
        }
        // The form is read here on the UI thread and captured as effectively final locals, because
        // the worker thread below must not touch the views. Dates are sent as typed, only trimmed,
        // with no format check.
        String warehouseGuid = selectedWarehouse();
        String from = dateFrom.getText().toString().trim();
        String to = dateTo.getText().toString().trim();
        Toast.makeText(this, "Запрос отправлен...", Toast.LENGTH_SHORT).show();

        // The Api call runs off the main thread. On success the list is refreshed so the new
        // request appears; any exception's message is shown in a long toast instead.
        new Thread(() -> {
            try {
                Api.createDocRequest(getApplicationContext(), warehouseGuid, types, from, to);
                runOnUiThread(() -> {
                    Toast.makeText(this, "1С выгрузит документы при следующем обмене",
                            Toast.LENGTH_LONG).show();
                    refresh();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Reloads the request list from the server on a worker thread and renders it as plain text
     * lines. Each request is one block, and blocks are separated by a blank line.
     */
    private void refresh() {
        new Thread(() -> {
            try {
                JSONObject json = Api.listDocRequests(getApplicationContext());
                JSONArray requests = json.optJSONArray("items");
                StringBuilder sb = new StringBuilder();
                // A missing or empty items array gives a single placeholder line rather than an
                // empty view.
                if (requests == null || requests.length() == 0) {
                    sb.append("Запросов пока нет.");
                } else {
                    for (int i = 0; i < requests.length(); i++) {
                        JSONObject req = requests.optJSONObject(i);
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole list.
                        if (req == null) {
                            continue;
                        }
                        sb.append("Запрос ")
                                .append(req.optString("createdAt"))
                                .append(" \u2014 ")
                                .append(statusTitle(req.optString("status")))
                                .append('\n');
                        // Without a result array, the request shows only its header line and any
                        // error.
                        JSONArray docs = req.optJSONArray("result");
                        if (docs != null) {
                            sb.append("Документов: ").append(docs.length())
                                    .append('\n');
                            for (int j = 0; j < docs.length(); j++) {
                                JSONObject d = docs.optJSONObject(j);
                                if (d == null) {
                                    continue;
                                }
                                String date = d.optString("date");
                                // Only the first ten characters are kept, so a value shaped like
                                // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd; shorter values pass
                                // unchanged.
                                if (date.length() > 10) {
                                    date = date.substring(0, 10);
                                }
                                // Each document becomes one bullet line. Missing sums print as
                                // fmtQty(0), because optDouble falls back to 0, and the posted
                                // marker is added only when posted is true.
                                sb.append("\u2022 ").append(d.optString("number"))
                                        .append("  ").append(date)
                                        .append("  ").append(typeTitle(d.optString("type")))
                                        .append("  ").append(d.optString("warehouse"))
                                        .append(d.optBoolean("posted") ? "  (проведён)" : "")
                                        .append("  факт: ")
                                        .append(DocumentsActivity.fmtQty(d.optDouble("factSum", 0)))
                                        .append("  откл: ")
                                        .append(DocumentsActivity.fmtQty(d.optDouble("deviationSum", 0)))
                                        .append('\n');
                            }
                        }
                        // optString yields an empty string for a missing key, so the error line
                        // appears only when the request carries error text.
                        String error = req.optString("error");
                        if (!error.isEmpty()) {
                            sb.append("Ошибка: ").append(error).append('\n');
                        }
                        sb.append('\n');
                    }
                }
                String text = sb.toString();
                // The finished text is handed to the UI thread to set the view; on any exception,
                // the message replaces the whole list.
                runOnUiThread(() -> result.setText(text));
            } catch (Exception e) {
                runOnUiThread(() -> result.setText("Ошибка: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Turns a type code into its Russian label; unknown codes, including null, come back
     * unchanged. It holds the same table as DocTypesActivity.title, so a new type must be added to
     * both.
     */
    static String typeTitle(String type) {
        if ("receipt".equals(type)) {
            return "Поступление";
        }
        if ("writeoff".equals(type)) {
            return "Списание";
        }
        if ("transfer".equals(type)) {
            return "Перемещение";
        }
        if ("inventory".equals(type)) {
            return "Пересчёт";
        }
        if ("surplus".equals(type)) {
            return "Оприходование";
        }
        if ("customer_order".equals(type)) {
            return "Заказ клиента";
        }
        if ("sale".equals(type)) {
            return "Реализация";
        }
        if ("kkm_receipt".equals(type)) {
            return "Чек ККМ";
        }
        if ("kkm_return".equals(type)) {
            return "Чек возврата";
        }
        return type;
    }

    /**
     * Labels the three known request statuses; any other status string is shown as received.
     */
    static String statusTitle(String status) {
        if ("new".equals(status)) {
            return "ожидает 1С";
        }
        if ("done".equals(status)) {
            return "готово";
        }
        if ("error".equals(status)) {
            return "ошибка";
        }
        return status;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow, enabled in onCreate, closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
