/*
 * Shows a clear icon at the end of the field while it holds text, and empties the field when a
 * touch is released over that icon. A TextWatcher checks again after every edit, and onTouchEvent
 * tests where the touch ends against the icon's width measured in from the right padding.
 */
package com.zallerex.ble.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText with a clear icon at its end while it holds text; tapping the icon empties it.
 */
public class CleanableEditText extends AppCompatEditText {

    private final Drawable clearIcon;

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The icon is sized to the text size so it lines up with the text.
        int size = (int) getTextSize();
        clearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // The watcher only fires on later edits, so text already set from XML in the super
        // constructor is checked here.
        updateClearIcon();
    }

    private void updateClearIcon() {
        boolean hasText = getText() != null && getText().length() > 0;
        setCompoundDrawablesRelative(null, null, hasText ? clearIcon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
