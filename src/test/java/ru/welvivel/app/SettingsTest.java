/*
 * Tests the settings screen. Checkboxes save as soon as they change, while the server address and
 * the global input mode wait for Save. Each screen's own input mode is picked from a list. The
 * theme takes effect immediately. The PIN flow rejects short PINs, then offers change or removal.
 * The password change is checked by the server. Full sync reloads everything, the update check
 * reports the installed version, and logout clears the token.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

    @Test
    public void savesServerModeAndSwitches() {
        SettingsActivity a = start(SettingsActivity.class, null);
        ((EditText) a.findViewById(R.id.server)).setText(" http://127.0.0.1:9 ");
        ((RadioButton) a.findViewById(R.id.modeScanner)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.chkVibration)).setChecked(false);
        ((CheckBox) a.findViewById(R.id.chkSoundFound)).setChecked(false);
        // Vibration and sound already read false before Save, while the input mode still reads
        // "camera" until Save.
        assertFalse(Prefs.vibration(ctx));
        assertFalse(Prefs.soundFound(ctx));
        assertEquals("camera", Prefs.inputMode(ctx));

        click(a, R.id.btnScanCatalog);
        // Choice 2 is manual entry, and the button label shows the new catalogue mode.
        choose(2);
        assertEquals("manual", Prefs.inputMode(ctx, "catalog"));
        assertEquals("Каталог: ручной ввод", ((Button) a.findViewById(R.id.btnScanCatalog)).getText().toString());

        click(a, R.id.btnSave);
        // Save trims the server address, stores "scanner" as the global mode and closes the
        // screen. The price screen's mode reads "scanner" too.
        assertEquals("http://127.0.0.1:9", Prefs.server(ctx));
        assertEquals("scanner", Prefs.inputMode(ctx));
        assertEquals("scanner", Prefs.inputMode(ctx, "price"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void themeIsAppliedAtOnce() {
        SettingsActivity a = start(SettingsActivity.class, null);
        click(a, R.id.btnTheme);
        // Choice 2 is the dark theme, applied at once through AppCompatDelegate.
        choose(2);
        assertEquals("dark", Prefs.theme(ctx));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static and process-wide, so it is reset here to keep it from
        // leaking into other tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void pinIsSetOnlyWithFourDigitsThenChangedAndRemoved() {
        SettingsActivity a = start(SettingsActivity.class, null);
        click(a, R.id.btnPin);
        ((EditText) shadowOf(dialog()).getView()).setText("12");
        press(AlertDialog.BUTTON_POSITIVE);
        // "12" has fewer than four digits, so it is refused and no PIN is stored.
        assertEquals("Минимум 4 цифры", toast());
        assertFalse(Prefs.hasPin(ctx));

        click(a, R.id.btnPin);
        ((EditText) shadowOf(dialog()).getView()).setText("4321");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prefs.checkPin(ctx, "4321"));

        click(a, R.id.btnPin);
        // Once a PIN exists, the button offers a choice: 0 changes the PIN and 1 removes it.
        choose(0);
        ((EditText) shadowOf(dialog()).getView()).setText("9876");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prefs.checkPin(ctx, "9876"));
        assertFalse(Prefs.checkPin(ctx, "4321"));

        click(a, R.id.btnPin);
        choose(1);
        assertFalse(Prefs.hasPin(ctx));
    }

    /**
     * The password form holds the current password first and the new one second.
     */
    private void changePassword(SettingsActivity a, String current, String fresh) {
        click(a, R.id.btnChangePassword);
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText(current);
        ((EditText) form.getChildAt(1)).setText(fresh);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void passwordChangeChecksTheCurrentPasswordOnTheServer() throws Exception {
        login("ivanov", "1234");
        SettingsActivity a = start(SettingsActivity.class, null);
        changePassword(a, "0000", "abcd");
        waitFor(() -> toast() != null && toast().startsWith("Ошибка"));
        // The server rejects the wrong current password, and its error code and text are shown
        // together in the toast.
        assertEquals("Ошибка: wrong_password: текущий пароль неверен", toast());
        changePassword(a, "1234", "abcd");
        waitFor(() -> "Пароль изменён".equals(toast()));
        // Logging in through Api with the new password proves the change reached the server.
        assertTrue(Api.login(ctx, "ivanov", "abcd").has("token"));
    }

    @Test
    public void fullSyncStartsFromTheBeginning() throws Exception {
        loginAndSync();
        SettingsActivity a = start(SettingsActivity.class, null);
        click(a, R.id.btnFullSync);
        waitFor(() -> toast() != null && toast().startsWith("В базе"));
        // Although the data was already synced, a full sync reloads all 9 of 9 items.
        assertTrue(toast(), toast().contains("загружено сейчас: 9/9"));
    }

    @Test
    public void updateCheckSaysUpToDateAndLogoutReturnsToLogin() throws Exception {
        login("ivanov", "1234");
        SettingsActivity a = start(SettingsActivity.class, null);
        click(a, R.id.btnCheck);
        waitFor(() -> toast() != null && toast().startsWith("Установлена"));
        assertEquals("Установлена последняя версия 1.28", toast());
        click(a, R.id.btnLogout);
        // Logout empties the stored token and opens the login screen.
        assertEquals("", Prefs.token(ctx));
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
