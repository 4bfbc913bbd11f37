package com.zallerex.ble.util;

import android.widget.EditText;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The field's text, or "" when it holds none.
     */
    public static String getEditText(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString();
    }
}
