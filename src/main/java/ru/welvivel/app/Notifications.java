/*
 * Tells the user, after a sync, how many of their documents 1C posted and how many failed: one
 * notification on a channel of its own, which opens the documents list when tapped. Nothing is
 * shown when both counts are zero.
 */
package ru.welvivel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Уведомления о смене статусов документов. */
public class Notifications {
    private static final String CHANNEL = "doc_status";
    private static final int ID = 1;

    public static void notifyDocs(Context ctx, int processed, int errors) {
        if (processed == 0 && errors == 0) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Статусы документов",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(ctx, DocumentsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        String text = "Проведено: " + processed + ", с ошибкой: " + errors;
        nm.notify(ID, new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setContentTitle("Документы")
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
