/*
 * Signs the user in: the server address and login come from Prefs, an empty login or password is
 * refused, and the server's reply (token, user name, base code and permissions) is saved before
 * the main menu opens. The request runs off the main thread; a failure shows its message.
 */
package ru.welvivel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Вход по логину и паролю. */
public class LoginActivity extends AppCompatActivity {
    private EditText server, login, password;
    private View btnLogin;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        server = findViewById(R.id.server);
        login = findViewById(R.id.login);
        password = findViewById(R.id.password);
        btnLogin = findViewById(R.id.btnLogin);
        server.setText(Prefs.server(this));
        login.setText(Prefs.login(this));
        btnLogin.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        String user = login.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Введите логин и пароль", Toast.LENGTH_SHORT).show();
            return;
        }
        Prefs.setServer(this, server.getText().toString().trim());
        btnLogin.setEnabled(false);
        new Thread(() -> {
            try {
                JSONObject r = Api.login(getApplicationContext(), user, pass);
                runOnUiThread(() -> {
                    Prefs.setToken(this, r.optString("token"));
                    Prefs.setUserName(this, r.optString("userName"));
                    Prefs.setLogin(this, user);
                    Prefs.setBaseCode(this, r.optString("baseCode"));
                    Permissions.save(this, r.optJSONObject("permissions"));
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnLogin.setEnabled(true);
                    Toast.makeText(this, "Ошибка входа: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
