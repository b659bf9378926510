package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class StartLoginLockTest extends AppTestBase {

    @Test
    public void launcherWithoutTokenOpensLogin() {
        LockActivity a = start(LockActivity.class, null);
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginWithRightPasswordReachesMainMenu() {
        LoginActivity a = start(LoginActivity.class, null);
        assertEquals(stub.url(), text(a, R.id.server));
        ((EditText) a.findViewById(R.id.login)).setText("ivanov");
        ((EditText) a.findViewById(R.id.password)).setText("1234");
        click(a, R.id.btnLogin);
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertFalse(Prefs.token(ctx).isEmpty());
        assertEquals("Иванов Иван", Prefs.userName(ctx));
        assertEquals("MAIN", Prefs.baseCode(ctx));
        assertEquals("ivanov", Prefs.login(ctx));
    }
}
