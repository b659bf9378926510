/*
 * The on-screen numeric keypad: a dialog over layout dialog_numeric_keypad whose value field starts
 * from the caller's text. Digit keys append, the comma key appends one comma only when the keypad
 * is decimal, Back deletes the last character, C empties the field, and OK closes the dialog and
 * hands the typed text to the callback. Callers parse the text themselves, with a comma as the
 * decimal mark.
 */
package ru.welvivel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/** Цифровая вводная панель для ШК, кодов и количеств. */
public class NumericKeypad {

    public interface Callback {
        void onValue(String value);
    }

    private static final int[] DIGITS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};

    public static void show(Context ctx, String title, String initial, boolean decimal, Callback callback) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_numeric_keypad, null);
        TextView value = view.findViewById(R.id.value);
        value.setText(initial == null ? "" : initial);
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setView(view).create();

        for (int i = 0; i < DIGITS.length; i++) {
            String digit = String.valueOf(i);
            view.findViewById(DIGITS[i]).setOnClickListener(v -> value.append(digit));
        }
        View comma = view.findViewById(R.id.keyComma);
        comma.setVisibility(decimal ? View.VISIBLE : View.INVISIBLE);
        comma.setOnClickListener(v -> {
            if (decimal && value.getText().toString().indexOf(',') < 0) value.append(",");
        });
        view.findViewById(R.id.keyBack).setOnClickListener(v -> {
            CharSequence text = value.getText();
            if (text.length() > 0) value.setText(text.subSequence(0, text.length() - 1));
        });
        view.findViewById(R.id.keyClear).setOnClickListener(v -> value.setText(""));
        view.findViewById(R.id.keyOk).setOnClickListener(v -> {
            dialog.dismiss();
            callback.onValue(value.getText().toString());
        });
        dialog.show();
    }
}
