/*
 * Queries the connected BLE device for version data and shows hardware, bootloader and application
 * versions for up to four module slots. On the first resume it registers a frame listener with the
 * shared session and writes one version request. A successful write starts a 5-second window.
 * Frames arriving meanwhile, whether the protocol layer accepted or rejected them, pass through
 * handleIncomingFrame, are hex-encoded and are laid out by handleReceive. A VersionQueryAttempt
 * tracks foreground state and a request id so late callbacks for an old request are dropped. A
 * VersionResponseBatch counts parsed responses, and a bounded diagnostic log is kept in a view
 * that stays hidden.
 */
package com.zallerex.ble.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.ble.BleState;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.protocol.VersionResponseBatch;
import com.zallerex.ble.protocol.VersionResponseFrame;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.view.CustomNavigatorBar;
import com.zallerex.ble.view.scrollview.ObservableScrollView;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Navigation bar clicks: the left image closes the screen, and the right image opens
 * WifiOTAActivity with the same machine type code.
 */
public class VersionActivity extends BaseProgressActivity implements View.OnClickListener {

    private CustomNavigatorBar mNav;

    private TextView mTvCmdReceive;
    /**
     * Request code passed when opening the OTA screen from the right navigation image.
     */
    private static final int REQUEST_CODE_VERSION = 1001;
    /**
     * Cap on diagnosticEntries; recordDiagnostic drops the oldest entries beyond this count.
     */
    private static final int MAX_DIAGNOSTIC_ENTRIES = 12;
    /**
     * Used as both the countdown length and the tick interval, so the timer does nothing until
     * onFinish fires 5 s after it starts.
     */
    private static final long VERSION_RESPONSE_TIMEOUT_MS = 5000L;

    /**
     * Machine type code from the "typeOfMachine" extra, or "" when there are no extras or no such
     * key, so the switches in handleReceive never see null. It selects the labels and which slots
     * handleReceive fills.
     */
    private String typeOfMachine;

    private ObservableScrollView          mScrollContent;
    private Button                        mBtnVersionRetry;
    private TextView                      mTvVersionStatus;
    private CountDownTimer                versionResponseTimer;
    /**
     * Makes only the first onResume send a request; later resumes only re-attach the frame
     * listener.
     */
    private boolean                       initialRequestIssued;

    private final BleSessionController   session   = BleSessionController.getInstance();
    private final Deque<String>          diagnosticEntries = new ArrayDeque<>();
    /**
     * begin() returning 0 is treated as no request started. finish(id), isCurrent(id) and
     * hasActiveRequest() gate every callback, frame and timer below.
     */
    private final VersionQueryAttempt    versionQueryAttempt = new VersionQueryAttempt();
    /**
     * begin() is called at the start of each request; recordParsedCommand feeds the received count
     * and the legacy-compatibility flag read by the status text.
     */
    private final VersionResponseBatch   versionResponseBatch = new VersionResponseBatch();

