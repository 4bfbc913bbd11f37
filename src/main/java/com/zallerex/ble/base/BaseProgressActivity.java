/*
 * Shows a modal countdown dialog while an operation runs and turns its end into a callback.
 * showLoading builds the dialog and a CountDownTimer. A stop-button tap, a user cancel and the
 * timer running out all go through notifyCancelled, which tears the dialog down and then calls
 * cancel(). hideLoading and error end the wait from the caller's side. The timeout, the
 * auto-cancel flag and the texts live in Activity fields that SweetProcessBuilder writes, so they
 * persist across calls until changed.
 */
package com.zallerex.ble.base;

import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zallerex.ble.R;

public abstract class BaseProgressActivity extends BaseActivity implements ILoadingView {
    public static final String DEFAULT_TITLE_TEXT_LOADING = "1234";
    public static final String DEFAULT_TITLE_TEXT_LOADED = "2345";
    public static final String DEFAULT_TITLE_TEXT_ERROR = "3456";

    private long timeOutTime = 30 * 1000;
    private boolean isAutoCancel = true;
    private String titleTextLoading = DEFAULT_TITLE_TEXT_LOADING;
    private String titleTextLoaded = DEFAULT_TITLE_TEXT_LOADED;
    private String titleTextError = DEFAULT_TITLE_TEXT_ERROR;
    private AlertDialog progressDialog;
    private CountDownTimer countDownTimer;
    private TextView progressCountdown;
    private TextView progressMessage;
    private boolean notifyingCancel;

    @Override
    public void showLoading(SweetProcessBuilder sweetProcessBuilder) {
        // Tears down any dialog and timer still showing, so a second call replaces them rather
        // than stacking them.
        dismissProgress(false);
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_progress_countdown, null, false);
        progressCountdown = view.findViewById(R.id.tv_progress_countdown);
        progressMessage = view.findViewById(R.id.tv_progress_message);
        progressMessage.setText(titleTextLoading);
        progressDialog = new MaterialAlertDialogBuilder(this)
                .setView(view)
                .setNegativeButton(R.string.text_stop, (dialog, which) -> notifyCancelled())
                .create();
        progressDialog.setOnCancelListener(dialog -> notifyCancelled());
        progressDialog.show();

        // Rounds the timeout up to whole seconds for the first display, with a floor of 1: 30000
        // ms gives 30, 1500 ms gives 2, and 0 gives 1.
        long totalSeconds = Math.max(1, (timeOutTime + 999) / 1000);
        countDownTimer = new CountDownTimer(timeOutTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (progressDialog != null && progressDialog.isShowing()
                        && progressCountdown != null) {
                    // Later ticks round down instead, still never below 1: with 29400 ms left the
                    // dialog shows 29.
                    long seconds = Math.max(1, millisUntilFinished / 1000);
                    progressCountdown.setText(String.valueOf(seconds));
                }
            }

            @Override
            public void onFinish() {
                // A timeout is handled like a user stop: the dialog closes and cancel() runs.
                notifyCancelled();
            }
        }.start();
        progressCountdown.setText(String.valueOf(totalSeconds));
    }

    @Override
    public void hideLoading() {
        // With auto-cancel the dialog closes at once. Otherwise it stays, the countdown stops and
        // shows the loaded text, and the button dismisses without calling cancel().
        if (isAutoCancel) {
            dismissProgress(false);
            return;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            if (progressCountdown != null) {
                progressCountdown.setText(titleTextLoaded);
            }
            progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.label_ok),
                    (dialog, which) -> dismissProgress(false));
        }
    }

    @Override
    public void overtime() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void error() {
        dismissProgress(false);
        // Skips the error dialog once the Activity is finishing or destroyed; the progress dialog
        // has still been dismissed above.
        if (!isFinishing() && !isDestroyed()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(titleTextError)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
    }

    private void notifyCancelled() {
        // Blocks re-entry while the dialog is being dismissed or cancel() runs, so one stop leads
        // to one cancel() call.
        if (notifyingCancel) {
            return;
        }
        notifyingCancel = true;
        dismissProgress(false);
        cancel();
        notifyingCancel = false;
    }

    private void dismissProgress(boolean notifyCancel) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (progressDialog != null) {
            // The cancel listener is detached before dismissing, so a discarded dialog can no
            // longer reach notifyCancelled.
            progressDialog.setOnCancelListener(null);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        // These views belong to the discarded dialog; the nulls make the checks in onTick and
        // hideLoading skip writes to them.
        progressCountdown = null;
        progressMessage = null;
        if (notifyCancel) {
            cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog and stops the timer before the Activity itself is torn down.
        dismissProgress(false);
        super.onDestroy();
    }

    /**
     * As an inner class, each setter writes straight into the enclosing Activity's fields, so the
     * calls must come before the show, hide or error call that reads them.
     */
    public final class SweetProcessBuilder {

        public SweetProcessBuilder timeOutTime(long time) {
            // Milliseconds; this also sets the length of the countdown shown in the dialog.
            timeOutTime = time;
            return this;
        }

        public SweetProcessBuilder isAutoCancel(boolean autoCancel) {
            isAutoCancel = autoCancel;
            return this;
        }

        public SweetProcessBuilder titleTextLoading(String textLoading) {
            titleTextLoading = textLoading;
            return this;
        }

        public SweetProcessBuilder titleTextLoaded(String textLoaded) {
            titleTextLoaded = textLoaded;
            return this;
        }

        public SweetProcessBuilder titleTextError(String textError) {
            titleTextError = textError;
            return this;
        }

    }

}
