/*
 * Gives an EditText a clear icon at its right end. The icon is shown only while the field holds
 * text, and tapping it empties the field.
 */
package ru.welvivel.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

/** В поле с текстом появляется «крестик» для быстрого очищения. */
public class FieldClear {
    public static void attach(final EditText edit) {
        if (edit == null) return;
        edit.setCompoundDrawablePadding(8);
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            public void onTextChanged(CharSequence s, int i, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // The icon is updated after every edit, and once more right after attaching, for
                // text that is already in the field.
                edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, s.length() > 0 ? R.drawable.ic_clear : 0, 0);
            }
        });
        edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, edit.getText().length() > 0 ? R.drawable.ic_clear : 0, 0);
        edit.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP && edit.getText().length() > 0) {
                // The hit zone runs from where the right compound area starts to where the inner
                // right padding starts, so only a release over the icon clears the field. Any
                // other touch returns false, and normal editing and cursor handling continue.
                int crossStart = edit.getWidth() - edit.getTotalPaddingRight();
                int crossEnd = edit.getWidth() - edit.getPaddingRight();
                if (ev.getX() >= crossStart && ev.getX() <= crossEnd) {
                    edit.setText("");
                    return true;
                }
            }
            return false;
        });
    }
}
