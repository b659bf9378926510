/*
 * Shows one button per document type and opens the document list for the tapped type. Each button
 * is wired by setup, which hides it when Permissions.hasDocument refuses the type. The separate
 * document-list button opens DocumentsActivity only when the documents menu right is held;
 * otherwise it is hidden and gets no listener.
 */
package ru.welvivel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Выбор вида документа. Кнопки видов и списка документов
 * скрываются, если нет соответствующего права.
 */
public class DocTypesActivity extends AppCompatActivity {

    /**
     * Maps a type code to its Russian label and returns unknown codes unchanged; it matches
     * DocRequestActivity.typeTitle entry for entry.
     */
    static String title(String type) {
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

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_doc_types);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setup("inventory", R.id.btnInventory);
        setup("receipt", R.id.btnReceipt);
        setup("transfer", R.id.btnTransfer);
        setup("surplus", R.id.btnSurplus);
        setup("writeoff", R.id.btnWriteoff);
        setup("customer_order", R.id.btnCustomerOrder);
        setup("sale", R.id.btnSale);
        setup("kkm_receipt", R.id.btnKkmReceipt);
        setup("kkm_return", R.id.btnKkmReturn);

        View docList = findViewById(R.id.btnDocList);
        if (Permissions.hasMenu(this, "documents")) {
            docList.setOnClickListener(v -> startActivity(new Intent(this, DocumentsActivity.class)));
        } else {
            docList.setVisibility(View.GONE);
        }
    }

    /**
     * A button missing from the layout is skipped, and a type without the right hides its button,
     * so only buttons that are present and permitted get a click listener.
     */
    private void setup(String type, int id) {
        View view = findViewById(id);
        if (view == null) {
            return;
        }
        if (!Permissions.hasDocument(this, type)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setOnClickListener(v -> open(type));
    }

    /**
     * Starts DocListActivity for one type, passing the code under the type extra; the code is one
     * of the nine strings given to setup in onCreate.
     */
    private void open(String type) {
        Intent i = new Intent(this, DocListActivity.class);
        i.putExtra("type", type);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