    @Override
    public void initPre() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_version;
    }

    @Override
    public void initData() {
        super.initData();
        final TextView tvDeviceType = findViewById(R.id.tv_dev_type);
        final Bundle extras = getIntent().getExtras();
        // getString with a default also yields "" when the key is absent, so the equality checks
        // below are safe.
        typeOfMachine = extras == null ? "" : extras.getString("typeOfMachine", "");
        // The codes are distinct, so at most one branch sets the text; any other code leaves
        // tv_dev_type as the layout defines it.
        if ("01".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_liner_motor_system));
        if ("02".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_single_flat_door_system));
        if ("03".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_double_flat_door_system));
        if ("04".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_single_fold_door_system));
        if ("05".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_double_fold_door_system));
        if ("06".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_3935_motor_system));
        if ("07".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_3935_linkage_motor_system));
        if ("08".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_3935_sync_motor_system));
        if ("0B".equals(typeOfMachine))
            tvDeviceType.setText(getString(R.string.text_sync_flat_door_system));
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mNav = findViewById(R.id.nav);
        mNav.setLeftImageOnClickListener(this);
        mNav.setRightImageOnClickListener(this);
        mScrollContent = findViewById(R.id.scroll_content);
        mScrollContent.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView view, int l, int t, int oldl, int oldt) {
            }
        });
        mTvVersionStatus = findViewById(R.id.tv_version_status);
        mTvCmdReceive = findViewById(R.id.tv_cmd_receive);
        mBtnVersionRetry = findViewById(R.id.btn_version_retry);
        // The diagnostics title, log view and retry button start hidden, but recordDiagnostic
        // still writes into the hidden log view.
        findViewById(R.id.tv_version_diagnostics_title).setVisibility(View.GONE);
        mTvCmdReceive.setVisibility(View.GONE);
        mBtnVersionRetry.setVisibility(View.GONE);
        // The first log entry records the session state at the moment the screen opens.
        recordDiagnostic(R.string.version_diagnostic_open, session.getState().name());
    }

    @Override
    public void setListener() {
        super.setListener();
        mBtnVersionRetry.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marked foreground before the request so the isForeground check in requestVersionInfo
        // passes.
        versionQueryAttempt.onResume();
        session.setFrameListener(frameListener);
        // The flag is set before the call, so even a request that is blocked or fails is not
        // repeated on the next resume.
        if (!initialRequestIssued) { initialRequestIssued = true; requestVersionInfo(); }
    }

    @Override
    protected void onPause() {
        // Marking the attempt as background first makes handleIncomingFrame ignore any frame
        // delivered before the listener is cleared. Cancelling the timer prevents a timeout status
        // from appearing while paused.
        versionQueryAttempt.onPause();
        cancelVersionResponseTimer();
        session.clearFrameListener(frameListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_image:
                finish();
                break;
            case R.id.right_image:
                startActivityForResult(new Intent(this, WifiOTAActivity.class)
                        .putExtra("typeOfMachine", typeOfMachine), REQUEST_CODE_VERSION);
                break;
        }
    }

    /**
     * Parses a hexadecimal string into an int, for example "1A" gives 26. Any parse failure,
     * including null or "zz", returns 0.
     */
    public int toInt(String hexString) {
        int myInt = 0;
        try
        {
            //进行转十进制操作
            myInt = Integer.parseInt(hexString, 16);
        }catch (Exception e)
        {
        }

        return myInt;
    }

    @Override
    public void register() {
        super.register();
    }

    @Override
    public void unRegister() {
        // Repeats the onPause teardown and also empties the diagnostic log;
        // cancelVersionResponseTimer does nothing the second time because it clears its own field.
        versionQueryAttempt.onPause();
        cancelVersionResponseTimer();
        session.clearFrameListener(frameListener);
        diagnosticEntries.clear();
        super.unRegister();
    }

    @Override
    public void onBackPressed() {
        // The back key reports RESULT_OK to the caller before finishing.
        setResult(RESULT_OK);
        super.onBackPressed();

    }

    /**
     * Accepts only hex strings of 26 or 38 characters (13 or 19 bytes) whose first two bytes are
     * 0x55 followed by 0x02 to 0x05. The prefixes are all digits, so letter case in the encoding
     * does not matter.
     */
    private static boolean isSupportedVersionResponse(String value) {
        if (value == null || (value.length() != 26 && value.length() != 38)) return false;
        return value.startsWith("5502") || value.startsWith("5503")
                || value.startsWith("5504") || value.startsWith("5505");
    }

    /**
     * Starts a new numbered attempt, resets the batch and any running timer, then writes the
     * request only if the session is READY. The write result comes back through a callback.
     */
    private void requestVersionInfo() {
        if (!versionQueryAttempt.isForeground() || isFinishing() || isDestroyed()) return;
        int requestId = versionQueryAttempt.begin();
        // An id of 0 means the attempt refused to start a request, so nothing is reset or written.
        if (requestId == 0) return;
        versionResponseBatch.begin();
        cancelVersionResponseTimer();
        updateStatus(R.string.version_status_querying);
        recordDiagnostic(R.string.version_diagnostic_querying, session.getState().name());
        // When the session is not READY the attempt is finished at once, so hasActiveRequest
        // becomes false and incoming frames are ignored until a new request begins.
        if (session.getState() != BleState.READY) {
            versionQueryAttempt.finish(requestId);
            updateStatus(R.string.version_status_not_ready, session.getState().name());
            recordDiagnostic(R.string.version_diagnostic_not_ready, session.getState().name());
            AppLog.d("VERSION_DIAG version request blocked; state=" + session.getState());
            return;
        }
        // Version query command
        final String frame = OpkProtocol.VERSION_INFO_REQUEST;
        recordDiagnostic(R.string.version_diagnostic_tx, frame);
        // Write callbacks are posted to the UI thread, and each result first checks that its
        // request id is still current and the activity is not going away.
        session.writeHex(frame, new BleSessionController.WriteCallback() {
            @Override public void onSuccess() {
                runOnUiThread(() -> {
                    if (!isCurrentRequest(requestId)) return;
                    updateStatus(R.string.version_status_waiting);
                    recordDiagnostic(R.string.version_diagnostic_write_succeeded);
                    AppLog.d("VERSION_DIAG version request written");
                    // The response window is timed from write confirmation, not from the moment
                    // the request is issued.
                    startVersionResponseTimer(requestId);
                });
            }

            @Override public void onFailure(int status) {
                runOnUiThread(() -> {
                    if (!isCurrentRequest(requestId)) return;
                    // A failed write closes the attempt, so frames that arrive later are ignored.
                    versionQueryAttempt.finish(requestId);
                    updateStatus(R.string.version_status_write_failed, status);
                    recordDiagnostic(R.string.version_diagnostic_write_failed, status);
                    AppLog.d("VERSION_DIAG version request write failed; status=" + status);
                });
            }
        });
    }

    /**
     * Filters a frame for the active request, checks its shape, parses it into the views, and
     * updates the status and batch counters. Parse errors are reported as status text rather than
     * thrown.
     */
    private void handleIncomingFrame(byte[] frame, OpkProtocol.FrameValidation validation) {
        // Frames are dropped while in the background, while closing, or when no request is open,
        // for example after a not-ready or write-failed attempt.
        if (!versionQueryAttempt.isForeground() || isFinishing() || isDestroyed()
                || !versionQueryAttempt.hasActiveRequest()) {
            return;
        }
        // Frames that are not version responses are ignored.
        if (!VersionResponseFrame.isVersionResponse(frame)) {
            recordDiagnostic(R.string.version_diagnostic_rx_ignored, frame.length);
            return;
        }
        // The hex text feeds both the diagnostic log and the fixed character offsets used by
        // handleReceive.
        String message = HexCodec.encode(frame);
        recordDiagnostic(R.string.version_diagnostic_rx, message);
        if (!VersionResponseFrame.hasLegacySupportedShape(frame)) {
            updateStatus(R.string.version_status_invalid_response, validation.name());
            recordDiagnostic(R.string.version_diagnostic_invalid_shape, frame.length);
            AppLog.d("VERSION_DIAG unsupported version response; validation="
                    + validation + ", length=" + frame.length);
            return;
        }
        // Second byte as unsigned; a frame starting 55 03 records command 3.
        int preservedCommand = frame[1] & 0xff;
        // Frames from onRejectedFrame carry a non-VALID validation result but are still parsed
        // here, and they mark the batch as legacy.
        boolean usedLegacyCompatibility = validation != OpkProtocol.FrameValidation.VALID;
        if (usedLegacyCompatibility) {
            recordDiagnostic(R.string.version_diagnostic_legacy, validation.name());
            AppLog.d("VERSION_DIAG using legacy version-frame compatibility; validation="
                    + validation);
        }
        try {
            // handleReceive returns false only when the length or prefix check in
            // isSupportedVersionResponse fails.
            if (!handleReceive(message)) {
                updateStatus(R.string.version_status_invalid_response, validation.name());
                return;
            }
            // The attempt is not finished here, so further frames for other slots are parsed in
            // the same window.
            versionResponseBatch.recordParsedCommand(preservedCommand, usedLegacyCompatibility);
            recordDiagnostic(R.string.version_diagnostic_parse_progress,
                    versionResponseBatch.getReceivedCount());
            updateStatus(versionResponseBatch.usedLegacyCompatibility()
                    ? R.string.version_status_received_legacy
                    : R.string.version_status_received);
            // The request stays open so later responses still update the view.
            AppLog.d("VERSION_DIAG version response parsed; continuing query window");
        } catch (RuntimeException parseFailure) {
            // Any runtime exception while filling the views lands here; the request stays open for
            // later frames.
            updateStatus(R.string.version_status_parse_failed);
            recordDiagnostic(R.string.version_diagnostic_parse_failed);
            AppLog.e("VERSION_DIAG version response parse failed", parseFailure);
        }
    }

    /**
     * Accepted and rejected frames share one handler; accepted frames are tagged VALID.
     */
    private final BleSessionController.FrameListener frameListener =
            new BleSessionController.FrameListener() {
        @Override public void onFrame(byte[] frame) {
            handleIncomingFrame(frame, OpkProtocol.FrameValidation.VALID);
        }

        @Override public void onRejectedFrame(byte[] packet,
                                              OpkProtocol.FrameValidation validation) {
            handleIncomingFrame(packet, validation);
        }
    };

    private boolean isCurrentRequest(int requestId) {
        // Also false once the activity is finishing or destroyed, so posted callbacks and timers
        // never touch a closing screen.
        return versionQueryAttempt.isCurrent(requestId) && !isFinishing() && !isDestroyed();
    }

    private void startVersionResponseTimer(int requestId) {
        // Replaces any earlier timer so only one window runs at a time.
        cancelVersionResponseTimer();
        versionResponseTimer = new CountDownTimer(VERSION_RESPONSE_TIMEOUT_MS,
                VERSION_RESPONSE_TIMEOUT_MS) {
            @Override public void onTick(long remainingMs) { }

            @Override public void onFinish() {
                // A timer for a superseded or finished request does nothing.
                if (!isCurrentRequest(requestId)) return;
                versionResponseTimer = null;
                // If at least one response was parsed, the end of the window reports success with
                // the count; otherwise it reports a timeout with the current session state.
                if (versionResponseBatch.hasReceivedResponse()) {
                    updateStatus(versionResponseBatch.usedLegacyCompatibility()
                            ? R.string.version_status_received_legacy
                            : R.string.version_status_received);
                    recordDiagnostic(R.string.version_diagnostic_batch_complete,
                            versionResponseBatch.getReceivedCount());
                    AppLog.d("VERSION_DIAG version response query window completed");
                    return;
                }
                updateStatus(R.string.version_status_timeout, session.getState().name());
                recordDiagnostic(R.string.version_diagnostic_timeout, session.getState().name());
                AppLog.d("VERSION_DIAG version response timed out; state=" + session.getState());
            }
        }.start();
    }

    private void cancelVersionResponseTimer() {
        // Safe to call repeatedly: the null check and reset make a second call a no-op.
        if (versionResponseTimer != null) {
            versionResponseTimer.cancel();
            versionResponseTimer = null;
        }
    }

    private void updateStatus(int messageResId, Object... args) {
        // The null check covers calls made before initView has looked up the view.
        if (mTvVersionStatus != null) mTvVersionStatus.setText(getString(messageResId, args));
    }

    /**
     * Keeps the newest MAX_DIAGNOSTIC_ENTRIES messages and shows them, oldest first, in
     * tv_cmd_receive.
     */
    private void recordDiagnostic(int messageResId, Object... args) {
        // Arguments are formatted into the string resource; the 13th entry pushes out the first.
        diagnosticEntries.addLast(getString(messageResId, args));
        while (diagnosticEntries.size() > MAX_DIAGNOSTIC_ENTRIES) {
            diagnosticEntries.removeFirst();
        }
        if (mTvCmdReceive != null) {
            mTvCmdReceive.setText(TextUtils.join("\n", diagnosticEntries));
        }
    }

    /**
     * Maps the response prefix to a module slot: 5502 fills slot 1, 5503 slot 2, and 5504 and 5505
     * fill slots 3 and 4 only for machine type "01". The machine type picks the slot's heading
     * label. Hex digit pairs are copied into the text as-is, with no numeric conversion.
     */
    private boolean handleReceive(String str)
    {
        if (!isSupportedVersionResponse(str)) return false;

        if (str.startsWith("5502"))
        {
            // For a machine type that matches no case, such as "", the tv_dev1 heading is left
            // unchanged but the version rows below are still filled.
            switch (typeOfMachine)
            {
                case "01":
                case "06":
                case "07":
                case "08":
                    findViewById(R.id.tv_dev1).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_dev1)).setText(getString(R.string.text_interface));
                    break;
                case "02":
                case "03":
                case "04":
                case "05":
                case "0B":
                    findViewById(R.id.tv_dev1).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_dev1)).setText(getString(R.string.text_system1));
                    break;
            }

            findViewById(R.id.tv_hw1_t).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_hw1_t)).setText(getString(R.string.text_hardware));
            findViewById(R.id.tv_iap1_t).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_iap1_t)).setText(getString(R.string.text_bootloader));
            findViewById(R.id.tv_app1_t).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_app1_t)).setText(getString(R.string.text_application));
            // Byte n is found at characters 2n to 2n+2. Example with bytes 3 to 17 equal to 01 to
            // 0F: hardware V01.02-0B.0C.0D, bootloader V03.04-0E.05.06, application
            // V07.08-0F.09.0A. Byte 18 is not shown.
            if (str.trim().length() == 38)
            {
                String mEx = str.substring(6, 8);
                String mMj = str.substring(8, 10);
                String mRv1 = str.substring(26, 28);
                String mRv2 = str.substring(28, 30);
                String mRv3 = str.substring(30, 32);

                findViewById(R.id.tv_hw1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_hw1)).setText("V" + mEx + "." + mMj + "-" + mRv1 + "." + mRv2 + "." + mRv3);
                mEx = str.substring(10, 12);
                mMj = str.substring(12, 14);
                mRv2 = str.substring(32, 34);
                mRv1 = str.substring(14, 16);
                mRv3 = str.substring(16, 18);

                findViewById(R.id.tv_iap1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_iap1)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
                mEx = str.substring(18, 20);
                mMj = str.substring(20, 22);
                mRv2 = str.substring(34, 36);
                mRv1 = str.substring(22, 24);
                mRv3 = str.substring(24, 26);

                findViewById(R.id.tv_app1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_app1)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
            }
            else
            {
                // Only 26 is left after isSupportedVersionResponse. Example with bytes 3 to 12
                // equal to 01 to 0A: hardware V01.02, bootloader V03.04-05.06, application
                // V07.08-09.0A.
                String mEx = str.substring(6, 8);
                String mMj = str.substring(8, 10);

                findViewById(R.id.tv_hw1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_hw1)).setText("V" + mEx + "." + mMj);
                mEx = str.substring(10, 12);
                mMj = str.substring(12, 14);
                String mRv2 = str.substring(14, 16);
                String mRv1 = str.substring(16, 18);

                findViewById(R.id.tv_iap1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_iap1)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
                mEx = str.substring(18, 20);
                mMj = str.substring(20, 22);
                mRv2 = str.substring(22, 24);
                mRv1 = str.substring(24, 26);

                findViewById(R.id.tv_app1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_app1)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
            }
        }
        else if (str.startsWith("5503"))
        {
            // Types "02", "0B" and "04" leave the tv_dev2 heading untouched, but the slot 2 rows
            // are still shown and filled.
            switch (typeOfMachine)
            {
                case "01":
                case "06":
                case "07":
                case "08":
                    findViewById(R.id.tv_dev2).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_dev2)).setText(getString(R.string.text_driver));
                    break;
                case "02":
                case "0B":
                case "04":
                    break;
                case "03":
                case "05":
                    findViewById(R.id.tv_dev2).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_dev2)).setText(getString(R.string.text_system2));
                    break;
            }

            findViewById(R.id.tv_hw2_t).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_hw2_t)).setText(getString(R.string.text_hardware));
            findViewById(R.id.tv_iap2_t).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_iap2_t)).setText(getString(R.string.text_bootloader));
            findViewById(R.id.tv_app2_t).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_app2_t)).setText(getString(R.string.text_application));
            // Same byte offsets and order as the slot 1 layout, written to the slot 2 views.
            if (str.trim().length() == 38)
            {
                String mEx = str.substring(6, 8);
                String mMj = str.substring(8, 10);
                String mRv1 = str.substring(26, 28);
                String mRv2 = str.substring(28, 30);
                String mRv3 = str.substring(30, 32);

                findViewById(R.id.tv_hw2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_hw2)).setText("V" + mEx + "." + mMj + "-" + mRv1 + "." + mRv2 + "." + mRv3);
                mEx = str.substring(10, 12);
                mMj = str.substring(12, 14);
                mRv2 = str.substring(32, 34);
                mRv1 = str.substring(14, 16);
                mRv3 = str.substring(16, 18);

                findViewById(R.id.tv_iap2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_iap2)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
                mEx = str.substring(18, 20);
                mMj = str.substring(20, 22);
                mRv2 = str.substring(34, 36);
                mRv1 = str.substring(22, 24);
                mRv3 = str.substring(24, 26);

                findViewById(R.id.tv_app2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_app2)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
            }
            else
            {
                String mEx = str.substring(6, 8);
                String mMj = str.substring(8, 10);

                findViewById(R.id.tv_hw2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_hw2)).setText("V" + mEx + "." + mMj);
                mEx = str.substring(10, 12);
                mMj = str.substring(12, 14);
                String mRv2 = str.substring(14, 16);
                String mRv1 = str.substring(16, 18);

                findViewById(R.id.tv_iap2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_iap2)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
                mEx = str.substring(18, 20);
                mMj = str.substring(20, 22);
                mRv2 = str.substring(22, 24);
                mRv1 = str.substring(24, 26);

                findViewById(R.id.tv_app2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_app2)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
            }
        }
        else if (str.startsWith("5504"))
        {
            // Only machine type "01" fills slot 3; every other type leaves the views untouched,
            // yet the frame still counts as parsed.
            switch (typeOfMachine)
            {
                case "01":
                    findViewById(R.id.tv_dev3).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_dev3)).setText(getString(R.string.text_driver));

                    findViewById(R.id.tv_hw3_t).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_hw3_t)).setText(getString(R.string.text_hardware));
                    findViewById(R.id.tv_iap3_t).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_iap3_t)).setText(getString(R.string.text_bootloader));
                    findViewById(R.id.tv_app3_t).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_app3_t)).setText(getString(R.string.text_application));
                    // Same offsets as slot 1, written to the slot 3 views.
                    if (str.trim().length() == 38)
                    {
                        String mEx = str.substring(6, 8);
                        String mMj = str.substring(8, 10);
                        String mRv1 = str.substring(26, 28);
                        String mRv2 = str.substring(28, 30);
                        String mRv3 = str.substring(30, 32);

                        findViewById(R.id.tv_hw3).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_hw3)).setText("V" + mEx + "." + mMj + "-" + mRv1 + "." + mRv2 + "." + mRv3);
                        mEx = str.substring(10, 12);
                        mMj = str.substring(12, 14);
                        mRv2 = str.substring(32, 34);
                        mRv1 = str.substring(14, 16);
                        mRv3 = str.substring(16, 18);

                        findViewById(R.id.tv_iap3).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_iap3)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
                        mEx = str.substring(18, 20);
                        mMj = str.substring(20, 22);
                        mRv2 = str.substring(34, 36);
                        mRv1 = str.substring(22, 24);
                        mRv3 = str.substring(24, 26);

                        findViewById(R.id.tv_app3).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_app3)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
                    }
                    else
                    {
                        String mEx = str.substring(6, 8);
                        String mMj = str.substring(8, 10);

                        findViewById(R.id.tv_hw3).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_hw3)).setText("V" + mEx + "." + mMj);
                        mEx = str.substring(10, 12);
                        mMj = str.substring(12, 14);
                        String mRv2 = str.substring(14, 16);
                        String mRv1 = str.substring(16, 18);

                        findViewById(R.id.tv_iap3).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_iap3)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
                        mEx = str.substring(18, 20);
                        mMj = str.substring(20, 22);
                        mRv2 = str.substring(22, 24);
                        mRv1 = str.substring(24, 26);

                        findViewById(R.id.tv_app3).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_app3)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
                    }
                    break;
                case "02":
                    break;
                case "03":
                    break;
                case "04":
                    break;
                case "05":
                    break;
            }
        }
        else if (str.startsWith("5505"))
        {
            // Slot 4 is filled only for machine type "01", in the same way as slot 3.
            switch (typeOfMachine)
            {
                case "01":
                    findViewById(R.id.tv_dev4).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_dev4)).setText(getString(R.string.text_driver));

                    findViewById(R.id.tv_hw4_t).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_hw4_t)).setText(getString(R.string.text_hardware));
                    findViewById(R.id.tv_iap4_t).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_iap4_t)).setText(getString(R.string.text_bootloader));
                    findViewById(R.id.tv_app4_t).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_app4_t)).setText(getString(R.string.text_application));
                    // Same offsets as slot 1, written to the slot 4 views.
                    if (str.trim().length() == 38)
                    {
                        String mEx = str.substring(6, 8);
                        String mMj = str.substring(8, 10);
                        String mRv1 = str.substring(26, 28);
                        String mRv2 = str.substring(28, 30);
                        String mRv3 = str.substring(30, 32);

                        findViewById(R.id.tv_hw4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_hw4)).setText("V" + mEx + "." + mMj + "-" + mRv1 + "." + mRv2 + "." + mRv3);
                        mEx = str.substring(10, 12);
                        mMj = str.substring(12, 14);
                        mRv2 = str.substring(32, 34);
                        mRv1 = str.substring(14, 16);
                        mRv3 = str.substring(16, 18);

                        findViewById(R.id.tv_iap4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_iap4)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
                        mEx = str.substring(18, 20);
                        mMj = str.substring(20, 22);
                        mRv2 = str.substring(34, 36);
                        mRv1 = str.substring(22, 24);
                        mRv3 = str.substring(24, 26);

                        findViewById(R.id.tv_app4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_app4)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1 + "." + mRv3);
                    }
                    else
                    {
                        String mEx = str.substring(6, 8);
                        String mMj = str.substring(8, 10);

                        findViewById(R.id.tv_hw4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_hw4)).setText("V" + mEx + "." + mMj);
                        mEx = str.substring(10, 12);
                        mMj = str.substring(12, 14);
                        String mRv2 = str.substring(14, 16);
                        String mRv1 = str.substring(16, 18);

                        findViewById(R.id.tv_iap4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_iap4)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
                        mEx = str.substring(18, 20);
                        mMj = str.substring(20, 22);
                        mRv2 = str.substring(22, 24);
                        mRv1 = str.substring(24, 26);

                        findViewById(R.id.tv_app4).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_app4)).setText("V" + mEx + "." + mMj + "-" + mRv2 + "." + mRv1);
                    }
                    break;
                case "02":
                    break;
                case "03":
                    break;
                case "04":
                    break;
                case "05":
                    break;
            }
        }
        // Returns true for every supported string, even when no view changed, for example 5505
        // with type "03", so the caller counts it in the batch.
        return true;
    }
}
