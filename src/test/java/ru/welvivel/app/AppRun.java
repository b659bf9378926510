/*
 * Drives the app screen by screen under Robolectric. It resolves the launcher activity, builds
 * each screen up to resumed and visible, and prints its visible text. It then follows the intent
 * that screen started, and stops after five screens or when no explicit intent follows. The login
 * screen is the only one it interacts with: it fills in the credentials, presses the button, and
 * pumps the main looper until the background sign-in finishes or times out.
 */
package ru.welvivel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would: App, then the manifest's launcher,
 * against the server given as -Dserver (the stub from the README), and follows the screens it
 * opens, printing each one. With -Dlogin and -Dpassword it signs in on the login screen.
 * Run: mvn test -Dtest=AppRun -Dserver=http://127.0.0.1:8080 -Dlogin=ivanov -Dpassword=1234
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The server is set before any activity starts, so every Api call made by the screens goes
        // to it.
        Prefs.setServer(ctx, System.getProperty("server", "http://127.0.0.1:8080"));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // Resolving the launcher makes the intent explicit, so the loop can read the class to
        // build from its component.
        intent.setClassName(ctx, ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The five-screen cap ends the run even if screens keep opening one another.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + a.getClass().getSimpleName());
            print(a.getWindow().getDecorView());
            if (a instanceof LoginActivity && System.getProperty("login") != null) {
                ((EditText) a.findViewById(R.id.login)).setText(System.getProperty("login"));
                ((EditText) a.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                a.findViewById(R.id.btnLogin).performClick();
                // The loop allows up to 500 rounds of 20 ms, about 10 seconds. Each round runs the
                // main looper so the sign-in thread's runOnUiThread work executes; the loop ends
                // early once a successful login finishes the screen.
                for (int i = 0; i < 500 && !a.isFinishing(); i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(20);
                }
                // After a failed sign-in, the latest toast holds the error message.
                if (ShadowToast.getTextOfLatestToast() != null) System.out.println("-- " + ShadowToast.getTextOfLatestToast());
            }
            // Each started intent is taken from the queue once; null ends the loop.
            intent = shadowOf(a).getNextStartedActivity();
            // An intent without a component cannot be built as an activity here, so the run stops
            // there.
            if (intent != null && intent.getComponent() == null) intent = null;
        }
    }

    private static void print(View v) {
        // Both GONE and INVISIBLE views are skipped together with all of their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
