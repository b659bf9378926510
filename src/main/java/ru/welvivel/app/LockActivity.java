/*
 * The app's start: with no saved token it opens the login screen, with no PIN set the main menu,
 * and otherwise it asks for the PIN. The right PIN, or a successful biometric prompt where the
 * setting is on and the device has a usable sensor, opens the main menu; "by password" opens the
 * login screen. It finishes whenever it moves on.
 */
package ru.welvivel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/** Вход по PIN-коду или отпечатку. */
public class LockActivity extends AppCompatActivity {
    private EditText pin;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (Prefs.token(this).isEmpty()) { open(LoginActivity.class); return; }
        if (!Prefs.hasPin(this)) { open(MainActivity.class); return; }
        setContentView(R.layout.activity_lock);
        pin = findViewById(R.id.pin);
        findViewById(R.id.btnEnter).setOnClickListener(v -> checkPin());
        findViewById(R.id.btnPassword).setOnClickListener(v -> open(LoginActivity.class));
        View bio = findViewById(R.id.btnBiometric);
        boolean sensor = BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
        bio.setVisibility(Prefs.biometric(this) && sensor ? View.VISIBLE : View.GONE);
        bio.setOnClickListener(v -> biometric());
    }

    private void checkPin() {
        if (Prefs.checkPin(this, pin.getText().toString())) {
            open(MainActivity.class);
        } else {
            Feedback.notFound(this);
            Toast.makeText(this, "Неверный PIN", Toast.LENGTH_SHORT).show();
            pin.setText("");
        }
    }

    private void biometric() {
        new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        open(MainActivity.class);
                    }
                }).authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Вход в WelviVel")
                .setNegativeButtonText("PIN-код")
                .build());
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        finish();
    }
}
