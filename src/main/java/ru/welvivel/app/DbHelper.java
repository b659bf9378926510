/*
 * Opens the app's local SQLite database at schema version 9 and defines its tables: products,
 * barcodes, warehouses, partners, per-warehouse stock, queues of barcode additions and deletions
 * still to send, and documents with their lines. A fresh install runs onCreate() with the full
 * schema. An existing database runs onUpgrade(), which applies every step from its old version up
 * to 9, adding tables and columns with guards so it reaches the same schema.
 */
package ru.welvivel.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        // Raising this version number is what makes onUpgrade() run, so any schema change needs a
        // new step there as well as a matching change in onCreate().
        super(context, "welvivel.db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Must stay equal to what the onUpgrade() chain produces, since new installs never run
        // those steps.
        db.execSQL("CREATE TABLE products(" +
                "guid TEXT PRIMARY KEY, code TEXT, article TEXT, name TEXT, unit TEXT, " +
                "is_marked INTEGER, is_active INTEGER, updated_at TEXT, " +
                "group_guid TEXT, group_name TEXT, price REAL DEFAULT 0, price_type TEXT)");
        db.execSQL("CREATE INDEX ix_products_name ON products(name)");

        db.execSQL("CREATE TABLE barcodes(code TEXT PRIMARY KEY, product_guid TEXT)");

        db.execSQL("CREATE TABLE warehouses(guid TEXT PRIMARY KEY, code TEXT, name TEXT)");

        db.execSQL("CREATE TABLE partners(guid TEXT PRIMARY KEY, code TEXT, name TEXT, is_active INTEGER DEFAULT 1)");

        // The composite key allows one quantity row per warehouse and product.
        db.execSQL("CREATE TABLE stock(" +
                "warehouse_guid TEXT, product_guid TEXT, quantity REAL, " +
                "PRIMARY KEY(warehouse_guid, product_guid))");
        db.execSQL("CREATE INDEX ix_stock_product ON stock(product_guid)");

        // Keyed by barcode, so each code can be queued only once; a second insert of the same code
        // conflicts with the first.
        db.execSQL("CREATE TABLE pending_barcodes(code TEXT PRIMARY KEY, product_guid TEXT, created_at TEXT)");

        db.execSQL("CREATE TABLE pending_barcode_deletions(code TEXT PRIMARY KEY, product_guid TEXT, created_at TEXT)");

        db.execSQL("CREATE TABLE documents(" +
                "id TEXT PRIMARY KEY, type TEXT, number TEXT, " +
                "warehouse_from TEXT, warehouse_to TEXT, comment TEXT, " +
                "status TEXT, onec_number TEXT, error TEXT, created_at TEXT, synced INTEGER DEFAULT 0, " +
                "source TEXT DEFAULT 'app', doc_date TEXT, quantity_sum REAL DEFAULT 0, " +
                "fact_sum REAL DEFAULT 0, deviation_sum REAL DEFAULT 0, fact_dirty INTEGER DEFAULT 0, " +
                "warehouse_guid TEXT, partner_guid TEXT)");

        db.execSQL("CREATE TABLE document_lines(" +
                "doc_id TEXT, line_no INTEGER, product_guid TEXT, " +
                "product_name TEXT, quantity REAL, price REAL, fact REAL DEFAULT 0, deviation REAL DEFAULT 0, unit TEXT, PRIMARY KEY(doc_id, line_no))");
    }

    private void addColumn(SQLiteDatabase db, String table, String col, String def) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean exists = false;
        while (c.moveToNext()) {
            if (col.equalsIgnoreCase(c.getString(1))) { exists = true; break; }
        }
        c.close();
        if (!exists) db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col + " " + def);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These are independent ifs, not else-ifs, so every step above the old version runs in
        // order: upgrading from 4 applies steps 5 through 9.
        if (oldVersion < 2) {
            addColumn(db, "documents", "source", "TEXT DEFAULT 'app'");
            addColumn(db, "documents", "doc_date", "TEXT");
            addColumn(db, "documents", "quantity_sum", "REAL DEFAULT 0");
            addColumn(db, "documents", "fact_sum", "REAL DEFAULT 0");
            addColumn(db, "documents", "deviation_sum", "REAL DEFAULT 0");
            addColumn(db, "document_lines", "fact", "REAL DEFAULT 0");
            addColumn(db, "document_lines", "deviation", "REAL DEFAULT 0");
            addColumn(db, "document_lines", "unit", "TEXT");
            // Backfills the new columns: fact starts equal to quantity for existing lines, and
            // each document's quantity_sum is summed from its lines (0 when it has none) and
            // copied to fact_sum.
            db.execSQL("UPDATE document_lines SET fact = quantity WHERE fact = 0");
            db.execSQL("UPDATE documents SET quantity_sum = (SELECT IFNULL(SUM(quantity), 0) FROM document_lines WHERE document_lines.doc_id = documents.id)");
            db.execSQL("UPDATE documents SET fact_sum = quantity_sum");
        }
        if (oldVersion < 3) {
            addColumn(db, "documents", "fact_dirty", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_stock_product ON stock(product_guid)");
        }
        if (oldVersion < 5) {
            addColumn(db, "documents", "warehouse_guid", "TEXT");
            addColumn(db, "products", "group_guid", "TEXT");
            addColumn(db, "products", "group_name", "TEXT");
        }
        if (oldVersion < 6) {
            // IF NOT EXISTS lets the step run even when the table already exists.
            db.execSQL("CREATE TABLE IF NOT EXISTS partners(guid TEXT PRIMARY KEY, code TEXT, name TEXT, is_active INTEGER DEFAULT 1)");
            addColumn(db, "documents", "partner_guid", "TEXT");
        }
        if (oldVersion < 7) {
            // A partners table created by step 6 already has is_active, and addColumn's check
            // turns this into a no-op in that case.
            addColumn(db, "partners", "is_active", "INTEGER DEFAULT 1");
        }
        if (oldVersion < 8) {
            db.execSQL("CREATE TABLE IF NOT EXISTS pending_barcode_deletions(code TEXT PRIMARY KEY, product_guid TEXT, created_at TEXT)");
        }
        if (oldVersion < 9) {
            addColumn(db, "products", "price", "REAL DEFAULT 0");
            addColumn(db, "products", "price_type", "TEXT");
        }
    }
}
