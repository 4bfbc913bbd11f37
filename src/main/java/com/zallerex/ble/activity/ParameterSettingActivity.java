/*
 * Reads and edits a door controller's parameters over a shared BLE session. On the first resume it
 * writes a read request, and an 18-hex-digit reply fills four seek bars and eight switches, the
 * switches taken from the bits of one function byte. Later seek-bar, switch and radio changes
 * rebuild the whole parameter frame from the screen and write it. Action buttons write fixed
 * frames. Each write is tracked as a diagnostics operation. The flag mIsParameterInfo is raised
 * while a read is pending or a switch is being reset by code, and it stops those UI updates from
 * being written back to the device. Turning phone binding on runs a two-dialog password setup
 * before anything is sent, and frames arrive through a listener attached in onResume and removed
 * in onPause.
 */
package com.zallerex.ble.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.ble.BleSessionDiagnostics;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.KeyBoardUtil;
import com.zallerex.ble.util.LegacyDialogFactory;
import com.zallerex.ble.util.StringUtils;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.util.ViewUtils;
import com.zallerex.ble.view.CustomNavigatorBar;
import com.zallerex.ble.view.scrollview.ObservableScrollView;
import com.zallerex.ble.view.seekbar.BubbleSeekBar;

/**
 * One instance serves as the listener for buttons, seek bars, switches and the radio group, so
 * every parameter edit ends in the same frame builder, guarded by the same read-pending flag.
 */
