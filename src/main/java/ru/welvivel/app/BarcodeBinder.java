/*
 * Checks whether text looks like a barcode and links a barcode to a product, first queueing it in
 * Store and then posting it to the server on a worker thread, with a toast on the UI thread
 * reporting the outcome.
 */
package ru.welvivel.app;

import android.app.Activity;
import android.widget.Toast;

/** Привязка ШК к товару: ШК кладётся в локальную очередь и отправляется на сервер;
 *  после успешной отправки он убирается из очереди. */
public class BarcodeBinder {

    /** Похоже на ШК: строка из 4 и более цифр. */
    public static boolean isBarcodeLike(String s) {
        // The whole string must be digits: "1234" passes, "123" and "12a45" fail, null gives
        // false.
        return s != null && s.matches("\\d{4,}");
    }

    /** Привязывает ШК к товару в фоновом потоке и показывает результат. */
    public static void bind(Activity act, Store st, String productId, String code) {
        // Blank codes are ignored; the trimmed value is both queued and sent.
        if (code == null || code.trim().isEmpty()) return;
        final String c = code.trim();
        // Queued before the network call, so any failure leaves the entry pending; it is removed
        // only after addBarcode returns without throwing.
        st.addPendingBarcode(c, productId);                 // страховка до подтверждения сервером
        new Thread(() -> {
            try {
                Api.addBarcode(act.getApplicationContext(), productId, c, "manual");
                st.removePendingBarcode(c);
                act.runOnUiThread(() -> Toast.makeText(act, "ШК " + c + " привязан",
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                act.runOnUiThread(() -> Toast.makeText(act,
                        "ШК сохранён локально, уйдёт при синхронизации",
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
