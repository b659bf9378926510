package ru.welvivel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.welvivel.stub.StubServer;

/** Starts the stub server for each test and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer stub;
    protected Context ctx;

    @Before
    public void startStub() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        stub = new StubServer(0).start();
        Prefs.setServer(ctx, stub.url());
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Logs in through the app's Api and saves the session as LoginActivity does. */
    protected void login(String user, String password) throws Exception {
        JSONObject r = Api.login(ctx, user, password);
        Prefs.setToken(ctx, r.getString("token"));
        Prefs.setUserName(ctx, r.getString("userName"));
        Prefs.setBaseCode(ctx, r.getString("baseCode"));
        Permissions.save(ctx, r.optJSONObject("permissions"));
    }

    protected void loginAndSync() throws Exception {
        login("ivanov", "1234");
        String msg = Sync.runSync(ctx);
        assertTrue(msg, msg.startsWith("В базе"));
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        return c.setup().get();
    }

    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
