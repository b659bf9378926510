/*
 * Keeps a local SQLite copy of catalog data, stock, partners, barcode links and documents, and
 * answers the app's lookups against it. Incoming data enters through applyPull and
 * importOnecDocuments, each one transaction that overwrites rows by key. Local edits go out
 * through queue tables (pending_barcodes, pending_barcode_deletions) and the documents synced
 * flag; callers read these and clear them with the remove and mark methods. Every method asks the
 * one shared DbHelper for a database per call and maps rows into the plain nested holder classes.
 * The fact_dirty flag, set by updateLineFact and addOnecLine, makes importOnecDocuments leave a
 * document untouched until markFactClean clears it.
 */
package ru.welvivel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
    /**
     * Single helper shared by all methods; each call fetches a readable or writable database from
     * it rather than holding one open.
     */
    private final DbHelper helper;

    public Store(Context context) {
        this.helper = new DbHelper(context);
    }

    /**
     * Upserts five catalog sections from one pull response inside one transaction, so a thrown
     * exception in any section rolls back every section. A missing array is skipped and a
     * non-object entry is skipped. Rows with the same key are fully replaced. Rows absent from the
     * response are never deleted here, so items dropped upstream stay in the tables.
     */
    public void applyPull(JSONObject response) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONArray products = response.optJSONArray("products");
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject object = products.optJSONObject(i);
                    if (object == null) continue;
                    ContentValues values = new ContentValues();
                    // Missing keys become empty strings through optString, so a product without a
                    // guid is stored with guid "" rather than being rejected.
                    values.put("guid", object.optString("guid"));
                    values.put("code", object.optString("code"));
                    values.put("article", object.optString("article"));
                    values.put("name", object.optString("name"));
                    values.put("unit", object.optString("unit"));
                    // Booleans are stored as 1/0. isMarked defaults to false, but isActive
                    // defaults to true, so a product sent without the flag stays visible to the
                    // is_active=1 filters in search, productGroups and countProducts.
                    values.put("is_marked", object.optBoolean("isMarked") ? 1 : 0);
                    values.put("is_active", object.optBoolean("isActive", true) ? 1 : 0);
                    values.put("updated_at", object.optString("updatedAt"));
                    values.put("group_guid", object.optString("groupGuid"));
                    values.put("group_name", object.optString("groupName"));
                    // A missing or non-numeric price falls back to 0 rather than failing the whole
                    // pull.
                    values.put("price", object.optDouble("price", 0));
                    values.put("price_type", object.optString("priceType"));
                    db.insertWithOnConflict("products", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            JSONArray barcodes = response.optJSONArray("barcodes");
            if (barcodes != null) {
                for (int i = 0; i < barcodes.length(); i++) {
                    JSONObject object = barcodes.optJSONObject(i);
                    if (object == null) continue;
                    ContentValues values = new ContentValues();
                    values.put("code", object.optString("code"));
                    values.put("product_guid", object.optString("productGuid"));
                    db.insertWithOnConflict("barcodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            JSONArray warehouses = response.optJSONArray("warehouses");
            if (warehouses != null) {
                for (int i = 0; i < warehouses.length(); i++) {
                    JSONObject object = warehouses.optJSONObject(i);
                    if (object == null) continue;
                    ContentValues values = new ContentValues();
                    values.put("guid", object.optString("guid"));
                    values.put("code", object.optString("code"));
                    values.put("name", object.optString("name"));
                    db.insertWithOnConflict("warehouses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            JSONArray partners = response.optJSONArray("partners");
            if (partners != null) {
                for (int i = 0; i < partners.length(); i++) {
                    JSONObject object = partners.optJSONObject(i);
                    if (object == null) continue;
                    ContentValues values = new ContentValues();
                    values.put("guid", object.optString("guid"));
                    values.put("code", object.optString("code"));
                    values.put("name", object.optString("name"));
                    values.put("is_active", object.optBoolean("isActive", true) ? 1 : 0);
                    db.insertWithOnConflict("partners", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            JSONArray stock = response.optJSONArray("stock");
            if (stock != null) {
                for (int i = 0; i < stock.length(); i++) {
                    JSONObject object = stock.optJSONObject(i);
                    if (object == null) continue;
                    ContentValues values = new ContentValues();
                    values.put("warehouse_guid", object.optString("warehouseGuid"));
                    values.put("product_guid", object.optString("productGuid"));
                    // Stock quantity is a double, so fractional units such as 2.5 survive; a
                    // missing value is stored as 0.
                    values.put("quantity", object.optDouble("quantity", 0));
                    db.insertWithOnConflict("stock", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Marking success just before the finally block is what makes endTransaction commit;
            // any earlier exception skips this line and endTransaction rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Convenience overload: all active products, stock not required, no group filter.
     */
    public List<Product> search(String query, int limit) {
        return search(query, limit, false, null);
    }

    public List<Product> search(String query, int limit, boolean withStockOnly) {
        return search(query, limit, withStockOnly, null);
    }

    /**
     * Builds a parameterised query in steps, so params must be appended in the same order the ?
     * marks appear: group, then the three LIKE terms, then the limit. Example: groupGuid "g1",
     * query " milk " gives params ["g1", "%milk%", "%milk%", "%milk%", limit]. Column order must
     * match readProduct.
     */
    public List<Product> search(String query, int limit, boolean withStockOnly, String groupGuid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Product> products = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        List<String> params = new ArrayList<>();
        if (withStockOnly) {
            // The stock-only variant keeps products with any stock row whose quantity is non-zero,
            // so negative balances also qualify; the correlated subquery still reports the sum
            // over all warehouses.
            sql.append("SELECT p.guid, p.code, p.article, p.name, p.unit, p.is_marked, ")
                    .append("(SELECT IFNULL(SUM(st.quantity), 0) FROM stock st WHERE st.product_guid = p.guid), ")
                    .append("p.group_guid, p.group_name, p.price, p.price_type ")
                    .append("FROM products p WHERE p.is_active=1 AND EXISTS (SELECT 1 FROM stock st WHERE st.product_guid = p.guid AND st.quantity <> 0)");
        } else {
            sql.append("SELECT p.guid, p.code, p.article, p.name, p.unit, p.is_marked, ")
                    .append("(SELECT IFNULL(SUM(st.quantity), 0) FROM stock st WHERE st.product_guid = p.guid), ")
                    .append("p.group_guid, p.group_name, p.price, p.price_type ")
                    .append("FROM products p WHERE p.is_active=1");
        }
        // A null or empty groupGuid means no group filter; an empty string is not treated as a
        // group.
        if (groupGuid != null && !groupGuid.isEmpty()) {
            sql.append(" AND p.group_guid = ?");
            params.add(groupGuid);
        }
        // The query is trimmed and wrapped in % so it matches anywhere in name, code or article; a
        // blank query adds no condition and returns all rows up to the limit.
        if (query != null && !query.trim().isEmpty()) {
            sql.append(" AND (p.name LIKE ? OR p.code LIKE ? OR p.article LIKE ?)");
            String like = "%" + query.trim() + "%";
            params.add(like);
            params.add(like);
            params.add(like);
        }
        sql.append(" ORDER BY p.name LIMIT ?");
        params.add(String.valueOf(limit));
        // The cursor is closed only after the loop; the returned list holds copies, so callers
        // never touch the cursor.
        Cursor cursor = db.rawQuery(sql.toString(), params.toArray(new String[0]));
        while (cursor.moveToNext()) {
            products.add(readProduct(cursor));
        }
        cursor.close();
        return products;
    }

    /**
     * Counts active products per group for a group picker. Products with null or empty group_name
     * are left out, and because grouping is by guid and name, one guid with two spellings of its
     * name would yield two entries.
     */
    public List<ProductGroup> productGroups() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT group_guid, group_name, COUNT(*) AS c FROM products WHERE is_active=1 AND group_name IS NOT NULL AND group_name <> '' GROUP BY group_guid, group_name ORDER BY group_name", null);
        List<ProductGroup> groups = new ArrayList<>();
        while (cursor.moveToNext()) {
            ProductGroup group = new ProductGroup();
            group.guid = cursor.getString(0);
            group.name = cursor.getString(1);
            group.count = cursor.getInt(2);
            groups.add(group);
        }
        cursor.close();
        return groups;
    }

    /**
     * Maps the fixed 11-column layout shared by search, productByGuid and productByBarcode; column
     * 6 is the summed stock, and is_marked counts as true only when exactly 1.
     */
    private Product readProduct(Cursor cursor) {
        Product product = new Product();
        product.guid = cursor.getString(0);
        product.code = cursor.getString(1);
        product.article = cursor.getString(2);
        product.name = cursor.getString(3);
        product.unit = cursor.getString(4);
        product.marked = cursor.getInt(5) == 1;
        product.totalStock = cursor.getDouble(6);
        product.groupGuid = cursor.getString(7);
        product.groupName = cursor.getString(8);
        product.price = cursor.getDouble(9);
        product.priceType = cursor.getString(10);
        return product;
    }

    /**
     * Unlike search, this lookup has no is_active filter, so an inactive product is still returned
     * by guid. Returns null when no row matches.
     */
    public Product productByGuid(String guid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT p.guid, p.code, p.article, p.name, p.unit, p.is_marked, "
                + "(SELECT IFNULL(SUM(st.quantity), 0) FROM stock st WHERE st.product_guid = p.guid), "
                + "p.group_guid, p.group_name, p.price, p.price_type "
                + "FROM products p WHERE p.guid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{guid});
        if (cursor.moveToNext()) {
            Product product = readProduct(cursor);
            cursor.close();
            return product;
        }
        cursor.close();
        return null;
    }

    /**
     * Resolves a scanned code through the barcodes table to its product; only the first joined row
     * is read, and null means the code is unknown or its product row is missing.
     */
    public Product productByBarcode(String barcode) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT p.guid,p.code,p.article,p.name,p.unit,p.is_marked, (SELECT IFNULL(SUM(st.quantity), 0) FROM stock st WHERE st.product_guid = p.guid), p.group_guid, p.group_name, p.price, p.price_type FROM barcodes b JOIN products p ON p.guid=b.product_guid WHERE b.code=?",
                new String[]{barcode});
        if (cursor.moveToNext()) {
            Product product = readProduct(cursor);
            cursor.close();
            return product;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns the product's codes sorted as text; an empty list when none.
     */
    public List<String> barcodes(String productGuid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT code FROM barcodes WHERE product_guid=? ORDER BY code", new String[]{productGuid});
        List<String> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    /**
     * Reads one warehouse/product row; a missing row yields 0, the same as an explicit zero
     * balance.
     */
    public double stockAt(String warehouseGuid, String productGuid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT quantity FROM stock WHERE warehouse_guid=? AND product_guid=?",
                new String[]{warehouseGuid, productGuid});
        // moveToNext false means no stock row exists for this pair, so 0 is returned instead of
        // reading an empty cursor.
        double qty = cursor.moveToNext() ? cursor.getDouble(0) : 0;
        cursor.close();
        return qty;
    }

    public double totalStock(String productGuid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Суммируем по всем складам.
        Cursor cursor = db.rawQuery("SELECT SUM(quantity) FROM stock WHERE product_guid=?", new String[]{productGuid});
        double qty = cursor.moveToNext() ? cursor.getDouble(0) : 0;
        cursor.close();
        return qty;
    }

    // Остатки товара по всем складам.
    public List<WarehouseStock> stockByProduct(String productGuid) {
        // The LEFT JOIN from warehouses lists every known warehouse, with IFNULL giving 0 where
        // this product has no stock row, so the list length equals the warehouse count rather than
        // the number of stock rows.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT w.name, IFNULL(s.quantity, 0) FROM warehouses w "
                        + "LEFT JOIN stock s ON s.warehouse_guid = w.guid AND s.product_guid = ? "
                        + "ORDER BY w.name",
                new String[]{productGuid});
        List<WarehouseStock> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            WarehouseStock item = new WarehouseStock();
            item.warehouse = cursor.getString(0);
            item.quantity = cursor.getDouble(1);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Counts only active products, matching what search can return.
     */
    public int countProducts() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM products WHERE is_active=1", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    public int countStock() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM stock", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    public int countBarcodes() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM barcodes", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Lists a warehouse's stock rows joined to products, so stock for a guid with no product row
     * is dropped. Inactive products and zero quantities are included, unlike search. Args order is
     * warehouse, three LIKE terms, limit.
     */
    public List<StockRow> stockRows(String warehouseGuid, String query, int limit) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<StockRow> rows = new ArrayList<>();
        StringBuilder sql = new StringBuilder(
                "SELECT s.product_guid, p.name, p.unit, s.quantity FROM stock s "
                        + "JOIN products p ON p.guid = s.product_guid WHERE s.warehouse_guid = ?");
        List<String> args = new ArrayList<>();
        args.add(warehouseGuid);
        if (query != null && !query.trim().isEmpty()) {
            sql.append(" AND (p.name LIKE ? OR p.code LIKE ? OR p.article LIKE ?)");
            String like = "%" + query.trim() + "%";
            args.add(like);
            args.add(like);
            args.add(like);
        }
        sql.append(" ORDER BY p.name LIMIT ?");
        args.add(String.valueOf(limit));
        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            StockRow row = new StockRow();
            row.productGuid = cursor.getString(0);
            row.name = cursor.getString(1);
            row.unit = cursor.getString(2);
            row.quantity = cursor.getDouble(3);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public List<Warehouse> warehouses() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT guid, name FROM warehouses ORDER BY name", null);
        List<Warehouse> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            Warehouse warehouse = new Warehouse();
            warehouse.guid = cursor.getString(0);
            warehouse.name = cursor.getString(1);
            list.add(warehouse);
        }
        cursor.close();
        return list;
    }

    /**
     * Active partners only, with an optional trimmed LIKE on name or code; there is no limit, so
     * the whole matching list is returned.
     */
    public List<Partner> partners(String query) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Partner> list = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT guid, code, name FROM partners WHERE is_active=1");
        List<String> args = new ArrayList<>();
        if (query != null && !query.trim().isEmpty()) {
            sql.append(" AND (name LIKE ? OR code LIKE ?)");
            String like = "%" + query.trim() + "%";
            args.add(like);
            args.add(like);
        }
        sql.append(" ORDER BY name");
        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            Partner partner = new Partner();
            partner.guid = cursor.getString(0);
            partner.code = cursor.getString(1);
            partner.name = cursor.getString(2);
            list.add(partner);
        }
        cursor.close();
        return list;
    }

    /**
     * A null or empty guid returns null before touching the database; an unknown guid also returns
     * null. No is_active filter is applied.
     */
    public Partner partnerByGuid(String guid) {
        if (guid == null || guid.isEmpty()) return null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT guid, code, name FROM partners WHERE guid=?", new String[]{guid});
        Partner partner = null;
        if (cursor.moveToNext()) {
            partner = new Partner();
            partner.guid = cursor.getString(0);
            partner.code = cursor.getString(1);
            partner.name = cursor.getString(2);
        }
        cursor.close();
        return partner;
    }

    // Сохраняет ШК локально и ставит его в очередь на выгрузку.
    public void addPendingBarcode(String code, String productGuid) {
        // Writes the queue row first, then the local link so productByBarcode finds the code at
        // once. Re-adding the same code replaces its earlier queue row and link.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("product_guid", productGuid);
        // created_at is stored as epoch milliseconds in text form.
        values.put("created_at", String.valueOf(System.currentTimeMillis()));
        db.insertWithOnConflict("pending_barcodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        ContentValues local = new ContentValues();
        local.put("code", code);
        local.put("product_guid", productGuid);
        db.insertWithOnConflict("barcodes", null, local, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns [code, product_guid] pairs in no set order; the caller removes each by code after it
     * has been sent.
     */
    public List<String[]> pendingBarcodes() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT code, product_guid FROM pending_barcodes", null);
        List<String[]> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        cursor.close();
        return items;
    }

    /**
     * Deletes by code alone, so the product guid stored with the queued row plays no part in
     * removal.
     */
    public void removePendingBarcode(String code) {
        helper.getWritableDatabase().delete("pending_barcodes", "code=?", new String[]{code});
    }

    // Удалить связь ШК у товара и поставить удаление в очередь на синхронизацию.
    public void removeBarcode(String code, String productGuid) {
        // Removes the local link first so lookups stop matching the code straight away.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("barcodes", "code=?", new String[]{code});
        // Если ШК еще ждал выгрузки как новый — отменяем и его.
        db.delete("pending_barcodes", "code=?", new String[]{code});
        ContentValues op = new ContentValues();
        op.put("code", code);
        // A null product guid is queued as an empty string.
        op.put("product_guid", productGuid == null ? "" : productGuid);
        op.put("created_at", String.valueOf(System.currentTimeMillis()));
        // A repeated removal of the same code replaces the earlier queued deletion and refreshes
        // its created_at.
        db.insertWithOnConflict("pending_barcode_deletions", null, op, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Связи, ожидающие удаления в 1С: [code, product_guid].
    public List<String[]> pendingBarcodeDeletions() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT code, product_guid FROM pending_barcode_deletions", null);
        List<String[]> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        cursor.close();
        return items;
    }

    /**
     * Clears a queued deletion by code once it has been sent; no-op if absent.
     */
    public void removePendingBarcodeDeletion(String code) {
        helper.getWritableDatabase().delete("pending_barcode_deletions", "code=?", new String[]{code});
    }

    /** Drops only the local link of a code to a product, with no queue row. */
    public void removeBarcodeLink(String code, String productGuid) {
        helper.getWritableDatabase().delete("barcodes", "code=? AND product_guid=?", new String[]{code, productGuid});
    }

    // Локально применяет связь ШК с товаром.
    public void upsertBarcode(String code, String productGuid) {
        // Writes only the local link, with no queue row, unlike addPendingBarcode.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("product_guid", productGuid);
        db.insertWithOnConflict("barcodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Overload that stores an empty partner guid.
     */
    public void saveDocument(String id, String type, String warehouseFrom, String warehouseTo, String comment, String status, int synced, List<Line> lines) {
        saveDocument(id, type, warehouseFrom, warehouseTo, "", comment, status, synced, lines);
    }

    /**
     * Saves a document and its lines in one transaction. Because CONFLICT_REPLACE rewrites the
     * whole row, number, onec_number, created_at, source, doc_date and warehouse_guid are first
     * read from any existing row and written back. Any other column not put here is not carried
     * over. Example: lines with qty 2 and 3.5 give quantity_sum and fact_sum 5.5 and deviation_sum
     * 0.
     */
    public void saveDocument(String id, String type, String warehouseFrom, String warehouseTo, String partnerGuid, String comment, String status, int synced, List<Line> lines) {
        SQLiteDatabase db = helper.getWritableDatabase();
        double quantitySum = 0;
        // Totals are taken from the caller's lines before the transaction starts; fact is assumed
        // equal to quantity, so deviation is zero.
        for (Line l : lines) quantitySum += l.qty;
        db.beginTransaction();
        try {
            String number = "";
            String onec = "";
            String createdAt = String.valueOf(System.currentTimeMillis());
            String source = "app";
            String docDate = "";
            // For a new document warehouse_guid defaults to the source warehouse; an existing
            // non-empty value wins.
            String warehouseGuid = warehouseFrom == null ? "" : warehouseFrom;
            Cursor existing = db.rawQuery("SELECT number, onec_number, created_at, source, doc_date, warehouse_guid FROM documents WHERE id=?", new String[]{id});
            if (existing.moveToNext()) {
                number = existing.getString(0) == null ? "" : existing.getString(0);
                onec = existing.getString(1) == null ? "" : existing.getString(1);
                // Kept values are only taken when non-empty, so an existing row with blank
                // created_at or source gets fresh defaults ("app" and now).
                if (existing.getString(2) != null && !existing.getString(2).isEmpty()) createdAt = existing.getString(2);
                if (existing.getString(3) != null && !existing.getString(3).isEmpty()) source = existing.getString(3);
                docDate = existing.getString(4) == null ? "" : existing.getString(4);
                if (existing.getString(5) != null && !existing.getString(5).isEmpty()) warehouseGuid = existing.getString(5);
            }
            existing.close();

            ContentValues doc = new ContentValues();
            doc.put("id", id);
            doc.put("type", type);
            doc.put("warehouse_from", warehouseFrom == null ? "" : warehouseFrom);
            doc.put("warehouse_to", warehouseTo == null ? "" : warehouseTo);
            doc.put("partner_guid", partnerGuid == null ? "" : partnerGuid);
            doc.put("comment", comment == null ? "" : comment);
            doc.put("status", status);
            doc.put("synced", synced);
            doc.put("number", number);
            doc.put("onec_number", onec);
            doc.put("created_at", createdAt);
            doc.put("source", source);
            doc.put("doc_date", docDate);
            doc.put("warehouse_guid", warehouseGuid);
            doc.put("quantity_sum", quantitySum);
            doc.put("fact_sum", quantitySum);
            doc.put("deviation_sum", 0);
            db.insertWithOnConflict("documents", null, doc, SQLiteDatabase.CONFLICT_REPLACE);
            // Old lines are deleted and rewritten with line_no 1..n in list order, so line numbers
            // are renumbered on every save.
            db.delete("document_lines", "doc_id=?", new String[]{id});
            int lineNo = 1;
            for (Line line : lines) {
                ContentValues row = new ContentValues();
                row.put("doc_id", id);
                row.put("line_no", lineNo++);
                row.put("product_guid", line.productGuid);
                row.put("product_name", line.name);
                row.put("quantity", line.qty);
                row.put("price", line.price);
                row.put("fact", line.qty);
                row.put("deviation", 0);
                row.put("unit", line.unit == null ? "" : line.unit);
                db.insert("document_lines", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Imports server documents under ids from onecDocId in one transaction and returns how many
     * were handled. Entries that are not objects or lack id or type are skipped and not counted. A
     * document whose local row has fact_dirty=1 is counted but left as is, including its lines.
     * Example: three entries, one without type and one dirty, returns 2 and rewrites only one.
     */
    public int importOnecDocuments(JSONArray documents) {
        if (documents == null) return 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < documents.length(); i++) {
                JSONObject object = documents.optJSONObject(i);
                if (object == null) continue;
                String onecId = object.optString("id");
                String type = object.optString("type");
                if (onecId.isEmpty() || type.isEmpty()) continue;
                String appId = onecDocId(onecId);
                // Не затираем документ с локально измененным фактом (fact_dirty=1).
                int factDirty = 0;
                Cursor dc = db.rawQuery("SELECT fact_dirty FROM documents WHERE id=?", new String[]{appId});
                // A missing row or fact_dirty of 0 both allow the overwrite.
                if (dc.moveToNext() && dc.getInt(0) == 1) factDirty = 1;
                dc.close();
                if (factDirty == 1) { count++; continue; }
                String date = object.optString("date");
                ContentValues doc = new ContentValues();
                doc.put("id", appId);
                doc.put("type", type);
                doc.put("number", object.optString("number"));
                doc.put("warehouse_from", object.optString("warehouse"));
                doc.put("warehouse_to", "");
                doc.put("comment", "");
                // posted true maps to status "posted"; false or a missing flag maps to "unposted".
                doc.put("status", object.optBoolean("posted") ? "posted" : "unposted");
                doc.put("onec_number", object.optString("number"));
                doc.put("error", "");
                // created_at comes from the document date so imported documents sort by their own
                // date beside local ones that use creation time.
                doc.put("created_at", String.valueOf(parseOnecDate(date)));
                // Imported rows are marked synced and source "1c" so unsyncedDocsCount ignores
                // them and countOnecDocuments finds them.
                doc.put("synced", 1);
                doc.put("source", "1c");
                doc.put("doc_date", date);
                doc.put("warehouse_guid", object.optString("warehouseGuid"));
                doc.put("quantity_sum", object.optDouble("quantitySum", 0));
                doc.put("fact_sum", object.optDouble("factSum", 0));
                doc.put("deviation_sum", object.optDouble("deviationSum", 0));
                db.insertWithOnConflict("documents", null, doc, SQLiteDatabase.CONFLICT_REPLACE);
                db.delete("document_lines", "doc_id=?", new String[]{appId});
                JSONArray lines = object.optJSONArray("lines");
                if (lines != null) {
                    for (int j = 0; j < lines.length(); j++) {
                        JSONObject line = lines.optJSONObject(j);
                        if (line == null) continue;
                        double qty = line.optDouble("quantity", 0);
                        ContentValues row = new ContentValues();
                        row.put("doc_id", appId);
                        // Line numbers follow array position, so a skipped non-object entry leaves
                        // a gap, e.g. entries 1 and 3 only.
                        row.put("line_no", j + 1);
                        row.put("product_guid", line.optString("productGuid"));
                        row.put("product_name", line.optString("productName"));
                        row.put("quantity", qty);
                        row.put("price", 0);
                        // A missing fact defaults to the planned quantity, while deviation
                        // defaults to 0 independently rather than being computed.
                        double fact = line.optDouble("fact", qty);
                        row.put("fact", fact);
                        row.put("deviation", line.optDouble("deviation", 0));
                        row.put("unit", line.optString("unit"));
                        db.insert("document_lines", null, row);
                    }
                }
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Namespaces server ids with a fixed prefix; for example, id "abc" becomes "1c:abc", and the
     * same input always maps to the same local id.
     */
    public static String onecDocId(String onecId) {
        return "1c:" + onecId;
    }

    /**
     * Parses the date as UTC in yyyy-MM-ddTHH:mm:ss form. Empty input or a parse error falls back
     * to the current time. A new formatter per call means no instance is shared between threads.
     */
    private long parseOnecDate(String value) {
        if (value == null || value.isEmpty()) return System.currentTimeMillis();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * onec_number and error are always overwritten, with null stored as "". synced becomes 1 only
     * for processed, error and sent; any other status leaves synced as it was.
     */
    public void updateDocStatus(String id, String status, String onec, String error) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("onec_number", onec == null ? "" : onec);
        values.put("error", error == null ? "" : error);
        if ("processed".equals(status) || "error".equals(status) || "sent".equals(status)) {
            values.put("synced", 1);
        }
        helper.getWritableDatabase().update("documents", values, "id=?", new String[]{id});
    }

    /**
     * Sets only the synced flag, leaving status and error unchanged.
     */
    public void markDocumentSynced(String id) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        helper.getWritableDatabase().update("documents", values, "id=?", new String[]{id});
    }

    /**
     * Indices 0..17 must follow DOC_COLUMNS exactly; a null source is read as "app".
     */
    private Doc readDoc(Cursor cursor) {
        Doc doc = new Doc();
        doc.id = cursor.getString(0);
        doc.type = cursor.getString(1);
        doc.number = cursor.getString(2);
        doc.status = cursor.getString(3);
        doc.onec = cursor.getString(4);
        doc.error = cursor.getString(5);
        doc.createdAt = cursor.getString(6);
        doc.synced = cursor.getInt(7);
        doc.warehouseFrom = cursor.getString(8);
        doc.warehouseTo = cursor.getString(9);
        doc.comment = cursor.getString(10);
        doc.source = cursor.getString(11) == null ? "app" : cursor.getString(11);
        doc.docDate = cursor.getString(12);
        doc.quantitySum = cursor.getDouble(13);
        doc.factSum = cursor.getDouble(14);
        doc.deviationSum = cursor.getDouble(15);
        doc.warehouseGuid = cursor.getString(16);
        doc.partnerGuid = cursor.getString(17);
        return doc;
    }

    /**
     * Column list shared by every document query so readDoc can read by fixed index; editing it
     * means editing readDoc too.
     */
    private static final String DOC_COLUMNS = "id, type, number, status, onec_number, error, created_at, synced, "
            + "warehouse_from, warehouse_to, comment, source, doc_date, quantity_sum, fact_sum, deviation_sum, warehouse_guid, partner_guid";

    /**
     * Returns null when the id is unknown; the lines count field stays 0 here since readDocs is
     * not used.
     */
    public Doc documentById(String id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + DOC_COLUMNS + " FROM documents WHERE id=?", new String[]{id});
        Doc doc = null;
        if (cursor.moveToNext()) {
            doc = readDoc(cursor);
        }
        cursor.close();
        return doc;
    }

    // Возвращает документ в черновик для повторной отправки.
    public void markForResend(String id) {
        // Clearing error and setting synced 0 puts the document back into unsyncedDocsCount.
        ContentValues values = new ContentValues();
        values.put("status", "draft");
        values.put("synced", 0);
        values.put("error", "");
        helper.getWritableDatabase().update("documents", values, "id=?", new String[]{id});
    }

    public int pendingBarcodesCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pending_barcodes", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    public int unsyncedDocsCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM documents WHERE synced = 0", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Newest first by created_at, with per-document line counts filled by readDocs.
     */
    public List<Doc> documents(int limit) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + DOC_COLUMNS + " FROM documents ORDER BY created_at DESC LIMIT ?", new String[]{String.valueOf(limit)});
        return readDocs(db, cursor);
    }

    public List<Doc> documentsByType(String type, int limit) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + DOC_COLUMNS + " FROM documents WHERE type=? ORDER BY created_at DESC LIMIT ?", new String[]{type, String.valueOf(limit)});
        return readDocs(db, cursor);
    }

    /**
     * Adds optional filters in order: text on number or warehouse_from, exact status, warehouse,
     * then created_at bounds. A dateFrom or dateTo of 0 or less disables that bound.
     */
    public List<Doc> documentsByTypeFiltered(String type, String query, String status, String warehouseFrom,
                                             String warehouseTo, long dateFrom, long dateTo, int limit) {
        SQLiteDatabase db = helper.getReadableDatabase();
        StringBuilder sql = new StringBuilder("SELECT " + DOC_COLUMNS + " FROM documents WHERE type=?");
        List<String> args = new ArrayList<>();
        args.add(type);
        if (query != null && !query.trim().isEmpty()) {
            sql.append(" AND (number LIKE ? OR warehouse_from LIKE ?)");
            String like = "%" + query.trim() + "%";
            args.add(like);
            args.add(like);
        }
        if (status != null && !status.isEmpty()) {
            sql.append(" AND status=?");
            args.add(status);
        }
        if (warehouseFrom != null && !warehouseFrom.isEmpty()) {
            // The caller passes the warehouse's guid and then its name as warehouseTo, because app
            // documents keep the guid in warehouse_from and 1C documents keep the name there. A
            // null name binds the guid again, so documents with no warehouse stay out.
            sql.append(" AND (warehouse_from=? OR warehouse_from=?)");
            args.add(warehouseFrom);
            args.add(warehouseTo == null ? warehouseFrom : warehouseTo);
        }
        if (dateFrom > 0) {
            // created_at is stored as text milliseconds, so it is cast to INTEGER for numeric
            // range comparison.
            sql.append(" AND CAST(created_at AS INTEGER) >= ?");
            args.add(String.valueOf(dateFrom));
        }
        if (dateTo > 0) {
            sql.append(" AND CAST(created_at AS INTEGER) <= ?");
            args.add(String.valueOf(dateTo));
        }
        sql.append(" ORDER BY created_at DESC LIMIT ?");
        args.add(String.valueOf(limit));
        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
        return readDocs(db, cursor);
    }

    /**
     * Runs one COUNT query per document to fill Doc.lines, so the result carries the number of
     * lines, not the lines themselves; the outer cursor is closed after the loop.
     */
    private List<Doc> readDocs(SQLiteDatabase db, Cursor cursor) {
        List<Doc> docs = new ArrayList<>();
        while (cursor.moveToNext()) {
            Doc d = readDoc(cursor);
            Cursor lc = db.rawQuery("SELECT COUNT(*) FROM document_lines WHERE doc_id=?", new String[]{d.id});
            if (lc.moveToNext()) d.lines = lc.getInt(0);
            lc.close();
            docs.add(d);
        }
        cursor.close();
        return docs;
    }

    /**
     * Returns lines in line_no order; stock and barcode on each Line are not filled here.
     */
    public List<Line> documentLines(String docId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT line_no, product_guid, product_name, quantity, price, fact, deviation, unit FROM document_lines WHERE doc_id=? ORDER BY line_no", new String[]{docId});
        List<Line> lines = new ArrayList<>();
        while (cursor.moveToNext()) {
            Line line = new Line();
            line.lineNo = cursor.getInt(0);
            line.productGuid = cursor.getString(1);
            line.name = cursor.getString(2);
            line.qty = cursor.getDouble(3);
            line.price = cursor.getDouble(4);
            line.fact = cursor.getDouble(5);
            line.deviation = cursor.getDouble(6);
            line.unit = cursor.getString(7);
            lines.add(line);
        }
        cursor.close();
        return lines;
    }

    /**
     * Sets one line's fact and caller-supplied deviation, then recomputes the document's fact_sum
     * and deviation_sum from all its lines and sets fact_dirty=1, all in one transaction.
     * quantity_sum is not touched. An unknown docId or lineNo updates no line and the sums
     * recompute to the same values.
     */
    public void updateLineFact(String docId, int lineNo, double fact, double deviation) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("fact", fact);
            values.put("deviation", deviation);
            db.update("document_lines", values, "doc_id=? AND line_no=?", new String[]{docId, String.valueOf(lineNo)});
            db.execSQL("UPDATE documents SET fact_sum = (SELECT IFNULL(SUM(fact), 0) FROM document_lines WHERE doc_id = ?), deviation_sum = (SELECT IFNULL(SUM(deviation), 0) FROM document_lines WHERE doc_id = ?), fact_dirty = 1 WHERE id = ?", new Object[]{docId, docId, docId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Снимает отметку о локально измененном факте.
    public void markFactClean(String docId) {
        // After this runs, the next importOnecDocuments may overwrite the document again.
        ContentValues values = new ContentValues();
        values.put("fact_dirty", 0);
        helper.getWritableDatabase().update("documents", values, "id=?", new String[]{docId});
    }

    // Добавляет строку в документ и пересчитывает его суммы.
    public Line addOnecLine(String docId, String productGuid, String name, String unit, double qty, double fact) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            int lineNo = 1;
            Cursor c = db.rawQuery("SELECT IFNULL(MAX(line_no), 0) FROM document_lines WHERE doc_id=?", new String[]{docId});
            if (c.moveToNext()) lineNo = c.getInt(0) + 1;
            c.close();
            double deviation = fact - qty;
            ContentValues values = new ContentValues();
            values.put("doc_id", docId);
            values.put("line_no", lineNo);
            values.put("product_guid", productGuid);
            values.put("product_name", name);
            values.put("quantity", qty);
            values.put("price", 0);
            values.put("fact", fact);
            values.put("deviation", deviation);
            values.put("unit", unit == null ? "" : unit);
            db.insert("document_lines", null, values);
            db.execSQL("UPDATE documents SET quantity_sum = (SELECT IFNULL(SUM(quantity), 0) FROM document_lines WHERE doc_id = ?), fact_sum = (SELECT IFNULL(SUM(fact), 0) FROM document_lines WHERE doc_id = ?), deviation_sum = (SELECT IFNULL(SUM(deviation), 0) FROM document_lines WHERE doc_id = ?), fact_dirty = 1 WHERE id = ?", new Object[]{docId, docId, docId, docId});
            // The returned Line is built after the commit flag is set; price stays 0 in the
            // database and is left at its default on the returned object.
            db.setTransactionSuccessful();
            Line line = new Line();
            line.lineNo = lineNo;
            line.productGuid = productGuid;
            line.name = name;
            line.unit = unit;
            line.qty = qty;
            line.fact = fact;
            line.deviation = deviation;
            return line;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts rows written by importOnecDocuments, identified by source "1c".
     */
    public int countOnecDocuments() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM documents WHERE source='1c'", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * True when any row has this id, regardless of its status or source.
     */
    public boolean documentExists(String id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM documents WHERE id=?", new String[]{id});
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    /**
     * One product row with the sum of stock over all warehouses in totalStock.
     */
    public static class Product {
        public String guid;
        public String code;
        public String article;
        public String name;
        public String unit;
        public boolean marked;
        public double totalStock;
        public String groupGuid;
        public String groupName;
        public double price;
        public String priceType;
    }

    /**
     * Group entry with the number of active products in it.
     */
    public static class ProductGroup {
        public String guid;
        public String name;
        public int count;
    }

    /**
     * Stock of one product at one warehouse, named by warehouse name rather than guid.
     */
    public static class WarehouseStock {
        public String warehouse;
        public double quantity;
    }

    /**
     * Stock row in one warehouse, keyed by product guid.
     */
    public static class StockRow {
        public String productGuid;
        public String name;
        public String unit;
        public double quantity;
    }

    public static class Warehouse {
        public String guid;
        public String name;
    }

    public static class Partner {
        public String guid;
        public String code;
        public String name;
    }

    /**
     * Document line: qty is planned, fact is counted and deviation is stored as given. stock and
     * barcode are never filled by any method here.
     */
    public static class Line {
        public int lineNo;
        public String productGuid;
        public String name;
        public double qty;
        public double price;
        public double fact;
        public double deviation;
        public String unit;
        public double stock;
        public String barcode;
    }

    /**
     * Document header; synced is 1 or 0, onec holds onec_number, and lines is a count filled only
     * by readDocs.
     */
    public static class Doc {
        public String id;
        public String type;
        public String number;
        public String status;
        public String onec;
        public String error;
        public String createdAt;
        public int synced;
        public String warehouseFrom;
        public String warehouseTo;
        public String partnerGuid;
        public String comment;
        public int lines;
        public String source;
        public String docDate;
        public double quantitySum;
        public double factSum;
        public double deviationSum;
        public String warehouseGuid;
    }
}
