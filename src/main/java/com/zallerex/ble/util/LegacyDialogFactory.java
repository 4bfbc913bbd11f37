/*
 * Shows an AlertDialog with a custom content view on a transparent window background, at a fixed
 * width taken from a dimension resource, and narrows its negative and positive action buttons.
 * show() must come before fitHorizontalActionButtons, because an AlertDialog creates its buttons
 * only once it is shown and getButton returns null before that.
 */
package com.zallerex.ble.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zallerex.ble.R;

/** Applies consistent dialog styling for legacy AppCompat dialogs. */
public final class LegacyDialogFactory {

    private LegacyDialogFactory() {
    }

    public static AlertDialog show(Activity activity, View contentView) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(contentView).create();
        // The window is styled after show(); if there is no window, the dialog keeps its default
        // background and size.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(activity.getResources()
                            .getDimensionPixelSize(R.dimen.opk_dialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    public static void fitHorizontalActionButtons(AlertDialog dialog) {
        int inset = dialog.getContext().getResources()
                .getDimensionPixelSize(R.dimen.padding_4);
        fitActionButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), inset);
        fitActionButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE), inset);
    }

    /**
     * A minimum width of 0 lets the button shrink to its text. Only the left and right padding
     * change; top and bottom are kept. A null button is skipped.
     */
    private static void fitActionButton(Button button, int inset) {
        if (button == null) {
            return;
        }
        button.setMinWidth(0);
        button.setPadding(inset,
                button.getPaddingTop(),
                inset,
                button.getPaddingBottom());
    }
}