public class ParameterSettingActivity extends BaseProgressActivity implements View.OnClickListener
        , BubbleSeekBar.OnProgressChangedListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Request code used when the right navigation image opens DebugActivity.
     */
    private static final int REQUEST_CODE_PARAMETER_SETTING = 1001;

    /**
     * First entry from setPassword or inputPassword; generatePWD builds the password frame from
     * this value.
     */
    private String password1;
    /**
     * Confirmation entry from confirmPassword, compared with password1 before the password frame
     * is sent.
     */
    private String password2;
    private CustomNavigatorBar mNav;
    private ObservableScrollView mScrollContent;

    private Switch mSwitchAutoCloseDoor;
    private Switch mSwitchAutoDoorDirection;
    private Switch mSwitchAutoDoorAutoLock;
    private Switch mSwitchAutoDoorZeroHoldForce;
    private Switch mSwitchDoorTopSensor;
    private Switch mSwitchPhoneBundling;
    private Switch mSwitchMiddleDoorSync;
    private Switch mSwitchSideDoorSync;

    private BubbleSeekBar mBubbleSeekBarSpeed;
    private BubbleSeekBar mBubbleSeekBarDriveForce;
    private BubbleSeekBar mBubbleSeekBarTime;
    private BubbleSeekBar mBubbleSeekBarClosedPower;

    private Button mBtnRestart;
    private Button mBtnLearn;
    private Button mBtnClear;
    private Button mBtnMatching;
    private Button mBtnRecovery;
    private Button mBtnCenter;

    /**
     * While true, change callbacks write nothing. It is set by a read request and by the switch
     * resets in the password dialogs. It is cleared by the parameter reply, the five-second timer,
     * onPause or a failed read write.
     */
    private boolean mIsParameterInfo = false;
    /**
     * Tracks whether binding is already set; while false, a checked binding switch opens password
     * setup instead of writing a frame. It is set from the reply's top bit, after a confirmed
     * password, and on each generateParameterFrame call.
     */
    private boolean mIsPassword = false;
    /**
     * Password from the launching intent; inputPassword compares the user's entry against it.
     */
    private String password;
    /**
     * Machine type from the intent; "03" shows the side and middle sync controls and "01" shows
     * the center button.
     */
    private String typeOfMachine;

    private final BleSessionController session = BleSessionController.getInstance();
    private final BleSessionDiagnostics diagnostics = BleSessionDiagnostics.getInstance();
    private BleSessionDiagnosticsPanel diagnosticsPanel;
    /**
     * Callback of the latest operation write only; each sendCommand replaces it, and onDestroy
     * hands it to cancelOperationAcknowledgement.
     */
    private BleSessionController.WriteCallback operationWriteCallback;
    /**
     * Makes onResume request parameters once per instance; a failed read write resets it so the
     * next resume tries again.
     */
    private boolean initialParameterRequestIssued;
    /**
     * True between onResume and onPause or unRegister; failure and unconfirmed-result toasts are
     * shown only while it is true.
     */
    private boolean parameterPageForeground;
    /**
     * Turns each raw frame into a hex string for matching and keeps the raw bytes for diagnostics.
     * A RuntimeException from parsing, such as NumberFormatException, is logged and the frame is
     * dropped instead of propagating out of the listener.
     */
    private final BleSessionController.FrameListener frameListener = frame -> {
        try {
            handleReceive(HexCodec.encode(frame), frame);
        } catch (RuntimeException error) {
            AppLog.e("Ignored malformed parameter response", error);
        }
    };

    /**
     * Diagnostics id of the pending parameter read, 0 when none; it is abandoned before a new read
     * begins and completed by the reply.
     */
    private long parameterReadDiagnosticId;

    @Override
    public void initData() {
        super.initData();
        // initView reads typeOfMachine to choose which controls are visible, so these extras must
        // be loaded before it runs; getExtras must not be null here.
        password = getIntent().getExtras().getString("password");
        typeOfMachine = getIntent().getExtras().getString("typeOfMachine");
        AppLog.d("Parameter page initialized for machine type " + typeOfMachine);
    }

    /**
     * Five-second read timeout with ignored ticks: if no reply arrives, onFinish clears the flag
     * so user edits write frames again.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            mIsParameterInfo = false;

        }
    };

    /**
     * Cancelling first drops any running countdown so the full five seconds restart. It raises the
     * flag, abandons an unfinished read diagnostic and starts a new one that expects a page
     * response. The fixed read frame goes through the plain write path, so operationWriteCallback
     * is left as it was.
     */
    private void requestParameterInfo() {
        mCountDownTimer.cancel();
        mCountDownTimer.start();
        mIsParameterInfo = true;
        diagnostics.abandonOperation(parameterReadDiagnosticId);
        parameterReadDiagnosticId = diagnostics.beginOperation(getString(R.string.ble_diagnostic_action_parameter_read),
                BleSessionDiagnostics.ResponseExpectation.PAGE_RESPONSE);
        writeCommand("AA010450", true, parameterReadDiagnosticId, false);

    }

    /**
     * Each check is a separate if on the whole hex string, so a frame that matches none of them is
     * ignored. Fixed acknowledgement frames only show toasts, and only the parameter reply changes
     * controls.
     */
    private void handleReceive(String data, byte[] rawFrame) {
        if ("AAFF0452".equals(data)) {
            ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_operation_OK));

        }

        if ("AAFE0453".equals(data) || "AAFF0453".equals(data)) {
            ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_operation_failed));

        }
        // AA FE 05 01 51 //请输入密码
        if ("AAFE050151".equals(data)) {
            // The read is restarted before the dialog opens, so the flag is already raised while
            // the user types.
            requestParameterInfo();
            inputPassword();
        }

        // 读取参数部分
        if (data.startsWith("5501") && data.trim().length() == 18) {
            // For a 9-byte reply the hex digit offsets 6–7, 8–9, 10–11, 12–13 and 14–15 are speed,
            // drive force, time, function bits and closed power; the last byte is not read.
            String speedStr = data.substring(6, 8);
            String driveForceStr = data.substring(8, 10);
            String timeStr = data.substring(10, 12);
            String functionStr = data.substring(12, 14);
            String closedPowerStr = data.substring(14, 16);
            //转换成十进制
            int speedValue = Integer.parseInt(speedStr, 16);
            int driveForceValue = Integer.parseInt(driveForceStr, 16);
            int timeValue = Integer.parseInt(timeStr, 16);
            int functionValue = Integer.parseInt(functionStr, 16);
            int closedPowerValue = Integer.parseInt(closedPowerStr, 16);
            mBubbleSeekBarSpeed.setProgress(speedValue);
            mBubbleSeekBarDriveForce.setProgress(driveForceValue);
            mBubbleSeekBarTime.setProgress(timeValue);
            // The function byte is split from the most significant bit down by repeated division.
            // For 0xA5 = 165: bit8 is 1 (binding), leaving 37, so the top sensor is off, zero hold
            // is on, leaving 5; autolock and side sync are off, middle sync is on, leaving 1;
            // direction is off and auto close is on. This is the same order that
            // generateParameterFrame packs.
            int bit8 = functionValue / 128;
            // The flag is set first: setChecked calls onCheckedChanged at once, which must not
            // take a bound device for a new binding.
            if (bit8 == 0) {
                mIsPassword = false;
                mSwitchPhoneBundling.setChecked(false);
            } else {
                mIsPassword = true;
                mSwitchPhoneBundling.setChecked(true);
            }

            // Each setChecked that changes a switch calls onCheckedChanged, which writes nothing
            // because mIsParameterInfo stays true until every control is set.
            int residue1 = functionValue - bit8 * 128;
            int bit7 = residue1 / 64;
            if (bit7 == 0) {
                mSwitchDoorTopSensor.setChecked(false);
            } else {
                mSwitchDoorTopSensor.setChecked(true);
            }

            int residue2 = residue1 - bit7 * 64;
            int bit6 = residue2 / 32;
            if (bit6 == 0) {
                mSwitchAutoDoorZeroHoldForce.setChecked(false);
            } else {
                mSwitchAutoDoorZeroHoldForce.setChecked(true);
            }

            int residue3 = residue2 - bit6 * 32;
            int bit5 = residue3 / 16;
            if (bit5 == 0) {
                mSwitchAutoDoorAutoLock.setChecked(false);
            } else {
                mSwitchAutoDoorAutoLock.setChecked(true);
            }
            int residue4 = residue3 - bit5 * 16;
            int bit4 = residue4 / 8;
            if (bit4 == 0) {
                mSwitchSideDoorSync.setChecked(false);
            } else {
                mSwitchSideDoorSync.setChecked(true);
            }

            int residue5 = residue4 - bit4 * 8;
            int bit3 = residue5 / 4;
            if (bit3 == 0) {
                mSwitchMiddleDoorSync.setChecked(false);
            } else {
                mSwitchMiddleDoorSync.setChecked(true);
            }

            int residue6 = residue5 - bit3 * 4;
            int bit2 = residue6 / 2;
            if (bit2 == 0) {
                mSwitchAutoDoorDirection.setChecked(false);
            } else {
                mSwitchAutoDoorDirection.setChecked(true);
            }

            int residue7 = residue6 - bit2 * 2;
            if (residue7 == 0) {
                mSwitchAutoCloseDoor.setChecked(false);
            } else {
                mSwitchAutoCloseDoor.setChecked(true);
            }

            mBubbleSeekBarClosedPower.setProgress(closedPowerValue);
            // Clearing the flag only after the last control is updated keeps these programmatic
            // changes from being written back. The diagnostic is completed and the id reset, so a
            // later request has nothing to abandon.
            mIsParameterInfo = false;
            diagnostics.onExpectedPageResponse(parameterReadDiagnosticId, rawFrame);
            parameterReadDiagnosticId = 0L;

        }

    }


    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mNav = findViewById(R.id.nav);
        mNav.setLeftImageOnClickListener(this);
        mNav.setRightImageOnClickListener(this);

        mScrollContent = findViewById(R.id.scroll_content);
        // The listener uses seek bar fields assigned further down; it only runs on scrolling,
        // after initView has finished. It keeps each bubble aligned with its seek bar while the
        // container scrolls.
        mScrollContent.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                mBubbleSeekBarSpeed.correctOffsetWhenContainerOnScrolling();
                mBubbleSeekBarDriveForce.correctOffsetWhenContainerOnScrolling();
                mBubbleSeekBarClosedPower.correctOffsetWhenContainerOnScrolling();
                mBubbleSeekBarTime.correctOffsetWhenContainerOnScrolling();
            }
        });

        mBubbleSeekBarSpeed = findViewById(R.id.bubbleSeekBar_speed);
        mBubbleSeekBarDriveForce = findViewById(R.id.bubbleSeekBar_driveforce);
        mBubbleSeekBarClosedPower = findViewById(R.id.bubbleSeekBar_closedPower);
        mBubbleSeekBarTime = findViewById(R.id.bubbleSeekBar_time);
        mSwitchAutoCloseDoor = findViewById(R.id.switch_auto_close_door);
        mSwitchAutoDoorDirection = findViewById(R.id.switch_auto_door_direction);
        mSwitchAutoDoorAutoLock = findViewById(R.id.switch_auto_door_autolock);
        mSwitchAutoDoorZeroHoldForce = findViewById(R.id.switch_auto_door_zeroholdforce);
        mSwitchDoorTopSensor = findViewById(R.id.switch_door_top_sensor);
        mSwitchPhoneBundling = findViewById(R.id.switch_phone_bundling);
        mSwitchMiddleDoorSync = findViewById(R.id.switch_middle_door_sync);
        // Other machine types keep the layout's own visibility for these switches.
        if ("03".equals(typeOfMachine)) {
            mSwitchMiddleDoorSync.setVisibility(View.VISIBLE);

        }
        mSwitchSideDoorSync = findViewById(R.id.switch_side_door_sync);
        if ("03".equals(typeOfMachine)) {
            mSwitchSideDoorSync.setVisibility(View.VISIBLE);
        }

        mBtnRestart = findViewById(R.id.btn_restart);
        mBtnLearn = findViewById(R.id.btn_learn);
        mBtnClear = findViewById(R.id.btn_clear);
        mBtnMatching = findViewById(R.id.btn_matching);
        mBtnRecovery = findViewById(R.id.btn_recovery);
        mBtnCenter = findViewById(R.id.btn_mover_center);
        // Built here and driven by onResume and onPause through its own onResume and onPause.
        diagnosticsPanel = new BleSessionDiagnosticsPanel(this);

        if ("03".equals(typeOfMachine)) {
            findViewById(R.id.tv_side_sync).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_center_sync).setVisibility(View.VISIBLE);
        }

        // 居中按钮仅用于机型 01
        if ("01".equals(typeOfMachine)) {
            findViewById(R.id.btn_mover_center).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListener() {
        // Listeners are attached only after all views are found; because the switches report to
        // this, every later setChecked, including those in handleReceive, reaches
        // onCheckedChanged.
        super.setListener();
        mBtnRestart.setOnClickListener(this);
        mBtnLearn.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnMatching.setOnClickListener(this);
        mBtnRecovery.setOnClickListener(this);
        mBtnCenter.setOnClickListener(this);

        mBubbleSeekBarSpeed.setOnProgressChangedListener(this);
        mBubbleSeekBarDriveForce.setOnProgressChangedListener(this);
        mBubbleSeekBarClosedPower.setOnProgressChangedListener(this);
        mBubbleSeekBarTime.setOnProgressChangedListener(this);
        mSwitchAutoCloseDoor.setOnCheckedChangeListener(this);
        mSwitchAutoDoorDirection.setOnCheckedChangeListener(this);
        mSwitchAutoDoorAutoLock.setOnCheckedChangeListener(this);
        mSwitchAutoDoorZeroHoldForce.setOnCheckedChangeListener(this);
        mSwitchDoorTopSensor.setOnCheckedChangeListener(this);
        mSwitchPhoneBundling.setOnCheckedChangeListener(this);
        mSwitchMiddleDoorSync.setOnCheckedChangeListener(this);
        mSwitchSideDoorSync.setOnCheckedChangeListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The frame listener is attached on every resume, but parameters are requested only on the
        // first resume or after a failed read.
        parameterPageForeground = true;
        if (diagnosticsPanel != null) {
            diagnosticsPanel.onResume();
        }
        session.setFrameListener(frameListener);
        if (!initialParameterRequestIssued) {
            initialParameterRequestIssued = true;
            requestParameterInfo();
        }
    }

    @Override
    protected void onPause() {
        // Cancelling the timer and clearing the flag means a read cut short by a pause does not
        // keep blocking edits; the listener is removed before super.onPause.
        parameterPageForeground = false;
        mCountDownTimer.cancel();
        mIsParameterInfo = false;
        if (diagnosticsPanel != null) {
            diagnosticsPanel.onPause();
        }
        session.clearFrameListener(frameListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only the latest operation callback is cancelled, and the field is cleared after it is
        // handed over.
        if (operationWriteCallback != null) {
            session.cancelOperationAcknowledgement(operationWriteCallback);
            operationWriteCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Navigation images go back or open the debug screen. Each action button writes its fixed
        // frame as a tracked operation, and recovery goes through recoveryFactorySettings.
        switch (view.getId()) {
            case R.id.left_image:
                finish();
                break;
            case R.id.right_image:
                startActivityForResult(new Intent(this, DebugActivity.class), REQUEST_CODE_PARAMETER_SETTING);
                break;
            case R.id.btn_restart:
                sendCommand("AAFD0454");
                break;
            case R.id.btn_learn:
                sendCommand("AA04044D");
                break;
            case R.id.btn_clear:
                sendCommand("AA05044C");
                break;
            case R.id.btn_matching:
                sendCommand("AA06044B");
                break;
            case R.id.btn_recovery:
                recoveryFactorySettings();
                break;
            case R.id.btn_mover_center:
                sendCommand("AA0B0446");
                break;
            default:
                break;
        }
    }

    private void inputPassword() {

        // Opened when the device asks for a password. Cancel only closes the dialog. Confirm needs
        // an entry of 8 characters after trimming, and it sends a fixed frame only when the entry
        // matches an accepted value.
        View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_password, null);
        AlertDialog dialogPassword = LegacyDialogFactory.show(this, view);

        EditText mEtPassword = view.findViewById(R.id.et_password);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button confirmButton = view.findViewById(R.id.confirm_button);

        TextView title = view.findViewById(R.id.title_text);
        title.setText(getString(R.string.text_input_password));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                password1 = ViewUtils.getEditText(mEtPassword);
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();

                if (password1.trim().length() == 8) {

                    // An entry that matches neither accepted value shows an error and returns
                    // before any frame is written.
                    if (!password.equals(password1) && !password.equals("MASTER_PASSWORD")) {
                        ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_password_error));
                        return;
                    }

                    sendCommand("AA1005013F");
                    ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_password_OK));

                } else {
                    ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_must_8_digitals));
                }

            }
        });
    }

    private void verifyPassword() {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_password, null);
        AlertDialog dialogPassword = LegacyDialogFactory.show(this, view);

        EditText mEtPassword = view.findViewById(R.id.et_password);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button confirmButton = view.findViewById(R.id.confirm_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = ViewUtils.getEditText(mEtPassword);
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();

                // 验证通过
                if (password.equals("666666")) {
                    recoveryFactorySettings();
                } else {
                    ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_password_error));
                }
            }
        });
    }

    private void recoveryFactorySettings() {
        // Writes the fixed recovery frame through sendCommand, the same tracked operation path as
        // the other buttons.
        sendCommand("AA080449");
    }

    private void sendCommand(String command) {
        // Each command gets its own diagnostics operation expecting an operation acknowledgement,
        // and is written through writeOperationHex so its callback becomes operationWriteCallback.
        long operationId = diagnostics.beginOperation(getString(R.string.ble_diagnostic_action_parameter_change),
                BleSessionDiagnostics.ResponseExpectation.OPERATION_ACK);
        writeCommand(command, false, operationId, true);
    }

    private void writeCommand(String command, boolean parameterInfoRequest, long diagnosticOperationId, boolean operation) {
        // The callback reports the write outcome to diagnostics under the given id.
        // parameterInfoRequest selects the read cleanup on failure, and operation selects which
        // session write method is used.
        BleSessionController.WriteCallback callback = new BleSessionController.WriteCallback() {
            @Override
            public void onSuccess() {
                diagnostics.onWriteSucceeded(diagnosticOperationId);
            }

            @Override
            public void onFailure(int status) {
                diagnostics.onWriteFailed(diagnosticOperationId, status);
                AppLog.e("BLE_SESSION parameter write failed: " + status);
                // Field changes and toasts are posted with runOnUiThread, so they happen on the UI
                // thread whatever thread reports the failure.
                runOnUiThread(() -> {
                    if (parameterInfoRequest) {
                        // A failed read stops the timeout, unblocks edits, lets the next onResume
                        // request again and forgets the read id already reported as failed.
                        mCountDownTimer.cancel();
                        mIsParameterInfo = false;
                        initialParameterRequestIssued = false;
                        parameterReadDiagnosticId = 0L;
                    }
                    // No toast once the page is in the background, finishing or destroyed.
                    if (parameterPageForeground && !isFinishing() && !isDestroyed()) {
                        ToastSingle.getInstance().showToast(ParameterSettingActivity.this,
                                getString(R.string.text_ble_write_unavailable));
                    }
                });
            }

            @Override
            public void onOperationResultUnconfirmed(boolean recoveryPerformed) {
                runOnUiThread(() -> {
                    // Same guard as the failure toast: nothing is shown unless the page is in the
                    // foreground and alive.
                    if (!parameterPageForeground || isFinishing() || isDestroyed()) {
                        return;
                    }
                    // recoveryPerformed true picks the plain unconfirmed message; false picks the
                    // recovery-failed variant.
                    ToastSingle.getInstance().showToast(ParameterSettingActivity.this,
                            getString(recoveryPerformed
                                    ? R.string.text_operation_result_unconfirmed
                                    : R.string.text_operation_result_unconfirmed_recovery_failed));
                });
            }
        };
        // Only operation writes replace operationWriteCallback, so a read request never becomes
        // the callback cancelled in onDestroy.
        if (operation) {
            operationWriteCallback = callback;
            session.writeOperationHex(command, callback);
        } else {
            session.writeHex(command, callback);
        }
    }



    @Override
    public void getProgressOnActionUp(int progress) {
    }

    /**
     * The progress argument is ignored; the frame is rebuilt from every control, so any seek bar's
     * final value sends the whole parameter set unless a read is pending.
     */
    @Override
    public void getProgressOnFinally(int progress) {
        AppLog.d("Parameter progress changed");
        if (!mIsParameterInfo) {
            sendCommand(generateParameterFrame());
        }
    }

    /**
     * Float callbacks and the action-up and live progress callbacks write nothing; only the int
     * final-value callback sends a frame.
     */
    @Override
    public void getProgressOnActionUp(float progress) {

    }

    @Override
    public void getProgressOnFinally(float progress) {

    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onProgressChanged(float progress) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        AppLog.d("Parameter switch changed");
        // This tests the binding switch whatever switch changed. If binding is checked but not yet
        // set, password setup starts and no frame is written; otherwise the full frame is written
        // unless a read is pending.
        if (!mIsPassword && mSwitchPhoneBundling.isChecked()) {
            setPassword();

        } else {
            if (!mIsParameterInfo) {
                sendCommand(generateParameterFrame());
            }
        }
    }

    private void setPassword() {
        // First of two password dialogs. An 8-character entry after trimming moves on to
        // confirmPassword. Cancel or a wrong length turns the binding switch back off.
        View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_password, null);
        AlertDialog dialogPassword = LegacyDialogFactory.show(this, view);

        EditText mEtPassword = view.findViewById(R.id.et_password);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button confirmButton = view.findViewById(R.id.confirm_button);

        TextView title = view.findViewById(R.id.title_text);
        title.setText(getString(R.string.text_input_password));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is raised and the timer started before setChecked(false), so the switch
                // callback writes nothing; the timer clears the flag five seconds later.
                mIsParameterInfo = true;
                mCountDownTimer.start();
                mSwitchPhoneBundling.setChecked(false);
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                password1 = ViewUtils.getEditText(mEtPassword);
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();

                if (password1.trim().length() == 8) {
                    // 确认密码
                    confirmPassword();
                } else {
                    ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_must_8_digitals));
                    mIsParameterInfo = true;
                    mCountDownTimer.start();
                    mSwitchPhoneBundling.setChecked(false);
                }


            }
        });
    }

    private void confirmPassword() {
        // Second dialog. An 8-character entry equal to password1 sends the password frame and
        // marks binding as set; a mismatch or wrong length reverts the switch like setPassword
        // does.
        View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_password, null);
        AlertDialog dialogPassword = LegacyDialogFactory.show(this, view);

        EditText mEtPassword = view.findViewById(R.id.et_password);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button confirmButton = view.findViewById(R.id.confirm_button);

        TextView title = view.findViewById(R.id.title_text);
        title.setText(getString(R.string.text_confirm_password));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsParameterInfo = true;
                mCountDownTimer.start();
                mSwitchPhoneBundling.setChecked(false);
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                password2 = ViewUtils.getEditText(mEtPassword);
                KeyBoardUtil.hide(mEtPassword);
                dialogPassword.cancel();
                dialogPassword.dismiss();

                if (password2.trim().length() == 8) {
                    if (password1.equals(password2)) {
                        // 发送设置密码命令
                        sendCommand(generatePWD());
                        // With mIsPassword set, later switch changes write frames instead of
                        // reopening setup; no parameter frame is sent here, so the binding bit
                        // goes out with the next edit.
                        mIsPassword = true;

                    } else {
                        ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_password_not_the_same));
                        mIsParameterInfo = true;
                        mCountDownTimer.start();
                        mSwitchPhoneBundling.setChecked(false);
                    }

                } else {
                    ToastSingle.getInstance().showToast(ParameterSettingActivity.this, getString(R.string.text_must_8_digitals));
                    mIsParameterInfo = true;
                    mCountDownTimer.start();
                    mSwitchPhoneBundling.setChecked(false);
                }


            }
        });
    }


    /**
     * Reads every switch and seek bar and packs the eight switches into one byte, most significant
     * first: binding, top sensor, zero hold, autolock, side sync, middle sync, direction, auto
     * close. handleReceive decodes the same layout. For example, binding, middle sync and auto
     * close on gives "10000101" = 133 = 0x85.
     */
    private String generateParameterFrame() {

        //参数设置
        boolean autoCloseDoor = mSwitchAutoCloseDoor.isChecked();
        boolean autoDoorDirection = mSwitchAutoDoorDirection.isChecked();
        boolean autoDoorAutoLock = mSwitchAutoDoorAutoLock.isChecked();
        boolean autoDoorZeroHoldForce = mSwitchAutoDoorZeroHoldForce.isChecked();
        boolean doorTopSensor = mSwitchDoorTopSensor.isChecked();
        boolean phoneBundling = mSwitchPhoneBundling.isChecked();
        boolean middleDoorSync = mSwitchMiddleDoorSync.isChecked();
        boolean sideDoorSync = mSwitchSideDoorSync.isChecked();

        // 进度条
        int speedProgress = mBubbleSeekBarSpeed.getProgress();
        int driveForce = mBubbleSeekBarDriveForce.getProgress();
        int closedPower = mBubbleSeekBarClosedPower.getProgress();
        int timeProgress = mBubbleSeekBarTime.getProgress();


        // A drive force of 0 from the seek bar is sent as 1.
        if (driveForce == 0) {
            driveForce = 1;
        }

        String autoCloseDoor1 = "0";
        String autoDoorDirection1 = "0";
        String middleDoorSync1 = "0";
        String sideDoorSync1 = "0";
        String autoDoorAutoLock1 = "0";
        String autoDoorZeroHoldForce1 = "0";
        String doorTopSensor1 = "0";
        String phoneBundling1 = "0";

        if (autoCloseDoor) {
            autoCloseDoor1 = "1";
        }
        if (autoDoorDirection) {
            autoDoorDirection1 = "1";
        }
        if (middleDoorSync) {
            middleDoorSync1 = "1";
        }
        if (sideDoorSync) {
            sideDoorSync1 = "1";
        }
        if (autoDoorAutoLock) {
            autoDoorAutoLock1 = "1";
        }
        if (autoDoorZeroHoldForce) {
            autoDoorZeroHoldForce1 = "1";
        }
        if (doorTopSensor) {
            doorTopSensor1 = "1";
        }
        if (phoneBundling) {
            phoneBundling1 = "1";

        }
        // mIsPassword follows the switch here, so turning binding off writes a frame and clears
        // it, and turning it on again asks for a new password.
        mIsPassword = phoneBundling;
        int number = Integer.parseInt(phoneBundling1 + doorTopSensor1 + autoDoorZeroHoldForce1 + autoDoorAutoLock1 + sideDoorSync1 + middleDoorSync1 + autoDoorDirection1 + autoCloseDoor1, 2);

        return OpkProtocol.parameterFrame(
                speedProgress,
                driveForce,
                timeProgress,
                number,
                closedPower
        );
    }

    private String generatePWD() {
        // password1 is used because confirmPassword calls this only after password1 equals
        // password2.
        return OpkProtocol.passwordFrame(password1);

    }

    private String calcCmdByte_CRC(String hex) {

        String[] split = hex.split(":");
        int sum = 0;
        for (int i = 0; i < split.length; i++) {
            sum += toInt(split[i]);
        }
        String s = StringUtils.padStart(Integer.toBinaryString(sum), 8, '0');
        String s1 = 255 - Integer.parseInt(s.substring(s.length() - 8), 2) + "";
        String s2 = StringUtils.padStart(Integer.toHexString(Integer.parseInt(s1, 10)), 2, '0');

        return s2;
    }

    private String calcCmdByte9(String hex) {
        String[] split = hex.split(":");
        int sum = 0;
        for (int i = 0; i < split.length; i++) {
            sum += toInt(split[i]);
        }
        String s = StringUtils.padStart(Integer.toBinaryString(sum), 8, '0');
        String s1 = 255 - Integer.parseInt(s.substring(s.length() - 8), 2) + "";
        String s2 = StringUtils.padStart(Integer.toHexString(Integer.parseInt(s1, 10)), 2, '0');
        return s2;
    }

    private String calcRealprogressValue(int position) {
        if (position >= 0 && position < 20) {
            return "00:";
        } else if (position >= 20 && position < 40) {
            return "01:";
        } else if (position >= 40 && position < 60) {
            return "02:";
        } else if (position >= 60 && position < 80) {
            return "03:";
        } else if (position >= 80 && position <= 100) {
            return "04:";
        }
        return "00:";
    }

    /**
     * Parses hex digits; any exception, including null or non-hex input such as "zz", gives 0
     * instead of throwing.
     */
    public int toInt(String str) {
        try {
            return Integer.parseInt(str, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void register() {
        super.register();
    }

    @Override
    public void unRegister() {
        super.unRegister();
        // Drops the foreground flag, stops the timeout and detaches the frame listener, as onPause
        // does.
        parameterPageForeground = false;
        mCountDownTimer.cancel();
        session.clearFrameListener(frameListener);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set only on the back key; the left navigation image calls finish without
        // setting a result.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_parameter_setting;
    }

    @Override
    public void initPre() {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        AppLog.d("Parameter option changed");
        if (!mIsParameterInfo) {
            sendCommand(generateParameterFrame());
        }
    }
}
