/*
 * Connects to the device passed in the starting intent when the screen registers, shows each
 * session state, and once the session reports READY sends the device information request once per
 * connection. The reply arrives through frameListener, which is attached only while this screen is
 * resumed. handleReceive takes the machine type and password from the reply and unlocks the three
 * device buttons. Those buttons start the parameter, version and gateway screens, carrying the
 * values read. A disconnect locks the buttons again and clears the request flag so the next READY
 * asks again, and unRegister and cancel close the session for this listener.
 */
package com.zallerex.ble.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleDeviceName;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.ble.BleState;
import com.zallerex.ble.common.Constants;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.view.CustomNavigatorBar;

/**
 * Device hub. It owns the BLE session of the tapped device, reads the machine type and the bound
 * password once the session is READY, and opens the device screens with them.
 */
public class BLEDeviceDetailsActivity extends BaseProgressActivity implements View.OnClickListener {

    /** Device information query; the reply is 55 00 09 TT P1 P2 P3 P4 CS. */
    private static final String DEVICE_INFO_REQUEST = OpkProtocol.withChecksum("AA0004");

    /**
     * Process-wide session shared with the screens started from here; connect and close are both
     * keyed by connectionListener.
     */
    private final BleSessionController session = BleSessionController.getInstance();

    private BluetoothDevice device;
    private String deviceName;
    /**
     * Two hex characters from the reply; null until the first matching reply, which is also the
     * only place the buttons get enabled.
     */
    private String typeOfMachine;
    /**
     * Eight hex characters, the four password bytes of the reply, passed only to the parameter
     * screen.
     */
    private String password;
    /**
     * Guards requestDeviceInfo so repeated READY callbacks send one request; it is cleared on
     * disconnect and on a failed write.
     */
    private boolean deviceInfoRequested;

    private CustomNavigatorBar mNav;
    private TextView mTvConnectState;
    private TextView mTvDeviceInfo;
    private Button mBtnParameter;
    private Button mBtnVersion;
    private Button mBtnGateway;

    /**
     * Registered by connect in register and removed by close; every state change is shown, and
     * READY also ends the connecting dialog and starts the one-shot information request.
     */
    private final BleSessionController.ConnectionListener connectionListener =
            new BleSessionController.ConnectionListener() {
        @Override
        public void onStateChanged(BleState state) {
            mTvConnectState.setText(getString(R.string.text_connection_state, state.name()));
            if (state == BleState.READY) {
                hideLoading();
                requestDeviceInfo();
            }
        }

        @Override
        public void onConnectFailed(int statusCode) {
            // Only the dialog is dismissed here; the buttons keep their state and no retry is
            // made.
            hideLoading();
            ToastSingle.getInstance().showToast(BLEDeviceDetailsActivity.this,
                    getString(R.string.text_connect_failed, statusCode));
        }

        @Override
        public void onDisconnected(int statusCode) {
            // A later connection has to read the device information again.
            deviceInfoRequested = false;
            // Values read earlier stay in the fields, but the buttons cannot open a screen with
            // them until a new reply arrives.
            setDeviceButtonsEnabled(false);
            ToastSingle.getInstance().showToast(BLEDeviceDetailsActivity.this,
                    getString(R.string.text_device_disconnected, statusCode));
        }
    };

    /**
     * Bytes become upper-case hex so handleReceive can match text, e.g. bytes 0x55 0x00 0x09 give
     * "550009".
     */
    private final BleSessionController.FrameListener frameListener =
            frame -> handleReceive(HexCodec.encode(frame));

    @Override
    public int getLayoutResId() {
        return R.layout.activity_ble_device_details;
    }

