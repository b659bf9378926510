/*
 * Base for the app's Robolectric tests. Before each test it starts a fresh stub server and points
 * the server setting at it; after each test it stops the stub and clears library statics that
 * would otherwise carry over into the next test. In between, helpers sign in and sync through the
 * real Api, start screens, and press views, dialog buttons and keypad keys. Every helper that
 * presses something then runs the main looper, so work posted by a click is done before the test
 * checks anything. waitFor covers work that runs on background threads.
 */
package ru.welvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;


import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.welvivel.stub.StubServer;

/** Starts the stub server for each test and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new stub is made for each test and stopped in stopStub.
     */
    protected StubServer stub;
    protected Context ctx;

    @Before
    public void startStub() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        stub = new StubServer(0).start();
        // The address comes from the running stub, so tests never depend on a fixed one.
        Prefs.setServer(ctx, stub.url());
    }

    @After
    public void stopStub() throws Exception {
        stub.stop();
        // WorkManager keeps its instance in statics, which outlive the test's Application here.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            // These fields are looked up by name; if a library renames one, getDeclaredField
            // throws and the teardown fails.
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // So does AppCompat's list of live activities, which a night mode change recreates.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    /** Logs in through the app's Api and saves the session as LoginActivity does. */
    protected void login(String user, String password) throws Exception {
        // Api.login throws when login fails. getString, unlike LoginActivity's optString, fails
        // with JSONException on a missing field, so a reply without a token fails the test.
        // Missing permissions save as null, which allows everything.
        JSONObject r = Api.login(ctx, user, password);
        Prefs.setToken(ctx, r.getString("token"));
        Prefs.setUserName(ctx, r.getString("userName"));
        Prefs.setBaseCode(ctx, r.getString("baseCode"));
        Permissions.save(ctx, r.optJSONObject("permissions"));
    }

    protected void loginAndSync() throws Exception {
        login("ivanov", "1234");
        // The sync's message doubles as the failure text when it does not start as a successful
        // sync's does.
        String msg = Sync.runSync(ctx);
        assertTrue(msg, msg.startsWith("В базе"));
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    protected static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper runs before each check, so results that background threads post are
            // seen.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        // setup takes the activity through create, start and resume until it is visible.
        return c.setup().get();
    }

    protected static Intent next(Activity a) {
        // The intent is removed from Robolectric's queue, so a second call returns the next one or
        // null.
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String toast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Running the looper after the click lets the main-thread work that the click posted
        // finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog. */
    protected static void press(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void choose(int item) {
        // item is the row index in a list dialog.
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the camera scanner that the activity started with the given code. */
    protected static void scanned(Activity a, String code) {
        // The activity must have started the camera scanner for a result; the code then comes back
        // as RESULT_OK with the SCAN_RESULT extra.
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", sent.getComponent().getClassName());
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types digits on the open numeric keypad and presses OK. */
    protected static void keypad(String typed) {
        View v = shadowOf(dialog()).getView();
        for (char ch : typed.toCharArray()) {
            // A comma maps to the comma key and a digit to KEYS by offset, for example '7' - '0' =
            // 7 gives key7. NumericKeypad ignores a comma on a keypad that is not decimal.
            int id = ch == ',' ? R.id.keyComma : KEYS[ch - '0'];
            v.findViewById(id).performClick();
        }
        v.findViewById(R.id.keyOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same order as NumericKeypad's key ids, so each index equals its digit.
     */
    private static final int[] KEYS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};

    /** Lays the list out and returns the row at a position. */
    protected static View row(RecyclerView list, int pos) {
        // RecyclerView makes rows only while laying out. The tall fixed size lets rows far down
        // the list exist; for a position that is not laid out, findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    protected static String rowText(RecyclerView list, int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getText().toString();
    }

    protected static Store.Line line(String guid, double qty) {
        // The guid also serves as the name, so rows can be found by the same string.
        Store.Line l = new Store.Line();
        l.productGuid = guid;
        l.name = guid;
        l.qty = qty;
        return l;
    }

    /** Types into a field and presses the keyboard's action key, as a hardware scanner does. */
    protected static void enter(Activity a, int field, String text) {
        EditText e = a.findViewById(field);
        e.setText(text);
        // This runs the field's editor-action listener the way the keyboard's Done key would.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void assertNotOnServer(String barcode) throws Exception {
        try {
            // A successful lookup means the barcode is still bound. That AssertionError is not an
            // ApiException, so it escapes the catch; only a 404 ApiException passes.
            Api.lookup(ctx, barcode);
            throw new AssertionError(barcode + " is still bound on the server");
        } catch (Api.ApiException e) {
            assertEquals(404, e.code);
        }
    }

    protected static boolean shown(Activity a, int id) {
        // Only the view's own visibility is checked, not that of its parents.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
