/*
 * Turns the on-screen keyboard off or on for one EditText: suppress stops it from opening on focus
 * and hides it if it is open, and show lets it open again, focuses the field and asks for it to
 * appear. A null field is ignored.
 */
package ru.welvivel.app;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Управление системной (экранной) клавиатурой на конкретном поле ввода:
 * {@link #suppress} не даёт ей всплывать, {@link #show} возвращает её.
 */
public class SoftKeyboard {

    /** Не давать системной клавиатуре всплывать при фокусе на поле. */
    public static void suppress(EditText field) {
        if (field == null) return;
        field.setShowSoftInputOnFocus(false);
        InputMethodManager imm = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /** Вернуть системную клавиатуру на поле и показать её с небольшой задержкой. */
    public static void show(EditText field) {
        if (field == null) return;
        field.setShowSoftInputOnFocus(true);
        field.requestFocus();
        // The show request is posted 50 ms later on the field's queue, so the focus request above
        // has taken effect first.
        field.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) field.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }, 50);
    }
}
