/*
 * Robolectric tests of how the app is entered: the launcher entry, the password login against the
 * stub server and the PIN lock screen. Each test starts an activity through the base-class
 * helpers, fills in its views and clicks its buttons. It then checks the next intent started, the
 * last toast and what was saved in Prefs. Tests of the lock screen log in first, so the lock
 * screen has a saved session to guard.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class StartLoginLockTest extends AppTestBase {

    @Test
    public void launcherWithoutTokenOpensLogin() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // The manifest must resolve the launcher intent to LockActivity, so the lock screen, not
        // the login form, is the entry point.
        assertEquals(LockActivity.class.getName(), ctx.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        LockActivity a = start(LockActivity.class, main);
        // With no token saved, the lock screen hands over to the login screen and finishes, so it
        // is not left on the back stack.
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginWithRightPasswordReachesMainMenu() {
        LoginActivity a = start(LoginActivity.class, null);
        // The server field starts out filled with the stub's address.
        assertEquals(stub.url(), text(a, R.id.server));
        ((EditText) a.findViewById(R.id.login)).setText("ivanov");
        ((EditText) a.findViewById(R.id.password)).setText("1234");
        click(a, R.id.btnLogin);
        // The login request is asynchronous, so the test waits for the activity to finish before
        // it reads the next intent.
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        // The reply's token, user name and base code are saved, along with the typed login; the
        // name and base code come from the stub's seed user.
        assertFalse(Prefs.token(ctx).isEmpty());
        assertEquals("Иванов Иван", Prefs.userName(ctx));
        assertEquals("MAIN", Prefs.baseCode(ctx));
        assertEquals("ivanov", Prefs.login(ctx));
    }

    @Test
    public void loginWithWrongPasswordStaysAndShowsError() {
        LoginActivity a = start(LoginActivity.class, null);
        ((EditText) a.findViewById(R.id.login)).setText("ivanov");
        ((EditText) a.findViewById(R.id.password)).setText("0000");
        click(a, R.id.btnLogin);
        // Waiting until the button is enabled again marks the end of the refused request.
        waitFor(() -> a.findViewById(R.id.btnLogin).isEnabled());
        // The toast carries the message of the stub's 401 reply.
        assertTrue(toast(), toast().contains("неверный логин или пароль"));
        assertFalse(a.isFinishing());
        assertTrue(Prefs.token(ctx).isEmpty());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        LoginActivity a = start(LoginActivity.class, null);
        ((EditText) a.findViewById(R.id.login)).setText("ivanov");
        click(a, R.id.btnLogin);
        // There is no wait here: the check is done on the click itself, and the button stays
        // enabled because no request was started.
        assertEquals("Введите логин и пароль", toast());
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void pinLockUnlocksOnlyWithTheRightPin() throws Exception {
        login("ivanov", "1234");
        Prefs.setPin(ctx, "2468");
        // The shadow BiometricManager is told that a sensor can authenticate, so the biometric
        // button is shown.
        ShadowBiometricManager sensor = Shadow.extract(ctx.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        LockActivity a = start(LockActivity.class, null);
        assertTrue(shown(a, R.id.btnBiometric));
        EditText pin = a.findViewById(R.id.pin);
        pin.setText("1111");
        click(a, R.id.btnEnter);
        assertEquals("Неверный PIN", toast());
        // A wrong PIN clears the field and starts no other screen.
        assertEquals("", pin.getText().toString());
        assertNull(next(a));
        pin.setText("2468");
        click(a, R.id.btnEnter);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void lockWithoutPinOpensMainAndPasswordButtonOpensLogin() throws Exception {
        login("ivanov", "1234");
        LockActivity open = start(LockActivity.class, null);
        // With a session but no PIN, the lock screen goes straight to the main menu.
        assertEquals(MainActivity.class.getName(), next(open).getComponent().getClassName());
        Prefs.setPin(ctx, "2468");
        // With biometrics switched off, the button is hidden, although a PIN is set.
        Prefs.setBiometric(ctx, false);
        LockActivity a = start(LockActivity.class, null);
        assertFalse(shown(a, R.id.btnBiometric));
        click(a, R.id.btnPassword);
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
