/*
 * Shows a modal search dialog that filters Store products as the user types and hands the chosen
 * product to a Callback. Every text change reruns store.search with a limit of 100 and refills the
 * list. A product is chosen by tapping a list row, or with the positive button when exactly one
 * product matches. Either way the dialog is dismissed before the callback runs.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Диалог поиска и выбора товара. Возвращает выбранный товар. */
public class ProductSearchDialog {

    public interface Callback {
        void onProduct(Store.Product product);
    }

    public static void show(Context ctx, Store store, String initialQuery, Callback callback) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_product_search, null);
        EditText search = view.findViewById(R.id.search);
        ListView list = view.findViewById(R.id.list);
        FieldClear.attach(search);
        Button btnKeypad = view.findViewById(R.id.btnKeypad);
        // The keypad starts from the current query. Setting its result fires the text watcher,
        // which reruns the search, and the caret is moved to the end.
        btnKeypad.setOnClickListener(v -> NumericKeypad.show(ctx, "Код товара", search.getText().toString(), false, val -> {
            search.setText(val);
            search.setSelection(search.getText().length());
        }));

        // Kept parallel to the adapter: the label at position i describes matches.get(i).
        List<Store.Product> matches = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("Выбор товара")
                .setView(view)
                .setPositiveButton("Сопоставить", null)
                .setNegativeButton("Отмена", null)
                .create();

        Runnable reload = () -> {
            matches.clear();
            matches.addAll(store.search(search.getText().toString(), 100));
            adapter.clear();
            for (Store.Product p : matches) {
                // Name "Milk", code "123" and article "A1" give the label "Milk  [123]  арт. A1";
                // an empty code or article is left out.
                String label = p.name
                        + (p.code != null && !p.code.isEmpty() ? "  [" + p.code + "]" : "")
                        + (p.article != null && !p.article.isEmpty() ? "  арт. " + p.article : "");
                adapter.add(label);
            }
            adapter.notifyDataSetChanged();
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { reload.run(); }
        });

        list.setOnItemClickListener((adapterView, v, position, id) -> {
            // Positions outside the current matches are ignored.
            if (position >= 0 && position < matches.size()) {
                Store.Product p = matches.get(position);
                dialog.dismiss();
                callback.onProduct(p);
            }
        });

        // Кнопка "Сопоставить" принимает только единственное совпадение
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (matches.size() == 1) {
                    Store.Product p = matches.get(0);
                    dialog.dismiss();
                    callback.onProduct(p);
                } else if (matches.size() > 1) {
                    Toast.makeText(ctx, "Выберите товар из списка", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, "Ничего не найдено", Toast.LENGTH_SHORT).show();
                }
            });
        });

        search.setText(initialQuery == null ? "" : initialQuery);
        // Also run explicitly, so the list is filled for the initial query before the dialog
        // appears.
        reload.run();
        dialog.show();
    }
}
