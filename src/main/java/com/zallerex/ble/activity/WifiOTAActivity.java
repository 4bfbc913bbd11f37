/*
 * Runs a device's Wi-Fi provisioning and OTA firmware upgrade over a shared BLE session. Button
 * taps build hex command frames and write them through the session singleton: OTA version query,
 * OTA start parameters, stop, and Wi-Fi credentials. Replies arrive on a frame listener that is
 * attached only between onResume and onPause, and they are dispatched by prefix to update status,
 * progress and version views. Wi-Fi setup is a chain of permission check, location check, SSID
 * resolution and then a password dialog. Each failed step offers a settings screen and sets a
 * retry flag that onResume consumes, while two flags tie a device acknowledgment to the current
 * credentials write.
 */
package com.zallerex.ble.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.KeyBoardUtil;
import com.zallerex.ble.util.LegacyDialogFactory;
import com.zallerex.ble.util.StringUtils;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.util.ViewUtils;
import com.zallerex.ble.util.WifiSsidResolver;
import com.zallerex.ble.view.CustomNavigatorBar;

/**
 * Implements the click and checked-change listener interfaces itself, so the navigation bar and
 * buttons all share one onClick that switches on the view id.
 */
public class WifiOTAActivity extends BaseProgressActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Process-wide session shared with other pages; this page attaches its frameListener in
     * onResume and detaches it in onPause and unRegister.
     */
    private final BleSessionController session = BleSessionController.getInstance();
    @Override
    public void initPre() {

    }
    @Override
    public int getLayoutResId() {
        return R.layout.activity_wifi_ota;
    }
    @Override
    public void initData() {
        super.initData();
        // Precondition: the launching Intent must carry extras, or getExtras() returns null and
        // this throws. The value is pasted verbatim into the OTA frames, so it is expected to be
        // two hex digits such as "01".
        typeOfMachine = getIntent().getExtras().getString("typeOfMachine");
        AppLog.d("Wi-Fi/OTA page initialized for machine type " + typeOfMachine);
    }

    /**
     * 消息接收分发
     *
     * @param msg 接收指令
     */
    private void handleReceive(String msg) {
        // Comparisons are exact and case-sensitive, so the encoded frame must use uppercase hex to
        // match. The debug status changes only when a credentials frame is both pending and
        // written, which ties the reply to the current attempt; the toast is shown for any
        // matching reply.
        if (msg.equals("AAFF0452")) {
            if (wifiProvisioningPending && wifiProvisioningWritten) {
                wifiProvisioningPending = false;
                wifiProvisioningWritten = false;
                updateWifiDebugStatus(R.string.text_wifi_debug_device_confirmed);
            }
            ToastSingle.getInstance().showToast(this, getString(R.string.text_operation_OK));
        }
        if (msg.equals("AAFF0453")) {
            if (wifiProvisioningPending && wifiProvisioningWritten) {
                wifiProvisioningPending = false;
                wifiProvisioningWritten = false;
                updateWifiDebugStatus(R.string.text_wifi_debug_device_rejected);
            }
            ToastSingle.getInstance().showToast(this, getString(R.string.text_operation_failed));
        }
        if (msg.equals("AAFE050151")) {
            ToastSingle.getInstance().showToast(this, getString(R.string.text_operation_failed_phone_bundling));
        }

        // 获取运行状态
        if (msg.startsWith("AA30")) {
            // Characters 12..14 are the seventh byte of the status frame. Only "0C" shows the
            // cloud-connected text, and every other value shows disconnected.
            String Status_WIFIConnectMode = msg.substring(12,14);
            TextView tvWifiStatus = findViewById(R.id.tv_wifi_status);
            if (Status_WIFIConnectMode.equals("0C")) {
                tvWifiStatus.setText(getString(R.string.text_connect_cloud));
            } else {
                tvWifiStatus.setText(getString(R.string.text_disconnected));
            }
            // Characters 6..8 are the fourth byte: "24" means waiting for upgrade, "51" means
            // upgrading with progress shown, and anything else shows the ready layout with the
            // version controls.
            String Status_OTA = msg.substring(6,8);
            findViewById(R.id.text_ota_status).setVisibility(View.VISIBLE);
            TextView tv_ota_status_ = findViewById(R.id.tv_ota_status);
            tv_ota_status_.setVisibility(View.VISIBLE);
            if (Status_OTA.equals("24")) {
                tv_ota_status_.setText(getString(R.string.text_waitting_upgrade));
                tv_ota_status_.setTextColor(Color.RED);
                findViewById(R.id.text_ota_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.tv_ota_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_set_ota_para).setVisibility(View.VISIBLE);
            } else if (Status_OTA.equals("51")) {
                tv_ota_status_.setText(getString(R.string.text_ota_upgrade));
                tv_ota_status_.setTextColor(Color.BLACK);
                findViewById(R.id.text_ota_progress).setVisibility(View.VISIBLE);
                TextView tv_ota_progress_ = findViewById(R.id.tv_ota_progress);
                tv_ota_progress_.setVisibility(View.VISIBLE);
                // The tenth byte is read as hex for the percentage, for example "32" gives 50. A
                // frame shorter than 20 characters throws here, and frameListener catches and logs
                // that.
                int progressPercent = Integer.parseInt(msg.substring(18,20), 16);
                // Alternates between "50%" and "50%..." on consecutive frames, so the text visibly
                // changes even when the percentage stays the same.
                if (Is_progress_ellipsis) {
                    Is_progress_ellipsis = false;
                    tv_ota_progress_.setText(Integer.toString(progressPercent)+"%");
                }
                else {
                    Is_progress_ellipsis = true;
                    tv_ota_progress_.setText(Integer.toString(progressPercent)+"%...");
                }
                // Hiding both OTA buttons during an upgrade stops a second start or a version
                // query from being sent mid-transfer. The ready branch below makes them visible
                // again.
                findViewById(R.id.btn_set_ota_para).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_get_ota_ver).setVisibility(View.INVISIBLE);
            } else {
                tv_ota_status_.setText(getString(R.string.text_ota_ready));
                tv_ota_status_.setTextColor(Color.BLACK);
                findViewById(R.id.text_ota_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.tv_ota_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.text_ota_object).setVisibility(View.VISIBLE);
                findViewById(R.id.spinner_ota_object).setVisibility(View.VISIBLE);
                findViewById(R.id.text_local_version).setVisibility(View.VISIBLE);
                findViewById(R.id.text_ota_version).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_local_version).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_ota_version).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_get_ota_ver).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_set_ota_para).setVisibility(View.VISIBLE);
            }
        }

        // 读版本
        if (msg.startsWith("5540")) {
            TextView tv_local_version_ = findViewById(R.id.tv_local_version);
            tv_local_version_.setVisibility(View.VISIBLE);
            // Bytes six to ten form the local version and bytes eleven to fifteen the OTA version.
            // Each pair is shown as raw hex, so bytes 01 02 03 04 05 display as "V01.02_03.04.05".
            String version_high_local = msg.substring(12,14);
            String version_middle_local = msg.substring(14,16);
            String version_low_local = msg.substring(16,18);
            String version_sn_1_local = msg.substring(18,20);
            String version_sn_2_local = msg.substring(20,22);
            String version_local = "V"+version_high_local+"."+version_middle_local + "_" + version_low_local+"."+version_sn_1_local+"."+version_sn_2_local;
            tv_local_version_.setText(version_local);
            TextView tv_ota_version_ = findViewById(R.id.tv_ota_version);
            tv_ota_version_.setVisibility(View.VISIBLE);
            String version_high_ota = msg.substring(22,24);
            String version_middle_ota = msg.substring(24,26);
            String version_low_ota = msg.substring(26,28);
            String version_sn_1_ota = msg.substring(28,30);
            String version_sn_2_ota = msg.substring(30,32);
            String version_ota = "V"+version_high_ota+"."+version_middle_ota + "_" + version_low_ota+"."+version_sn_1_ota+"."+version_sn_2_ota;
            tv_ota_version_.setText(version_ota);
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The nav bar's left image finishes the page and its right image toggles OTA test mode;
        // both go through onClick.
        mNav = findViewById(R.id.nav);
        mNav.setLeftImageOnClickListener(this);
        mNav.setRightImageOnClickListener(this);

        mBtnSetWifi = findViewById(R.id.btn_set_wifi);
        mBtnGetVer = findViewById(R.id.btn_get_ota_ver);
        mBtnSetOTA = findViewById(R.id.btn_set_ota_para);
        mBtnStopOTA = findViewById(R.id.btn_stop_OTA);
        mSpinner_Object = findViewById(R.id.spinner_ota_object);
        wifiDebugStatus = findViewById(R.id.tv_wifi_debug_status);

        String[] otaObjectNames;
        // Only the exact string "01" picks the IAPAPP list. Any other value, including null, falls
        // back to the motor list.
        if ("01".equals(typeOfMachine)) {
            // 喷嘴
            otaObjectNames = mSpinner_Object.getContext().getResources().getStringArray(R.array.IAPAPP);
        } else {
            // 电机
            otaObjectNames = mSpinner_Object.getContext().getResources().getStringArray(R.array.MotorIAPAPP);
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, otaObjectNames);
        mSpinner_Object.setAdapter(spinnerAdapter);

        // ota_object is preset for the first entry here. The spinner listener below rewrites it in
        // the colon-suffixed form whenever a selection is reported.
        mSpinner_Object.setSelection(0);
        ota_object = "01";
    }

    @Override
    public void setListener() {
        super.setListener();
        mBtnSetWifi.setOnClickListener(this);
        mBtnGetVer.setOnClickListener(this);
        mBtnSetOTA.setOnClickListener(this);
        mBtnStopOTA.setOnClickListener(this);

        mSpinner_Object.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entry positions map to object codes from 1 upward, or from 129 upward in test
                // mode; position 0 gives "01:" normally and "81:" in test mode. The mode is read
                // only at selection time, so toggling it takes effect on the next selection.
                if (Is_OTA_Test_Mode) {
                    ota_object = StringUtils.padStart(Integer.toHexString(position + 129), 2, '0') + ":";
                } else {
                    ota_object = StringUtils.padStart(Integer.toHexString(position + 1), 2, '0') + ":";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void register() {
        super.register();
    }

    @Override
    public void unRegister() {
        super.unRegister();
        // Clears foreground state and detaches the listener as a second guard beside onPause. It
        // also stops the countdown timer.
        wifiOtaPageForeground = false;
        mCountDownTimer.cancel();
        session.clearFrameListener(frameListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status updates and toasts check this flag, so the page must count as foreground before
        // the listener can deliver frames.
        wifiOtaPageForeground = true;
        session.setFrameListener(frameListener);
        // Wi-Fi setup is retried once after the user returns from a settings screen opened by one
        // of the prompts below, or from the permission dialog with the permission granted. The
        // flag is cleared first so later resumes do not repeat it.
        if (retryWifiSetupAfterSettings) {
            retryWifiSetupAfterSettings = false;
            if (!isFinishing() && !isDestroyed()) {
                beginWifiSetup();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the listener is detached, so callbacks that are still queued skip their
        // UI updates rather than touching a paused page.
        wifiOtaPageForeground = false;
        session.clearFrameListener(frameListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // Clearing these stops a late write callback or permission result from acting on a page
        // that is going away.
        retryWifiSetupAfterSettings = false;
        wifiProvisioningPending = false;
        wifiProvisioningWritten = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A back press reports RESULT_OK to the caller before the page closes.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_image:
                finish();
                break;
            case R.id.right_image:
                // Flips test mode and shows or hides its label; only the spinner listener's code
                // offset depends on it.
                if (Is_OTA_Test_Mode) {
                    Is_OTA_Test_Mode = false;
                    findViewById(R.id.text_ota_test_mode).setVisibility(View.INVISIBLE);
                } else {
                    Is_OTA_Test_Mode = true;
                    findViewById(R.id.text_ota_test_mode).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_set_wifi:
                AppLog.d("Wi-Fi configuration requested");
                beginWifiSetup();
                break;
            case R.id.btn_get_ota_ver:
                AppLog.d("OTA version requested");
                Send_get_ota_version();
                break;
            case R.id.btn_set_ota_para:
                AppLog.d("OTA parameters requested");
                Send_set_ota_parameters();
                break;
            case R.id.btn_stop_OTA:
                AppLog.d("OTA stop requested");
                Send_stop_OTA();
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This acts only if the page is still alive, since the result can arrive after the user
        // has left. The system dialog pauses the page, so a grant usually arrives before onResume,
        // which then goes on with the setup.
        if (requestCode == REQUEST_WIFI_SSID_PERMISSION
                && !isFinishing()
                && !isDestroyed()) {
            if (hasWifiSsidPermission()) {
                // A grant while the page is still in front resumes setup at once. Otherwise
                // onResume does it through the retry flag.
                if (wifiOtaPageForeground) {
                    beginWifiSetup();
                } else {
                    retryWifiSetupAfterSettings = true;
                }
            } else {
                // A refusal, including one where only coarse location is granted, leads to the
                // app-settings prompt, because hasWifiSsidPermission checks fine location alone.
                showWifiSsidPermissionRequired();
            }
        }
    }

    private void sendCommand(String cmd) {
        // Plain commands never touch the provisioning flags; only sendWifiProvisioningCommand
        // passes true.
        writeCommand(cmd, false);
    }

    private void sendWifiProvisioningCommand(String cmd) {
        writeCommand(cmd, true);
    }

    private void writeCommand(String cmd, boolean wifiProvisioningCommand) {
        session.writeHex(cmd, new BleSessionController.WriteCallback() {
            @Override
            public void onSuccess() {
                // A success counts only while a provisioning attempt is still pending. A stale
                // callback from an earlier attempt that beginWifiSetup has since reset does
                // nothing.
                if (wifiProvisioningCommand && wifiProvisioningPending) {
                    wifiProvisioningWritten = true;
                    updateWifiDebugStatus(R.string.text_wifi_debug_frame_submitted);
                }
            }

            @Override
            public void onFailure(int result) {
                AppLog.e("BLE_SESSION Wi-Fi/OTA write failed: " + result);
                // A failed credentials write ends the attempt, so a later device reply cannot show
                // as confirmed or rejected. The result code is shown in the debug status.
                if (wifiProvisioningCommand && wifiProvisioningPending) {
                    wifiProvisioningPending = false;
                    wifiProvisioningWritten = false;
                    updateWifiDebugStatus(
                            R.string.text_wifi_debug_frame_write_failed, result);
                }
                // The callback may run off the main thread, so the toast is posted to the UI
                // thread and re-checks that the page is still shown.
                runOnUiThread(() -> {
                    if (wifiOtaPageForeground
                            && !isFinishing()
                            && !isDestroyed()) {
                        ToastSingle.getInstance().showToast(WifiOTAActivity.this,
                                getString(R.string.text_ble_write_unavailable));
                    }
                });
            }
        });
    }

    private void setWifi() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.custom_dialog_setwifi, null);
        // The dialog shows the SSID resolved by beginWifiSetup, which must run first; only the
        // password is typed here.
        final AlertDialog dialogPassword = LegacyDialogFactory.show(this, dialogView);

        TextView tvSSIDText = dialogView.findViewById(R.id.tv_ssidText);
        tvSSIDText.setText(mSsid);

        final EditText mEtPassword = dialogView.findViewById(R.id.et_password);

        Button btn_cancel_send_wifi = dialogView.findViewById(R.id.cancel_button);
        Button btn_confirm_send_wifi = dialogView.findViewById(R.id.confirm_button);

        // 取消
        btn_cancel_send_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the provisioning flags unchanged; beginWifiSetup has already
                // cleared them, so nothing stays pending.
                KeyBoardUtil.hide(mEtPassword);     // 隐藏软键盘
                dialogPassword.dismiss();
            }
        });

        // 确定
        btn_confirm_send_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is stored in the field before Send_wifi_settings runs, because
                // generateWifiFrame reads mSsid and password from fields rather than arguments.
                password = ViewUtils.getEditText(mEtPassword);
                KeyBoardUtil.hide(mEtPassword);     // 隐藏软键盘
                dialogPassword.dismiss();
                // 更新SSID与密码
                Send_wifi_settings();
            }
        });
    }

    private void beginWifiSetup() {
        // Resets the SSID and both flags first, so nothing from an earlier attempt survives a
        // retry or an early return below.
        mSsid = "";
        wifiProvisioningPending = false;
        wifiProvisioningWritten = false;
        updateWifiDebugStatus(R.string.text_wifi_debug_reading);
        // The checks run in order: permission, then location services, then SSID resolution. Each
        // failure shows its own prompt and stops; the prompt's settings button arms the retry that
        // onResume carries out.
        if (!hasWifiSsidPermission()) {
            updateWifiDebugStatus(R.string.text_wifi_debug_permission_missing);
            requestWifiSsidPermission();
            return;
        }
        if (!isLocationEnabled()) {
            updateWifiDebugStatus(R.string.text_wifi_debug_location_disabled);
            showLocationServiceDisabled();
            return;
        }
        WifiSsidResolver.Result result = WifiSsidResolver.resolve(this);
        updateWifiDebugStatusText(describeWifiSsidResult(result));
        // A 2.4 GHz-only restriction is checked before general availability, so a connected 5 GHz
        // network gets the change-band prompt rather than the connect-to-Wi-Fi prompt.
        if (result.getStatus()
                == WifiSsidResolver.Status.UNSUPPORTED_BAND) {
            showUnsupportedWifiBand(result);
            return;
        }
        if (result.getStatus() != WifiSsidResolver.Status.AVAILABLE) {
            showWifiSsidUnavailable(result);
            return;
        }
        mSsid = result.getSsid();
        setWifi();
    }

    private boolean hasWifiSsidPermission() {
        // Only fine location is tested. Coarse location alone counts as missing even though both
        // are requested.
        return ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestWifiSsidPermission() {
        ActivityCompat.requestPermissions(this,
                new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQUEST_WIFI_SSID_PERMISSION);
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without a LocationManager, location is treated as off and the user is sent to the
        // location-services prompt.
        if (locationManager == null) {
            return false;
        }
        // API 28 and later ask the master location switch; older versions accept either the GPS or
        // the network provider being on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showLocationServiceDisabled() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.label_Location_Service_Disabled)
                .setMessage(R.string.label_Enable_Location_Service)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_open_settings, (dialog, which) -> {
                    // Arms the one-shot retry so that returning from settings re-runs setup.
                    // Cancel arms nothing.
                    retryWifiSetupAfterSettings = true;
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .show();
    }

    private void showWifiSsidPermissionRequired() {
        // Reached after a refused permission; it points to the app's own details page, since the
        // system dialog may no longer be shown.
        updateWifiDebugStatus(R.string.text_wifi_debug_permission_missing);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.text_wifi_ssid_unavailable)
                .setMessage(R.string.text_wifi_ssid_permission_required)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_open_settings, (dialog, which) -> {
                    retryWifiSetupAfterSettings = true;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .show();
    }

    private void showWifiSsidUnavailable(WifiSsidResolver.Result result) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.text_wifi_ssid_unavailable)
                .setMessage(withWifiDebugDetails(
                        getString(R.string.text_wifi_ssid_connect_required), result))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_open_settings, (dialog, which) -> {
                    retryWifiSetupAfterSettings = true;
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                })
                .show();
    }

    private void showUnsupportedWifiBand(WifiSsidResolver.Result result) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.text_5G_wifi_AP)
                .setMessage(withWifiDebugDetails(
                        getString(R.string.text_change_AP_to_24G), result))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_open_settings, (dialog, which) -> {
                    retryWifiSetupAfterSettings = true;
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                })
                .show();
    }

    private void Send_wifi_settings() {
        try {
            // Marks the attempt pending before the write, because the write callback and the
            // device reply both test this flag.
            wifiProvisioningPending = true;
            wifiProvisioningWritten = false;
            sendWifiProvisioningCommand(generateWifiFrame());
        } catch (IllegalArgumentException e) {
            wifiProvisioningPending = false;
            wifiProvisioningWritten = false;
            updateWifiDebugStatus(R.string.text_wifi_debug_frame_ascii_invalid);
            ToastSingle.getInstance().showToast(this,
                    getString(R.string.text_wifi_ascii_required));
        }
    }

    private void updateWifiDebugStatus(int resId, Object... args) {
        // The arguments fill the format placeholders of the string resource, for example the write
        // result code on failure.
        updateWifiDebugStatusText(getString(resId, args));
    }

    private String describeWifiSsidResult(WifiSsidResolver.Result result) {
        // AVAILABLE passes source then band, while UNSUPPORTED_BAND passes band then source; each
        // order must match its own string's placeholders.
        if (result.getStatus() == WifiSsidResolver.Status.AVAILABLE) {
            return getString(R.string.text_wifi_debug_ssid_available,
                    result.getSource().name(),
                    WifiSsidResolver.frequencyBandCode(result.getFrequency()));
        }
        if (result.getStatus() == WifiSsidResolver.Status.UNSUPPORTED_BAND) {
            return getString(R.string.text_wifi_debug_ssid_unsupported_band,
                    WifiSsidResolver.frequencyBandCode(result.getFrequency()),
                    result.getSource().name());
        }
        // Every other status is described by its reason, and any reason not listed gets the
        // generic no-Wi-Fi-info text.
        switch (result.getReason()) {
            case SSID_REDACTED:
                return getString(R.string.text_wifi_debug_ssid_redacted);
            case SECURITY_EXCEPTION:
                return getString(R.string.text_wifi_debug_security_exception);
            default:
                return getString(R.string.text_wifi_debug_no_wifi_info);
        }
    }

    private String withWifiDebugDetails(String message, WifiSsidResolver.Result result) {
        return message;
    }

    private void updateWifiDebugStatusText(String status) {
        // Write callbacks may report off the main thread.
        runOnUiThread(() -> showWifiDebugStatusText(status));
    }

    private void showWifiDebugStatusText(String status) {
        // Updates made while the page is paused or closing are dropped, not queued, so the view
        // shows the last status seen while in front.
        if (!wifiOtaPageForeground
                || isFinishing()
                || isDestroyed()) {
            return;
        }
        if (wifiDebugStatus != null) {
            wifiDebugStatus.setVisibility(View.VISIBLE);
            wifiDebugStatus.setText(status);
        }
    }

    /**
     * 通过生成SSID、PWD，得到给模块的指令
     */
    private String generateWifiFrame() {
        return OpkProtocol.wifiFrame(mSsid, password);
    }

    /**
     * 计算校验值
     */
    private String calcCmdCRC(String cmd) {
        // Sums each colon-separated hex byte, keeps the low 8 bits and subtracts them from 255.
        // For "AA:40:07:01:01:01:" the sum is 170+64+7+1+1+1=244, and 255-244=11 gives "0b". The
        // trailing colon adds no empty token, because split drops trailing empty strings.
        String[] temp = cmd.split(":");
        int result = 0;
        for (int i = 0; i < temp.length; i++) {
            result += toInt(temp[i]);
        }
        String resultCRC = StringUtils.padStart(Integer.toBinaryString(result), 8, '0');
        // Keeps the last 8 binary digits, which is the sum modulo 256: a sum of 300 becomes 44,
        // and the result is 255-44=211, shown as "d3". Integer.toHexString gives lowercase digits.
        resultCRC = resultCRC.substring(resultCRC.length() - 8);
        int tmpInt = Integer.parseInt(resultCRC, 2);
        tmpInt = 255 - tmpInt;  // FF - result
        return StringUtils.padStart(Integer.toHexString(tmpInt), 2, '0');    // 取反之后转成16进制
    }

    /**
     * 16进制转换成10进制
     */
    public int toInt(String strNum) {
        int b;
        try {
            // A token that is not valid hex, such as an empty string, counts as 0 in the checksum
            // rather than throwing.
            b = Integer.parseInt(strNum, 16);
        } catch (Exception e) {
            b = 0;
        }
        return b;
    }

    /**
     * 10进制转换成16进制
     */
    public String toHex(int n) {
        StringBuilder sb = new StringBuilder();
        // Builds digits by recursion on n/16 and then appends n%16. For 300, the call on 18 gives
        // "12" and 300%16=12 adds "C", making "12C". Zero returns "0". Digits come out uppercase,
        // unlike calcCmdCRC.
        int b = n / 16;
        if (b == 0) {
            return toHexUtil(n);
        }
        sb.append(toHex(b));
        b = n % 16;
        sb.append(toHexUtil(b));

        return sb.toString();
    }

    private String toHexUtil(int n) {
        String rt;
        switch (n) {
            case 10:
                rt = "A";
                break;
            case 11:
                rt = "B";
                break;
            case 12:
                rt = "C";
                break;
            case 13:
                rt = "D";
                break;
            case 14:
                rt = "E";
                break;
            case 15:
                rt = "F";
                break;
            default:
                // Values 0 to 9 become their decimal text; only 10 to 15 map to letters.
                rt = n + "";
        }
        return rt;
    }

    /**
     * 查询OTA、读版本命令
     */
    private void Send_get_ota_version() {
        // Frame layout: header, command, length, sub-command 01, machine type, then the object
        // code, which already ends in a colon. The checksum is computed over the colon form and
        // then the colons are removed, so "AA:40:07:01:01:01:0b" is sent as "AA40070101010b".
        StringBuilder TX_CMD = new StringBuilder("AA:40:07:01:");
        TX_CMD.append(typeOfMachine);
        TX_CMD.append(":");
        TX_CMD.append(ota_object);
        TX_CMD.append(calcCmdCRC(TX_CMD.toString()));
        sendCommand(TX_CMD.toString().replace(":", ""));
    }

    /**
     * 设置OTA参数命令
     */
    private void Send_set_ota_parameters() {
        // Same layout as the version query but with sub-command 02, which starts the upgrade for
        // the selected object.
        StringBuilder TX_CMD = new StringBuilder("AA:40:07:02:");
        TX_CMD.append(typeOfMachine);
        TX_CMD.append(":");
        TX_CMD.append(ota_object);
        TX_CMD.append(calcCmdCRC(TX_CMD.toString()));
        sendCommand(TX_CMD.toString().replace(":", ""));
    }

    /**
     * 停止OTA命令：AA4005FF11
     */
    private void Send_stop_OTA() {
        // Fixed frame whose last byte follows the same checksum rule: AA+40+05+FF is 494, the low
        // 8 bits are 238, and 255-238=17, which is 0x11.
        sendCommand("AA4005FF11");
    }

    //绑定
    private String mSsid;
    /**
     * Filled only by the confirm button in the password dialog; read by generateWifiFrame.
     */
    private String password;
    private String typeOfMachine;
    /**
     * Two hex digits plus a trailing colon once the spinner reports a selection, because the OTA
     * frames append it directly before the checksum.
     */
    private String ota_object;

    //布局信息
    private CustomNavigatorBar mNav;

    private Spinner mSpinner_Object; // 升级对象
    private Button mBtnGetVer; // 读取版本
    private Button mBtnSetOTA; // 开始升级
    private Button mBtnStopOTA; // 停止升级
    private Button mBtnSetWifi; // 设置Wifi
    private TextView wifiDebugStatus;

    /**
     * True only between onResume and onPause; all asynchronous UI updates check it.
     */
    private boolean wifiOtaPageForeground;
    /**
     * One-shot request to rerun Wi-Fi setup on the next onResume; it is set by the settings
     * prompts or by a grant that arrives while paused.
     */
    private boolean retryWifiSetupAfterSettings;
    /**
     * Pending means a credentials frame was built for this attempt, and written means the BLE
     * write succeeded. The device's reply changes the debug status only when both are true, and it
     * clears both.
     */
    private boolean wifiProvisioningPending;
    private boolean wifiProvisioningWritten;

    /**
     * Matched in onRequestPermissionsResult to pick out this page's location permission request.
     */
    private static final int REQUEST_WIFI_SSID_PERMISSION = 1002;

    private boolean Is_progress_ellipsis;
    private boolean Is_OTA_Test_Mode;

    /**
     * Held in a final field so that the same instance is passed to setFrameListener and
     * clearFrameListener. Short or malformed frames throw during parsing and are logged here
     * instead of crashing.
     */
    private final BleSessionController.FrameListener frameListener = frame -> {
        try {
            handleReceive(HexCodec.encode(frame));
        } catch (RuntimeException e) {
            AppLog.e("Ignored malformed Wi-Fi/OTA response", e);
        }
    };

    // 5秒倒计时，每隔1秒触发一次
    private CountDownTimer mCountDownTimer = new CountDownTimer(5000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }
}
