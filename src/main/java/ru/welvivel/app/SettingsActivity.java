/*
 * Builds the settings screen. When it opens, each stored preference is loaded into its widget.
 * Checkboxes, per-scenario scanner modes, theme and PIN are saved as soon as they change, while
 * the server address and the general input mode are saved only when Save is pressed. The dialog
 * helpers build their views in code and write through Prefs, and the update, full-sync and
 * password actions hand their work to UpdateChecker, Sync and Api. The screen closes through Save,
 * logout or the Up arrow.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** Настройки: сервер, режим ввода, PIN, смена пароля, версия. */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Shows the Up arrow in the action bar; a tap on it reaches onOptionsItemSelected, which
        // closes the screen.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText server = findViewById(R.id.server);
        RadioButton modeCam = findViewById(R.id.modeCamera);
        RadioButton modeScan = findViewById(R.id.modeScanner);
        RadioButton modeMan = findViewById(R.id.modeManual);
        TextView version = findViewById(R.id.version);

        // Adds a clear control to the server field.
        FieldClear.attach(server);
        server.setText(Prefs.server(this));
        String mode = Prefs.inputMode(this);
        // Any stored mode other than "scanner" or "manual", including an unset value, is shown as
        // camera.
        if ("scanner".equals(mode)) modeScan.setChecked(true);
        else if ("manual".equals(mode)) modeMan.setChecked(true);
        else modeCam.setChecked(true);
        version.setText("WelviVel " + BuildConfig.VERSION_NAME + " (код " + BuildConfig.VERSION_CODE + ")");

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // The address is trimmed before saving, so stray spaces from typing never get into the
            // stored value.
            Prefs.setServer(this, server.getText().toString().trim());
            // The three radio buttons are checked in order, and manual is the fallback when
            // neither camera nor scanner is checked.
            String m = modeCam.isChecked() ? "camera"
                    : modeScan.isChecked() ? "scanner" : "manual";
            Prefs.setInputMode(this, m);
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show();
            // Closing right after the toast means the saved values are seen by whichever screen is
            // shown next.
            finish();
        });

        findViewById(R.id.btnCheck).setOnClickListener(v -> UpdateChecker.check(this, false));

        findViewById(R.id.btnFullSync).setOnClickListener(v -> {
            // Полная синхронизация: сбрасываем маркеры и качаем всё заново
            Prefs.setLastSync(this, "");
            Prefs.setSyncVersion(this, 0);
            Toast.makeText(this, "Полная синхронизация запущена", Toast.LENGTH_SHORT).show();
            // Each progress message is shown through runOnUiThread, so the toast works whichever
            // thread Sync calls back on; the ok flag is ignored and every message is shown the
            // same way.
            Sync.syncAll(this, (msg, ok) -> runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show()));
        });

        findViewById(R.id.btnPin).setOnClickListener(v -> pinDialog());

        CheckBox bio = findViewById(R.id.chkBiometric);
        // The saved state is set before the listener is attached, so this initial setChecked does
        // not write the value straight back to Prefs.
        bio.setChecked(Prefs.biometric(this));
        bio.setOnCheckedChangeListener((b, c) -> Prefs.setBiometric(this, c));

        CheckBox cont = findViewById(R.id.chkContinuous);
        cont.setChecked(Prefs.continuousScan(this));
        cont.setOnCheckedChangeListener((b, c) -> Prefs.setContinuousScan(this, c));

        CheckBox soundFound = findViewById(R.id.chkSoundFound);
        soundFound.setChecked(Prefs.soundFound(this));
        soundFound.setOnCheckedChangeListener((b, c) -> Prefs.setSoundFound(this, c));
        CheckBox soundErr = findViewById(R.id.chkSoundError);
        soundErr.setChecked(Prefs.soundError(this));
        soundErr.setOnCheckedChangeListener((b, c) -> Prefs.setSoundError(this, c));
        CheckBox vib = findViewById(R.id.chkVibration);
        vib.setChecked(Prefs.vibration(this));
        vib.setOnCheckedChangeListener((b, c) -> Prefs.setVibration(this, c));

        // Режим сканирования/ввода для каждого сценария (камера / HID / вручную)
        Button scanDoc = findViewById(R.id.btnScanDocument);
        Button scanOnec = findViewById(R.id.btnScanOnec);
        Button scanCat = findViewById(R.id.btnScanCatalog);
        Button scanInput = findViewById(R.id.btnScanInput);
        Button scanProduct = findViewById(R.id.btnScanProduct);
        Button scanPrice = findViewById(R.id.btnScanPrice);
        // Each button is labelled with its scenario and that scenario's stored mode; the second
        // argument is the key under which Prefs keeps the mode.
        updateScannerButton(scanDoc, "Создание документа", "document");
        updateScannerButton(scanOnec, "Документ 1С", "onec");
        updateScannerButton(scanCat, "Каталог", "catalog");
        updateScannerButton(scanInput, "Ввод ШК", "input");
        updateScannerButton(scanProduct, "Карточка товара", "product");
        updateScannerButton(scanPrice, "Проверка цены", "price");
        scanDoc.setOnClickListener(v -> scannerModeDialog("Сканер: создание документа", "document", scanDoc, "Создание документа"));
        scanOnec.setOnClickListener(v -> scannerModeDialog("Сканер: документ 1С", "onec", scanOnec, "Документ 1С"));
        scanCat.setOnClickListener(v -> scannerModeDialog("Сканер: каталог", "catalog", scanCat, "Каталог"));
        scanInput.setOnClickListener(v -> scannerModeDialog("Сканер: ввод ШК", "input", scanInput, "Ввод ШК"));
        scanProduct.setOnClickListener(v -> scannerModeDialog("Сканер: карточка товара", "product", scanProduct, "Карточка товара"));
        scanPrice.setOnClickListener(v -> scannerModeDialog("Сканер: проверка цены", "price", scanPrice, "Проверка цены"));

        findViewById(R.id.btnChangePassword).setOnClickListener(v -> passwordDialog());

        findViewById(R.id.btnTheme).setOnClickListener(v -> {
            String[] names = {"Системная", "Светлая", "Тёмная"};
            String[] values = {"auto", "light", "dark"};
            new AlertDialog.Builder(this)
                    .setTitle("Тема оформления")
                    .setItems(names, (d, which) -> {
                        Prefs.setTheme(this, values[which]);
                        App.applyTheme(this);
                        recreate();
                    }).show();
        });

        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            Prefs.setToken(this, "");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    /** Кнопка режима сканирования — подпись показывает текущий режим сценария. */
    private void updateScannerButton(Button b, String scenario, String mode) {
        // Reads the mode stored for this one scenario, not the general mode used by the radio
        // buttons.
        String m = Prefs.inputMode(this, mode);
        // As with the radio buttons, any value other than manual or scanner is labelled camera.
        String label = "manual".equals(m) ? "ручной ввод"
                : "scanner".equals(m) ? "HID-сканер" : "камера";
        b.setText(scenario + ": " + label);
    }

    private void scannerModeDialog(String title, String mode, Button b, String scenario) {
        String[] names = {"Камера", "Сканер ШК (HID)", "Ручной ввод"};
        String[] values = {"camera", "scanner", "manual"};
        String cur = Prefs.inputMode(this, mode);
        int checked = 0;
        // Finds the index of the stored mode in values; if nothing matches, index 0 (camera) stays
        // preselected.
        for (int i = 0; i < values.length; i++) if (values[i].equals(cur)) checked = i;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    // Tapping an option saves it at once and relabels the button, so no confirm
                    // button is needed; Cancel leaves the stored mode as it was.
                    Prefs.setInputMode(this, mode, values[which]);
                    updateScannerButton(b, scenario, mode);
                    d.dismiss();
                }).setNegativeButton("Отмена", null).show();
    }

    private void pinDialog() {
        // With a PIN already set, the user first picks between changing it (index 0) and removing
        // it; with no PIN, the set-PIN dialog opens directly.
        if (Prefs.hasPin(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("PIN-код")
                    .setItems(new String[]{"Сменить PIN", "Убрать PIN"}, (d, which) -> {
                        if (which == 0) setPinDialog(); else { Prefs.clearPin(this); Toast.makeText(this, "PIN убран", Toast.LENGTH_SHORT).show(); }
                    }).show();
        } else setPinDialog();
    }

    private void setPinDialog() {
        EditText pin = new EditText(this);
        // Number input with the password variation brings up a digit keypad and masks what is
        // typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("PIN (4–6 цифр)");
        FieldClear.attach(pin);
        new AlertDialog.Builder(this)
                .setTitle("Установить PIN")
                .setView(pin)
                .setPositiveButton("Сохранить", (d, w) -> {
                    String v = pin.getText().toString().trim();
                    // A trimmed value shorter than 4 or longer than 6 characters is rejected; the
                    // dialog closes either way, so after this toast the user must open it again.
                    if (v.length() < 4) { Toast.makeText(this, "Минимум 4 цифры", Toast.LENGTH_SHORT).show(); return; }
                    if (v.length() > 6) { Toast.makeText(this, "Максимум 6 цифр", Toast.LENGTH_SHORT).show(); return; }
                    Prefs.setPin(this, v);
                    Toast.makeText(this, "PIN установлен", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void passwordDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in raw pixels, so its on-screen size depends on the device density.
        form.setPadding(32, 16, 32, 0);
        EditText currentPassword = new EditText(this);
        currentPassword.setHint("Текущий пароль");
        currentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText newPassword = new EditText(this);
        newPassword.setHint("Новый пароль");
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        FieldClear.attach(currentPassword);
        FieldClear.attach(newPassword);
        form.addView(currentPassword);
        form.addView(newPassword);
        new AlertDialog.Builder(this)
                .setTitle("Смена пароля")
                .setView(form)
                .setPositiveButton("Сменить", (d, w) -> {
                    // Both passwords are read on the UI thread before the worker starts and are
                    // passed without trimming.
                    String c = currentPassword.getText().toString();
                    String n = newPassword.getText().toString();
                    // The change request runs on its own thread so the UI thread is not blocked.
                    // Both outcomes are sent back through runOnUiThread, because a Toast cannot be
                    // shown from a plain background thread. On failure, the exception message is
                    // shown to the user.
                    new Thread(() -> {
                        try { Api.changePassword(getApplicationContext(), c, n);
                            runOnUiThread(() -> Toast.makeText(this, "Пароль изменён", Toast.LENGTH_LONG).show());
                        } catch (Exception e) {
                            runOnUiThread(() -> Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    }).start();
                })
                .setNegativeButton("Отмена", null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the Up arrow enabled in onCreate as a plain close; all other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
