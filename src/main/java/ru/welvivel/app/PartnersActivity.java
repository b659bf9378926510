/*
 * Lists the active partners from the local Store, filtered by name or code as the search field
 * changes.
 */
package ru.welvivel.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Справочник контрагентов. */
public class PartnersActivity extends AppCompatActivity {
    /**
     * Opened once in onCreate and queried again on every reload.
     */
    private Store store;
    private EditText search;
    private PartnerAdapter adapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_partners);
        // The Up arrow is shown only when the theme gives an action bar; its press arrives in
        // onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        store = new Store(this);
        search = findViewById(R.id.search);
        FieldClear.attach(search);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set before the watcher is added, so reload always has a list to fill.
        list.setAdapter(adapter = new PartnerAdapter());
        // afterTextChanged runs after each edit, including clearing the field, so the list always
        // matches the current search text.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int st, int bf, int c) { }
            @Override public void afterTextChanged(Editable s) { reload(); }
        });
        // The watcher reacts only to later edits, so the list is filled once here with whatever
        // the field holds now.
        reload();
    }

    private void reload() {
        // The text is passed untrimmed; how name or code matching works is up to Store.partners.
        adapter.setItems(store.partners(search.getText().toString()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and goes back to the one that opened it.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps its own list of partners and redraws every row whenever it is replaced.
     */
    static class PartnerAdapter extends RecyclerView.Adapter<PartnerAdapter.VH> {
        private final List<Store.Partner> items = new ArrayList<>();

        void setItems(List<Store.Partner> list) {
            // Clearing first and then copying means the adapter never holds the caller's list, and
            // an empty result empties the screen.
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            // attachToRoot is false because RecyclerView adds the row to itself.
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_partner, p, false));
        }

        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            Store.Partner p = items.get(pos);
            h.name.setText(p.name);
            h.code.setText(p.code);
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Looks up the two text views once per row, so binding only sets their text.
         */
        static class VH extends RecyclerView.ViewHolder {
            final TextView name, code;

            VH(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                code = v.findViewById(R.id.code);
            }
        }
    }
}