    @Override
    public void initData() {
        // initView reads deviceName, so these extras must be read before it runs.
        device = getIntent().getParcelableExtra(Constants.IntentKey.BLE_DEVICE);
        deviceName = getIntent().getStringExtra(Constants.IntentKey.BLE_DEVICE_NAME);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mNav = findViewById(R.id.nav);
        TextView tvDeviceName = findViewById(R.id.tv_device_name);
        tvDeviceName.setText(BleDeviceName.toDisplayName(deviceName,
                getString(R.string.text_searched_BLE_name)));
        mTvConnectState = findViewById(R.id.tv_connect_state);
        // Shows the current state at once, so the label is filled before the first listener
        // callback.
        mTvConnectState.setText(getString(R.string.text_connection_state, session.getState().name()));
        mTvDeviceInfo = findViewById(R.id.tv_device_info);
        mBtnParameter = findViewById(R.id.btn_parameter_setting);
        mBtnVersion = findViewById(R.id.btn_version);
        mBtnGateway = findViewById(R.id.btn_gateway);
        // Disabled until the information reply is parsed, since every device screen needs
        // typeOfMachine.
        setDeviceButtonsEnabled(false);
    }

    @Override
    public void setListener() {
        mNav.setLeftImageOnClickListener(this);
        mBtnParameter.setOnClickListener(this);
        mBtnVersion.setOnClickListener(this);
        mBtnGateway.setOnClickListener(this);
    }

    @Override
    public void register() {
        // Dialog first, then connect, so a READY that arrives quickly still finds a dialog to
        // hide.
        showLoading(new SweetProcessBuilder()
                .timeOutTime(Constants.CONNECT_TIME_OUT)
                .titleTextLoading(getString(R.string.text_connecting)));
        session.connect(this, device, connectionListener);
    }

    @Override
    public void unRegister() {
        // The frame listener is cleared before closing, so no frame reaches this screen while it
        // is torn down.
        session.clearFrameListener(frameListener);
        session.close(connectionListener);
    }

    /**
     * Stop, back or timeout of the connecting dialog gives up the connection.
     */
    @Override
    public void cancel() {
        session.close(connectionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device screens take the frame listener over while they are in front.
        session.setFrameListener(frameListener);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause; the platform pauses this screen before the next one
        // resumes, and that screen then sets its own listener.
        session.clearFrameListener(frameListener);
        super.onPause();
    }

    private void requestDeviceInfo() {
        if (deviceInfoRequested) {
            return;
        }
        deviceInfoRequested = true;
        mTvDeviceInfo.setText(R.string.text_device_info_waiting);
        // onSuccess does nothing because a successful write only means the frame went out; the
        // reply comes through frameListener.
        session.writeHex(DEVICE_INFO_REQUEST, new BleSessionController.WriteCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int statusCode) {
                AppLog.e("BLE_SESSION device information request failed: " + statusCode);
                // The failure is handled on the UI thread, and resetting the flag lets the next
                // READY send the request again.
                runOnUiThread(() -> {
                    deviceInfoRequested = false;
                    ToastSingle.getInstance().showToast(BLEDeviceDetailsActivity.this,
                            getString(R.string.text_ble_write_unavailable));
                });
            }
        });
    }

    private void handleReceive(String data) {
        // 55 00 09, the machine type, four password bytes and the checksum: 18 hex characters.
        if (data.startsWith("550009") && data.length() == 18) {
            // For "550009" + "03" + "12345678" + the checksum, typeOfMachine is "03" and password
            // is "12345678", as the hub test expects; any other frame, including one with the
            // right prefix but the wrong length, is ignored.
            typeOfMachine = data.substring(6, 8);
            password = data.substring(8, 16);
            mTvDeviceInfo.setText(getString(R.string.text_device_info, typeOfMachine));
            setDeviceButtonsEnabled(true);
        }
    }

    private void setDeviceButtonsEnabled(boolean enabled) {
        mBtnParameter.setEnabled(enabled);
        mBtnVersion.setEnabled(enabled);
        mBtnGateway.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the nav bar's left image and the three buttons; only the parameter
        // screen also gets the password.
        int id = v.getId();
        if (id == R.id.left_image) {
            finish();
        } else if (id == R.id.btn_parameter_setting) {
            startActivity(new Intent(this, ParameterSettingActivity.class)
                    .putExtra("typeOfMachine", typeOfMachine)
                    .putExtra("password", password));
        } else if (id == R.id.btn_version) {
            startActivity(new Intent(this, VersionActivity.class)
                    .putExtra("typeOfMachine", typeOfMachine));
        } else if (id == R.id.btn_gateway) {
            startActivity(new Intent(this, GatewayActivity.class)
                    .putExtra("typeOfMachine", typeOfMachine));
        }
    }
}
