/*
 * On process start, applies the saved theme and registers the background sync worker to run
 * periodically whenever a network connection exists.
 */
package ru.welvivel.app;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Корневой класс: применяет выбранную тему и заводит периодическую фоновую синхронизацию. */
public class App extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        applyTheme(this);

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // With KEEP, an already scheduled job under this name is left as is, so each launch does
        // not restart its timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "welvivel-sync", ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /**
     * WorkManager starts on demand from this configuration; the manifest declares no start-up
     * provider that would start it too.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Any value other than "light" or "dark", null included, follows the system setting.
     */
    public static void applyTheme(Context ctx) {
        String t = Prefs.theme(ctx);
        if ("light".equals(t)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equals(t)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
