/*
 * Shows up to 100 stored documents that the user's document-type permissions allow, and sends a
 * tap on a row to a screen or dialog chosen by the document's source and status. Three things end
 * in reload, which re-reads Store and replaces the adapter's rows: onCreate, every onResume, and
 * each Sync.syncAll callback. The syncs are started by the refresh button and by the error
 * dialog's resend action. The static helpers turn stored type codes, status codes, quantities and
 * date strings into the text that onBindViewHolder puts on each row.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Список документов с переходом к просмотру или изменению. */
public class DocumentsActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shared by reload and by the resend action in the error dialog.
     */
    private Store store;
    private DocAdapter adapter;

    /**
     * The store and the adapter are set up before the first reload call at the end, because reload
     * uses both of them.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_documents);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        store = new Store(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DocAdapter();
        list.setAdapter(adapter);
        findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            Toast.makeText(this, "Обновление...", Toast.LENGTH_SHORT).show();
            // The sync callback may run off the main thread, so the toast and reload are posted
            // with runOnUiThread. The message is shown and the list reloaded whatever the ok flag
            // says.
            Sync.syncAll(this, (m, ok) -> runOnUiThread(() -> { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); reload(); }));
        });
        reload();
    }

    /**
     * The list is re-read on every return to this screen, so edits made in the document screens it
     * opened appear without pressing refresh.
     */
    @Override protected void onResume() { super.onResume(); if (store != null) reload(); }

    /**
     * Reads at most 100 documents from Store and keeps them in the order Store returns them. A
     * document is dropped when Permissions.hasDocument rejects its type.
     */
    private void reload() {
        List<Store.Doc> visible = new ArrayList<>();
        for (Store.Doc doc : store.documents(100)) {
            if (Permissions.hasDocument(this, doc.type)) visible.add(doc);
        }
        adapter.setItems(visible);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unknown codes, null included, come back unchanged, so a new type shows its raw code instead
     * of failing.
     */
    static String typeTitle(String t) {
        if ("receipt".equals(t)) return "Приход";
        if ("transfer".equals(t)) return "Перемещение";
        if ("inventory".equals(t)) return "Пересчёт";
        if ("surplus".equals(t)) return "Оприходование";
        if ("writeoff".equals(t)) return "Списание";
        if ("customer_order".equals(t)) return "Заказ клиента";
        if ("sale".equals(t)) return "Реализация";
        if ("kkm_receipt".equals(t)) return "Чек ККМ";
        if ("kkm_return".equals(t)) return "Чек возврата";
        return t;
    }

    /**
     * Both "processed" and "posted" start with the same word; "posted" and "unposted" carry an
     * extra suffix to tell them apart. Unknown values pass through unchanged.
     */
    static String statusTitle(String s) {
        if ("draft".equals(s)) return "черновик";
        if ("queued".equals(s)) return "в очереди";
        if ("processed".equals(s)) return "проведён";
        if ("error".equals(s)) return "ошибка";
        if ("cancelled".equals(s)) return "отменён";
        if ("change_pending".equals(s)) return "изменения на согласовании";
        if ("posted".equals(s)) return "проведён (1С)";
        if ("unposted".equals(s)) return "не проведён (1С)";
        return s;
    }

    /**
     * Locale.US forces a dot, so the trailing-zero regexes match; the dot is then swapped for a
     * comma. Trace: 2.5 → "2.500" → "2.5" → "2,5"; 3 → "3.000" → "3." → "3". Values are rounded to
     * three decimals and printed without grouping.
     */
    static String fmtQty(double v) {
        String s = String.format(Locale.US, "%.3f", v);
        s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        if (s.isEmpty()) s = "0";
        return s.replace('.', ',');
    }

    /**
     * Relies only on character positions: a value shaped YYYY-MM-DD… becomes DD.MM.YYYY. Null or
     * anything shorter than 10 characters gives an empty string, which the caller skips.
     */
    static String date(String value) {
        if (value == null || value.length() < 10) return "";
        return value.substring(8, 10) + "." + value.substring(5, 7) + "." + value.substring(0, 4);
    }

    /**
     * An inner, non-static class, so the row bindings and click handlers can reach store, reload
     * and startActivity of the enclosing activity.
     */
    class DocAdapter extends RecyclerView.Adapter<DocAdapter.VH> {
        private final List<Store.Doc> items = new ArrayList<>();
        /**
         * Copies the given list into the adapter's own list, then redraws every row.
         */
        void setItems(List<Store.Doc> v) { items.clear(); items.addAll(v); notifyDataSetChanged(); }
        class VH extends RecyclerView.ViewHolder {
            TextView title, status, fact, deviation;
            VH(View v) {
                super(v);
                title = v.findViewById(R.id.title);
                status = v.findViewById(R.id.status);
                fact = v.findViewById(R.id.fact);
                deviation = v.findViewById(R.id.deviation);
            }
        }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_doc, p, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Store.Doc d = items.get(pos);
            // Rows whose source is "1c" get a title prefix, a warehouse and date prefix on the
            // status line, and a separate screen when tapped.
            boolean onec = "1c".equals(d.source);
            String num = d.number != null && !d.number.isEmpty() ? d.number : "(без номера)";
            h.title.setText((onec ? "1С · " : "") + typeTitle(d.type) + "  " + num);
            StringBuilder status = new StringBuilder();
            if (onec) {
                if (d.warehouseFrom != null && !d.warehouseFrom.isEmpty()) status.append(d.warehouseFrom).append("   ");
                String day = date(d.docDate);
                if (!day.isEmpty()) status.append(day).append("   ");
            }
            status.append(statusTitle(d.status));
            status.append("   строк: ").append(d.lines);
            // Non-"1c" documents show their onec text on a second line, but only when that text is
            // non-empty.
            if (!onec && d.onec != null && !d.onec.isEmpty()) status.append("\n1С: ").append(d.onec);
            if (d.error != null && !d.error.isEmpty()) status.append("\nОшибка: ").append(d.error);
            h.status.setText(status.toString());
            h.fact.setText(fmtQty(d.factSum));
            // Values within 0.0001 of zero count as no deviation and show a gray dash. Note that
            // 0.0002 still passes the check and prints as "0" in red, because fmtQty rounds it
            // away.
            boolean hasDeviation = Math.abs(d.deviationSum) > 0.0001;
            h.deviation.setText(hasDeviation ? fmtQty(d.deviationSum) : "—");
            h.deviation.setTextColor(ContextCompat.getColor(DocumentsActivity.this,
                    hasDeviation ? R.color.red : R.color.gray));
            h.itemView.setOnClickListener(v -> {
                // The position is read when the click happens, not taken from the bound pos,
                // because the list may have been replaced since binding. A negative value means
                // the row no longer has a position, so the click is ignored.
                int position = h.getAdapterPosition();
                if (position < 0) return;
                Store.Doc doc = items.get(position);
                // The source is checked before the status, so every "1c" document opens the
                // separate screen. Drafts and cancelled documents open the editor directly.
                // Processed, queued and change_pending documents ask for confirmation and then
                // open it with changeMode. Error documents offer a resend. Any other status does
                // nothing.
                if ("1c".equals(doc.source)) {
                    Intent intent = new Intent(DocumentsActivity.this, OnecDocumentActivity.class);
                    intent.putExtra("docId", doc.id);
                    startActivity(intent);
                } else if ("draft".equals(doc.status) || "cancelled".equals(doc.status)) {
                    Intent intent = new Intent(DocumentsActivity.this, DocumentActivity.class);
                    intent.putExtra("docId", doc.id);
                    startActivity(intent);
                } else if ("processed".equals(doc.status) || "queued".equals(doc.status) || "change_pending".equals(doc.status)) {
                    new AlertDialog.Builder(DocumentsActivity.this)
                            .setTitle("Документ " + (doc.number != null ? doc.number : ""))
                            .setMessage("Изменить документ? Изменения будут отправлены в 1С и обновят существующий документ при следующем обмене.")
                            .setPositiveButton("Изменить", (di, w) -> {
                                Intent intent = new Intent(DocumentsActivity.this, DocumentActivity.class);
                                intent.putExtra("docId", doc.id);
                                intent.putExtra("changeMode", true);
                                startActivity(intent);
                            })
                            .setNegativeButton("Отмена", null).show();
                } else if ("error".equals(doc.status)) {
                    new AlertDialog.Builder(DocumentsActivity.this)
                            .setTitle("Документ с ошибкой")
                            .setMessage(doc.error != null ? doc.error : "")
                            .setPositiveButton("Повторить отправку", (di, w) -> {
                                // markForResend runs before syncAll, so whatever it changes in
                                // Store is already in place when the sync starts.
                                store.markForResend(doc.id);
                                Sync.syncAll(DocumentsActivity.this, (m, ok) ->
                                        runOnUiThread(() -> { Toast.makeText(DocumentsActivity.this, m, Toast.LENGTH_SHORT).show(); reload(); }));
                            })
                            .setNegativeButton("Закрыть", null).show();
                }
            });
        }
        @Override public int getItemCount() { return items.size(); }
    }
}
