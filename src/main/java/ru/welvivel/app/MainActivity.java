/*
 * The main menu: buttons and menu items open the app's screens, each shown only when
 * Permissions.hasMenu allows the key that its screen is tied to. versionInfo shows the app version
 * and the 1C configuration version of the last sync, marked when it is not the expected one. On
 * Android 13 and later the menu asks once for the right to post notifications.
 */
package ru.welvivel.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Главное меню. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        entry(R.id.btnCatalog, "catalog", CatalogActivity.class);
        entry(R.id.btnDocuments, "documents", DocTypesActivity.class);
        entry(R.id.btnInput, null, InputActivity.class);
        entry(R.id.btnStock, "stock", StockActivity.class);
        entry(R.id.btnDocRequests, "doc_requests", DocRequestActivity.class);
        if (b == null && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sync run from another screen may have brought a new 1C version.
        String onec = Prefs.onecVersion(this);
        boolean other = !onec.isEmpty() && !onec.equals(Sync.EXPECTED_ONEC_VERSION);
        TextView info = findViewById(R.id.versionInfo);
        info.setText("Версия " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"
                + (onec.isEmpty() ? "" : "\nКонфигурация 1С: " + onec)
                + (other ? " — ожидается " + Sync.EXPECTED_ONEC_VERSION : ""));
        info.setTextColor(ContextCompat.getColor(this, other ? R.color.red : R.color.gray));
    }

    /** A null key means the screen is tied to no right and always shows. */
    private void entry(int id, String key, Class<?> screen) {
        View v = findViewById(id);
        if (key != null && !Permissions.hasMenu(this, key)) {
            v.setVisibility(View.GONE);
            return;
        }
        v.setOnClickListener(x -> startActivity(new Intent(this, screen)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_price_check).setVisible(Permissions.hasMenu(this, "price_check"));
        menu.findItem(R.id.menu_settings).setVisible(Permissions.hasMenu(this, "settings"));
        menu.findItem(R.id.menu_stock).setVisible(Permissions.hasMenu(this, "stock"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_partners) {
            startActivity(new Intent(this, PartnersActivity.class));
        } else if (id == R.id.menu_price_check) {
            startActivity(new Intent(this, PriceCheckActivity.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_stock) {
            startActivity(new Intent(this, StockActivity.class));
        } else if (id == R.id.menu_update) {
            UpdateChecker.check(this, false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
