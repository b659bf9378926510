/*
 * Asks the server for the app's latest version off the main thread and, when its versionCode is
 * above this build's, offers the update. On yes the APK is downloaded from the reply's url (taken
 * against Prefs.server when relative) into the app's own files and handed to the package installer
 * through the FileProvider of xml/file_paths. A silent check says nothing unless there is an update;
 * otherwise it also reports an up-to-date app or an error.
 */
package ru.welvivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Проверка и установка обновления приложения. */
public class UpdateChecker {
    /**
     * The MIME type that the package installer opens APK files as.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The network call uses the application context, while toasts and the dialog go back through
     * act.runOnUiThread because they need the main thread.
     */
    public static void check(Activity act, boolean silent) {
        Context app = act.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject v = Api.appVersion(app);
                // A reply without versionCode reads as 0. Example: with a server code of 12 and a
                // build code of 11 the update is offered; with 11 and 11 a non-silent check shows
                // the up-to-date toast.
                if (v.optInt("versionCode", 0) > BuildConfig.VERSION_CODE) {
                    String name = v.optString("versionName");
                    String url = v.optString("url");
                    act.runOnUiThread(() -> offer(act, name, url));
                } else if (!silent) {
                    act.runOnUiThread(() -> Toast.makeText(act, "Установлена последняя версия "
                            + BuildConfig.VERSION_NAME, Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                // In silent mode an error is dropped without a message.
                if (!silent) act.runOnUiThread(() -> Toast.makeText(act,
                        "Ошибка проверки обновления: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private static void offer(Activity act, String versionName, String url) {
        // The reply can arrive after the activity has started closing, and a dialog needs a live
        // window, so nothing is shown then.
        if (act.isFinishing()) return;
        new AlertDialog.Builder(act)
                .setTitle("Доступно обновление")
                .setMessage("Версия " + versionName + ". Скачать и установить?")
                .setPositiveButton("Установить", (d, w) -> download(act, url))
                .setNegativeButton("Позже", null)
                .show();
    }

    private static void download(Activity act, String url) {
        Context app = act.getApplicationContext();
        Toast.makeText(act, "Загрузка обновления...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                String full = url.matches("(?i)https?://.*") ? url
                        : Prefs.server(app).replaceAll("/+$", "") + (url.startsWith("/") ? "" : "/") + url;
                File dir = new File(app.getFilesDir(), "updates");
                // If the folder cannot be made, the IOException ends in the same error toast as a
                // failed download.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("нет папки " + dir);
                // The file name is fixed, so each download overwrites the one before.
                File apk = new File(dir, "update.apk");
                Request req = new Request.Builder().url(full)
                        .header("Authorization", "Bearer " + Prefs.token(app)).build();
                try (Response resp = new OkHttpClient().newCall(req).execute()) {
                    // A non-2xx reply fails with a message such as "http_404", which the toast
                    // below shows.
                    if (!resp.isSuccessful() || resp.body() == null) throw new IOException("http_" + resp.code());
                    try (InputStream in = resp.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[8192];
                        // The body is copied in 8 KB chunks until read signals the end of the
                        // stream.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                }
                // Install is posted only after both streams are closed, so the installer gets the
                // whole file.
                act.runOnUiThread(() -> install(act, apk));
            } catch (Exception e) {
                act.runOnUiThread(() -> Toast.makeText(act, "Ошибка загрузки: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private static void install(Activity act, File apk) {
        // The authority must match the FileProvider declared for this application id, and the file
        // must lie under a path that provider allows, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(act, BuildConfig.APPLICATION_ID + ".fileprovider", apk);
        // The read grant lets the installer open the content URI; without it the installer could
        // not read the app-private file.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(intent);
    }
}
