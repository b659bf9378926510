/*
 * Tests of the in-app update, the permission lists, the numeric keypad, the database upgrade from
 * schema version 1 and the input mode kept per scenario. The update tests publish a build on the
 * stub before logging in. One follows the update dialog to the installer intent, the other checks
 * the catalogue's silent check. The remaining tests drive Permissions, NumericKeypad, Store,
 * DbHelper and Prefs directly.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class UpdateAndRulesTest extends AppTestBase {

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The build is published before login, so the update check sees version 39.
        stub.publishVersion(39, "1.29");
        login("ivanov", "1234");
        MainActivity a = start(MainActivity.class, null);
        // The main menu first asks for the right to post notifications.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(a).getAction());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update));
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("Версия 1.29. Скачать и установить?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent[] install = new Intent[1];
        // A one-element array carries the intent out of the lambda, because a lambda cannot assign
        // a local variable.
        waitFor(() -> (install[0] = next(a)) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK is saved as files/updates/update.apk and offered through the app's FileProvider;
        // the read grant lets the installer open it.
        assertEquals("content://ru.welvivel.app.fileprovider/updates/update.apk", install[0].getData().toString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The file is fetched again from the stub with the session token and compared byte for
        // byte with the saved copy. The stub builds it from the seed's version, so both downloads
        // are equal.
        HttpURLConnection c = (HttpURLConnection) new URL(stub.url() + "/api/app/download").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + Prefs.token(ctx));
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(in.readAllBytes(),
                    Files.readAllBytes(new File(ctx.getFilesDir(), "updates/update.apk").toPath()));
        }
    }

    @Test
    public void silentCheckAtCatalogueStartSpeaksOnlyOfAnUpdate() throws Exception {
        stub.publishVersion(39, "1.29");
        loginAndSync();
        CatalogActivity a = start(CatalogActivity.class, null);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("Доступно обновление", shadowOf(dialog()).getTitle().toString());
        // The status line still fills in after the dialog is shown, so the update check does not
        // stop the catalogue's sync.
        waitFor(() -> text(a, R.id.syncStatus).startsWith("В базе"));
    }

    @Test
    public void permissionsDenyOnlyWhatTheStoredListsLeaveOut() throws Exception {
        // With nothing saved, every menu entry and document type is allowed.
        assertTrue(Permissions.hasMenu(ctx, "price_check"));
        assertTrue(Permissions.hasDocument(ctx, "sale"));
        // An object with only "documents" limits the document types and leaves the menu open.
        Permissions.save(ctx, new JSONObject("{\"documents\":[\"receipt\"]}"));
        assertTrue(Permissions.hasMenu(ctx, "price_check"));
        assertTrue(Permissions.hasDocument(ctx, "receipt"));
        assertFalse(Permissions.hasDocument(ctx, "sale"));
        DocRequestActivity r = start(DocRequestActivity.class, null);
        assertFalse(shown(r, R.id.chkSale));
        // Writeoff is not allowed, so its checkbox starts unchecked.
        assertFalse(((CheckBox) r.findViewById(R.id.chkWriteoff)).isChecked());
        DocumentActivity d = start(DocumentActivity.class, null);
        // The type spinner offers only the one allowed type, receipt.
        assertEquals(1, ((Spinner) d.findViewById(R.id.type)).getAdapter().getCount());
        Permissions.save(ctx, new JSONObject("{\"menu\":[],\"documents\":[]}"));
        // Empty lists close both screens as soon as they start.
        assertTrue(start(DocRequestActivity.class, null).isFinishing());
        assertTrue(start(DocumentActivity.class, null).isFinishing());
        // Saving null brings back full access.
        Permissions.save(ctx, null);
        assertTrue(Permissions.hasMenu(ctx, "doc_requests"));
    }

    @Test
    public void keypadTakesOneCommaOnlyWhenDecimalAndEditsItsValue() {
        MainActivity a = start(MainActivity.class, null);
        String[] got = new String[1];
        NumericKeypad.show(a, "Факт", "12", true, v -> got[0] = v);
        View v = shadowOf(dialog()).getView();
        assertEquals("Факт", shadowOf(dialog()).getTitle().toString());
        // Trace from "12": the comma gives "12,", 5 gives "12,5", the second comma is ignored, and
        // back removes the 5, leaving "12,".
        v.findViewById(R.id.keyComma).performClick();
        v.findViewById(R.id.key5).performClick();
        v.findViewById(R.id.keyComma).performClick();
        v.findViewById(R.id.keyBack).performClick();
        assertEquals("12,", ((TextView) v.findViewById(R.id.value)).getText().toString());
        v.findViewById(R.id.keyClear).performClick();
        v.findViewById(R.id.key7).performClick();
        // After clear and 7, OK hands "7" to the callback and closes the dialog.
        v.findViewById(R.id.keyOk).performClick();
        assertEquals("7", got[0]);
        assertFalse(dialog().isShowing());

        NumericKeypad.show(a, "ШК", "", false, x -> got[0] = x);
        View w = shadowOf(dialog()).getView();
        // With decimals off, the comma is ignored, so only the 4 goes in.
        w.findViewById(R.id.keyComma).performClick();
        w.findViewById(R.id.key4).performClick();
        w.findViewById(R.id.keyOk).performClick();
        assertEquals("4", got[0]);
    }

    @Test
    public void databaseOfVersionOneIsUpgradedWithFactsAndSums() {
        // A version-1 database is built by hand under the file name the app uses, so the next
        // Store opened must upgrade it.
        File file = ctx.getDatabasePath("welvivel.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE products(guid TEXT PRIMARY KEY, code TEXT, article TEXT, name TEXT, unit TEXT, "
                + "is_marked INTEGER, is_active INTEGER, updated_at TEXT)");
        old.execSQL("CREATE TABLE barcodes(code TEXT PRIMARY KEY, product_guid TEXT)");
        old.execSQL("CREATE TABLE warehouses(guid TEXT PRIMARY KEY, code TEXT, name TEXT)");
        old.execSQL("CREATE TABLE stock(warehouse_guid TEXT, product_guid TEXT, quantity REAL, PRIMARY KEY(warehouse_guid, product_guid))");
        old.execSQL("CREATE TABLE pending_barcodes(code TEXT PRIMARY KEY, product_guid TEXT, created_at TEXT)");
        old.execSQL("CREATE TABLE documents(id TEXT PRIMARY KEY, type TEXT, number TEXT, warehouse_from TEXT, "
                + "warehouse_to TEXT, comment TEXT, status TEXT, onec_number TEXT, error TEXT, created_at TEXT, synced INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE document_lines(doc_id TEXT, line_no INTEGER, product_guid TEXT, product_name TEXT, "
                + "quantity REAL, price REAL, PRIMARY KEY(doc_id, line_no))");
        ContentValues doc = new ContentValues();
        doc.put("id", "old-1");
        doc.put("type", "receipt");
        doc.put("status", "draft");
        doc.put("created_at", "1");
        old.insert("documents", null, doc);
        for (int i = 1; i <= 2; i++) {
            ContentValues line = new ContentValues();
            line.put("doc_id", "old-1");
            line.put("line_no", i);
            line.put("product_guid", "p-" + i);
            // The two lines hold 1.5 and 3.0, 4.5 in all.
            line.put("quantity", i * 1.5);
            old.insert("document_lines", null, line);
        }
        // The version is stored as SQLite's user_version; the app's helper reads it and upgrades
        // from 1.
        old.setVersion(1);
        old.close();

        Store store = new Store(ctx);
        Store.Doc d = store.documentById("old-1");
        // The upgrade marks old documents as made in the app and fills both sums from the lines,
        // 1.5 + 3 = 4.5.
        assertEquals("app", d.source);
        assertEquals(4.5, d.quantitySum, 0);
        assertEquals(4.5, d.factSum, 0);
        // The fact of each old line starts equal to its quantity, so the second line has a fact of
        // 3.
        assertEquals(3, store.documentLines("old-1").get(1).fact, 0);
        // The tables added by the upgrade exist and are empty.
        assertTrue(store.partners(null).isEmpty());
        assertTrue(store.pendingBarcodeDeletions().isEmpty());
        // The old product rows are not kept: the seeded document's product p-1 is not found.
        assertNull(store.productByGuid("p-1"));
        SQLiteDatabase db = new DbHelper(ctx).getReadableDatabase();
        // The query fails unless the upgrade added the three product columns.
        try (Cursor c = db.rawQuery("SELECT price, price_type, group_guid FROM products", null)) {
            assertEquals(3, c.getColumnCount());
        }
    }

    @Test
    public void inputModeOfAScenarioFallsBackToTheGeneralOne() {
        Prefs.setInputMode(ctx, "manual");
        // With no mode set for a scenario, the general mode applies.
        assertEquals("manual", Prefs.inputMode(ctx, "document"));
        Prefs.setInputMode(ctx, "document", "scanner");
        assertEquals("scanner", Prefs.inputMode(ctx, "document"));
        // Setting the mode for one scenario leaves the others on the general mode.
        assertEquals("manual", Prefs.inputMode(ctx, "onec"));
    }
}
