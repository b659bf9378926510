/*
 * Runs the full sync as a scheduled WorkManager job and skips it when no login token is stored.
 */
package ru.welvivel.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Фоновая синхронизация по расписанию WorkManager.
 */
public class SyncWorker extends Worker {

    public SyncWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Без сохранённого входа синхронизировать просто нечего.
        if (Prefs.token(ctx).isEmpty()) return Result.success();
        // After a sync error WorkManager is asked to retry with its backoff.
        return Sync.runSync(ctx).startsWith("Ошибка") ? Result.retry() : Result.success();
    }
}
