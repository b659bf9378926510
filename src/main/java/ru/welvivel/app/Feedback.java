/*
 * Plays a short tone and a short buzz after a scan or lookup. Prefs switches gate each part
 * separately. found uses the acknowledgement tone for 120 ms and a 50 ms buzz; notFound uses the
 * negative tone for 220 ms and a 140 ms buzz.
 */
package ru.welvivel.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Звуки и вибрация при сканировании и поиске. */
public class Feedback {

    /** Товар найден / код принят. */
    public static void found(Context c) {
        if (Prefs.soundFound(c)) tone(ToneGenerator.TONE_PROP_ACK, 120);
        if (Prefs.vibration(c)) vibrate(c, 50);
    }

    /** Товар не найден / ошибка. */
    public static void notFound(Context c) {
        if (Prefs.soundError(c)) tone(ToneGenerator.TONE_PROP_NACK, 220);
        if (Prefs.vibration(c)) vibrate(c, 140);
    }

    /**
     * A new generator is made for each call and released on the main looper 120 ms after the tone
     * ends, so 220 ms becomes 340 ms. Any exception is swallowed, so sound never interrupts
     * scanning.
     */
    private static void tone(int sound, int durationMs) {
        try {
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tg.startTone(sound, durationMs);
            new Handler(Looper.getMainLooper()).postDelayed(tg::release, durationMs + 120);
        } catch (Exception ignored) { }
    }

    /**
     * Does nothing without a vibrator service. API 26 and later use VibrationEffect.
     */
    private static void vibrate(Context c, int ms) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        else v.vibrate(ms);
    }
}
