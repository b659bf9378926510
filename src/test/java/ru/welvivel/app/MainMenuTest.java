/*
 * Checks the main menu and the partners list. For a user with fewer rights, the document-request
 * button and the price-check menu item stay hidden. Each remaining button or menu entry starts its
 * own screen. The version line flags a 1C version other than Sync.EXPECTED_ONEC_VERSION. The
 * partners list filters by either code or name.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

public class MainMenuTest extends AppTestBase {

    @Test
    public void entriesFollowPermissionsAndOpenTheirScreens() throws Exception {
        // This user lacks the document-request and price-check rights, while settings stays
        // available.
        login("petrov", "5678");
        MainActivity a = start(MainActivity.class, null);
        assertFalse(shown(a, R.id.btnDocRequests));
        // The options menu is filled by calling onCreateOptionsMenu directly on a RoboMenu, so
        // item visibility can be read without a real action bar.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_price_check).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
        click(a, R.id.btnCatalog);
        assertEquals(CatalogActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.btnDocuments);
        assertEquals(DocTypesActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.btnInput);
        assertEquals(InputActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.btnStock);
        assertEquals(StockActivity.class.getName(), next(a).getComponent().getClassName());
        // Menu taps are simulated by passing a RoboMenuItem with the item's id to
        // onOptionsItemSelected.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_partners));
        assertEquals(PartnersActivity.class.getName(), next(a).getComponent().getClassName());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void versionInfoMarksAnUnexpectedOnecVersion() {
        // No login is needed: the version line is built from the stored 1C version alone.
        Prefs.setOnecVersion(ctx, "1.7");
        MainActivity a = start(MainActivity.class, null);
        // The text is passed as the failure message so a mismatch shows the actual line.
        assertTrue(text(a, R.id.versionInfo), text(a, R.id.versionInfo).contains("1.7 — ожидается " + Sync.EXPECTED_ONEC_VERSION));
        Prefs.setOnecVersion(ctx, Sync.EXPECTED_ONEC_VERSION);
        MainActivity b = start(MainActivity.class, null);
        // When the stored version equals the expected one, the "expected" note is left out.
        assertFalse(text(b, R.id.versionInfo).contains("ожидается"));
    }

    @Test
    public void partnersListFiltersByNameOrCode() throws Exception {
        loginAndSync();
        PartnersActivity a = start(PartnersActivity.class, null);
        RecyclerView list = a.findViewById(R.id.list);
        // The sync brings two partners. "K-002" matches one by code and "Ромаш" matches one by
        // name.
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) a.findViewById(R.id.search)).setText("K-002");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) a.findViewById(R.id.search)).setText("Ромаш");
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
