/*
 * Shows session diagnostic entries as text in a scrollable view of the given activity. The
 * constructor looks up the container and text view once. onResume hides the container and
 * registers a listener with the shared diagnostics instance, and onPause removes that same
 * listener. Each time the listener runs, render rebuilds the whole text from format and
 * frameDescription, then scrolls to the last line.
 */
package com.zallerex.ble.activity;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.ble.BleSessionDiagnostics;

import java.util.List;
import java.util.Locale;

final class BleSessionDiagnosticsPanel {

    private final Activity activity;
    private final BleSessionDiagnostics diagnostics = BleSessionDiagnostics.getInstance();
    private final View container;
    private final TextView output;
    /**
     * One method reference is kept in a field so that onPause hands clearListener the same object
     * onResume registered; writing this::render at each call would create a different instance.
     */
    private final BleSessionDiagnostics.Listener listener = this::render;

    BleSessionDiagnosticsPanel(Activity activity) {
        this.activity = activity;
        this.container = activity.findViewById(R.id.ble_session_diagnostics_container);
        this.output = activity.findViewById(R.id.tv_ble_session_diagnostics);
        // Either view may be missing from the layout. A null output turns render into a no-op, and
        // the scrolling movement method lets the text view scroll its own content.
        if (output != null) {
            output.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    void onResume() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        diagnostics.setListener(listener);
    }

    void onPause() {
        diagnostics.clearListener(listener);
    }

    /**
     * One formatted line per entry, oldest first, then scrolled to the newest.
     */
    private void render(List<BleSessionDiagnostics.Entry> entries) {
        if (output == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (BleSessionDiagnostics.Entry entry : entries) {
            // The newline goes only between entries, so an empty list clears the view and a single
            // entry gives one line with no trailing break.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(format(entry));
        }
        output.setText(text);
        // Scrolled after layout, when the new text has its height.
        output.post(this::scrollToBottom);
    }

    private void scrollToBottom() {
        // getLayout is null until the view has been laid out, and then no scroll is done. The
        // offset is the text height past the visible height, clamped at zero: a 900 px layout in a
        // 300 px view scrolls to 600, and text shorter than the view stays at 0.
        if (output.getLayout() != null) {
            int scrollY = Math.max(0, output.getLayout().getHeight() - output.getHeight());
            output.scrollTo(0, scrollY);
        }
    }

    private String format(BleSessionDiagnostics.Entry entry) {
        // A null action falls back to the generic device-command label. frame is worked out for
        // every entry, though only the frame-bearing cases put it into the text.
        String action = entry.getAction() == null
                ? activity.getString(R.string.ble_diagnostic_action_device_command)
                : entry.getAction();
        String frame = frameDescription(entry);
        switch (entry.getType()) {
            case SESSION_STARTED:
                return activity.getString(R.string.ble_diagnostic_session_started);
            case STATE_CHANGED:
                return activity.getString(R.string.ble_diagnostic_state,
                        entry.getState() == null ? "?" : entry.getState().name());
            case OPERATION_QUEUED:
                return activity.getString(R.string.ble_diagnostic_command_queued, action);
            case WRITE_SUCCEEDED:
                return activity.getString(R.string.ble_diagnostic_write_succeeded, action);
            case WRITE_FAILED:
                return activity.getString(R.string.ble_diagnostic_write_failed, action, entry.getStatus());
            case ACK_SUCCEEDED:
                return activity.getString(R.string.ble_diagnostic_ack_succeeded, action);
            case ACK_FAILED:
                return activity.getString(R.string.ble_diagnostic_ack_failed, action);
            case ACK_UNMATCHED:
                return activity.getString(R.string.ble_diagnostic_ack_unmatched, frame);
            case RESPONSE_RECEIVED:
                return activity.getString(R.string.ble_diagnostic_response_received, action, frame);
            case RESPONSE_REJECTED:
                return activity.getString(R.string.ble_diagnostic_response_rejected,
                        entry.getDetail() == null ? "?" : entry.getDetail(), frame);
            case EXPECTED_RESPONSE:
                return activity.getString(R.string.ble_diagnostic_expected_response, action, frame);
            case RESPONSE_TIMEOUT:
                return activity.getString(R.string.ble_diagnostic_response_timeout, action);
            case RESPONSE_INTERRUPTED:
                return activity.getString(R.string.ble_diagnostic_response_interrupted, action);
            case NOTIFICATION_PRIMARY_SELECTED:
                return activity.getString(R.string.ble_diagnostic_notification_primary_selected,
                        entry.getDetail() == null ? "?" : entry.getDetail());
            case NOTIFICATION_ADDITIONAL_SELECTED:
                return activity.getString(R.string.ble_diagnostic_notification_additional_selected,
                        entry.getDetail() == null ? "?" : entry.getDetail());
            case NOTIFICATION_SUBSCRIBED:
                return activity.getString(R.string.ble_diagnostic_notification_subscribed,
                        entry.getDetail() == null ? "?" : entry.getDetail());
            case NOTIFICATION_SUBSCRIPTION_FAILED:
                return activity.getString(R.string.ble_diagnostic_notification_subscription_failed,
                        entry.getDetail() == null ? "?" : entry.getDetail(), entry.getStatus());
            case NOTIFICATIONS_REARMED:
                return activity.getString(R.string.ble_diagnostic_notifications_rearmed);
            case NOTIFICATIONS_REARM_FAILED:
                return activity.getString(R.string.ble_diagnostic_notifications_rearm_failed, entry.getStatus());
            case CONNECTION_FAILED:
                return activity.getString(R.string.ble_diagnostic_connection_failed, entry.getStatus());
            case DISCONNECTED:
                return activity.getString(R.string.ble_diagnostic_disconnected, entry.getStatus());
            case DISCONNECT_REQUESTED:
                return activity.getString(R.string.ble_diagnostic_disconnect_requested);
            case STALE_DISCONNECT_IGNORED:
                return activity.getString(R.string.ble_diagnostic_stale_disconnect);
            // Any type without its own string resource shows as its bare enum constant name.
            default:
                return entry.getType().name();
        }
    }

    private String frameDescription(BleSessionDiagnostics.Entry entry) {
        // There are three levels of detail. No positive length gives the unknown-frame text. A
        // negative header or command gives the length only. Otherwise header and command appear as
        // two uppercase hex digits plus the length, e.g. header 85 and command 10 give 55 and 0A.
        if (entry.getFrameLength() <= 0) {
            return activity.getString(R.string.ble_diagnostic_frame_unknown);
        }
        if (entry.getFrameHeader() < 0 || entry.getFrameCommand() < 0) {
            return activity.getString(R.string.ble_diagnostic_frame_length, entry.getFrameLength());
        }
        // Locale.ROOT keeps the hex digits ASCII whatever the device locale is.
        return activity.getString(R.string.ble_diagnostic_frame,
                String.format(Locale.ROOT, "%02X", entry.getFrameHeader()),
                String.format(Locale.ROOT, "%02X", entry.getFrameCommand()),
                entry.getFrameLength());
    }
}
