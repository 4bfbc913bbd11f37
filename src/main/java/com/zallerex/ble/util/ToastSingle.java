/*
 * Keeps one shared Toast and reuses it, replacing its text on later calls so repeated messages
 * update one toast instead of queueing.
 */
package com.zallerex.ble.util;

import android.content.Context;
import android.widget.Toast;

public class ToastSingle {

    private static ToastSingle instance = new ToastSingle();

    /**
     * Built from the first caller's application context, so it never holds an Activity.
     */
    private static Toast toast;

    public static ToastSingle getInstance() {
        return instance;
    }

    private ToastSingle() {
    }

    public void showToast(Context context, String content) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
        }
        toast.show();
    }
}
