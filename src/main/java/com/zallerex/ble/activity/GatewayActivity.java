/*
 * Shows a gateway's status and version over the shared BLE session and sends a single gateway
 * command from the clear button. Replies arrive as raw frames through the session's frame
 * listener, which is registered on resume and removed on pause or unRegister. Each frame is
 * hex-encoded and matched in handleReceive. The first resume sends a status request. A status
 * reply then triggers a version request, so the two requests run in that order. Every write opens
 * a diagnostics operation whose id is kept in a field, so the matching reply can close it or a
 * later request can abandon it.
 */
package com.zallerex.ble.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.ble.BleSessionDiagnostics;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.view.CustomNavigatorBar;

public class GatewayActivity extends BaseProgressActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

	private CustomNavigatorBar mNav;
	private Button mBtnClear;
	/**
	 * Both the session and the diagnostics are process-wide singletons, so the listener and
	 * callbacks set here must be undone on pause and destroy to stop them reaching a dead
	 * activity.
	 */
	private final BleSessionController session = BleSessionController.getInstance();
	private final BleSessionDiagnostics diagnostics = BleSessionDiagnostics.getInstance();
	private BleSessionDiagnosticsPanel diagnosticsPanel;
	/**
	 * True only between onResume and onPause or unRegister; write callbacks check it before
	 * showing a toast.
	 */
	private boolean gatewayPageForeground;
	/**
	 * Makes the automatic status request run once per activity instance rather than on every
	 * resume; a failed status write clears it so the next resume tries again.
	 */
	private boolean initialGatewayRequestIssued;
	/**
	 * Holds the last acknowledged-operation callback so onDestroy can cancel its pending
	 * acknowledgement in the session.
	 */
	private BleSessionController.WriteCallback operationWriteCallback;
	/**
	 * Any RuntimeException from parsing, such as a substring index out of range on a reply shorter
	 * than its prefix implies, is logged and the frame dropped, so one bad frame cannot crash the
	 * UI.
	 */
	private final BleSessionController.FrameListener frameListener = frame -> {
		try {
			handleReceive(HexCodec.encode(frame), frame);
		} catch (RuntimeException exception) {
			AppLog.e("Ignored malformed gateway response", exception);
		}
	};
	/**
	 * Diagnostic operation ids for the pending status and version requests; 0 means none is open.
	 */
	private long gatewayStatusDiagnosticId = 0L;
	private long gatewayVersionDiagnosticId = 0L;

	private boolean mIsGatewayStatus = false;

	/**
	 * Five-second guard for a status request: if no status frame arrives in 5000 ms, onFinish
	 * clears mIsGatewayStatus. onTick is unused.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(5000, 1000) {

		public void onTick(long millisUntilFinished) {

		}

		public void onFinish() {
			mIsGatewayStatus = false;
		}
	};

	@Override
	public void initPre() {
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_gateway;
	}

	@Override
	public void initData() {
		super.initData();
		TextView tv_gateway_status = findViewById(R.id.tv_gateway_status);
		// The status text starts as offline and stays so until a status reply with a known code
		// arrives.
		tv_gateway_status.setText(getString(R.string.text_off_line));
	}

	private void requestGatewayStatus() {
		// Cancel then start restarts the five-second window, so a repeated request does not keep
		// an older countdown running.
		mCountDownTimer.cancel();
		mCountDownTimer.start();
		mIsGatewayStatus = true;
		// Any earlier status operation that got no reply is abandoned before a new one is begun,
		// so diagnostics never hold two open status operations.
		diagnostics.abandonOperation(gatewayStatusDiagnosticId);
		// The new operation id is stored in the field while the argument is evaluated, before the
		// write starts, so the reply handler and the failure callback both see it.
		writeCommand("AA0E0443", true,gatewayStatusDiagnosticId = diagnostics.beginOperation(
				getString(R.string.ble_diagnostic_action_gateway_status),
				BleSessionDiagnostics.ResponseExpectation.PAGE_RESPONSE
		), false);
	}

	private void requestGatewayVer() {
		diagnostics.abandonOperation(gatewayVersionDiagnosticId);
		writeCommand("AA14043D", false,gatewayVersionDiagnosticId = diagnostics.beginOperation(
				getString(R.string.ble_diagnostic_action_gateway_version),
				BleSessionDiagnostics.ResponseExpectation.PAGE_RESPONSE
		), false);
	}

	/**
	 * Checks run one after another, not as else-if, so a frame is compared against every pattern;
	 * exact matches show a toast, and the two prefixes drive status and version parsing.
	 */
	private void handleReceive(String receStr, byte[] rawData) {
		if ("AAFF0452".equals(receStr)) {
			ToastSingle.getInstance().showToast(this,
					getString(R.string.text_operation_OK));
		}

		if ("AAFF0453".equals(receStr) || "AAFE0453".equals(receStr)) {
			ToastSingle.getInstance().showToast(this,
					getString(R.string.text_operation_failed));
		}
		
		if ("AAFE050151".equals(receStr)) {
			ToastSingle.getInstance().showToast(this,getString(R.string.text_operation_failed_phone_bundling));
		}
		
		// In a status reply, characters 6 to 8 are the fourth byte. For example "55080A0D..."
		// yields "0D", which selects the STA-connected text.
		if (receStr.startsWith("5508")) {

			// gateway status code
			String statusCode = receStr.substring(6, 8);
			TextView tv_gateway_status = findViewById(R.id.tv_gateway_status);
			// A code not listed here leaves the status text unchanged, but the reply is still
			// treated as complete below.
			switch (statusCode) {
			case "02":
				tv_gateway_status.setText(getString(R.string.text_no_system));
				break;

			case "03":
				tv_gateway_status.setText(getString(R.string.text_get_system_infor));
				break;
			case "0A":
				tv_gateway_status.setText(getString(R.string.text_Hekr_config));
				break;

			case "0D":
				tv_gateway_status.setText(getString(R.string.text_STA_connected));
				break;

			case "0C":
				tv_gateway_status.setText(getString(R.string.text_STA_search));
				break;

			case "14":
				tv_gateway_status.setText(getString(R.string.text_connect_cloud));
				break;

			case "07":
				tv_gateway_status.setText(getString(R.string.text_wifi_modual_error));
				break;
			}
			// The status operation is closed and its id zeroed before the version request is
			// issued, so this status reply always starts the version query.
			mIsGatewayStatus = false;
			diagnostics.onExpectedPageResponse(gatewayStatusDiagnosticId, rawData);
			gatewayStatusDiagnosticId = 0L;
			requestGatewayVer();

		}

		// The version reply must hold at least 26 hex characters, which is 13 bytes. Bytes 3 and 4
		// give the hardware version. Bytes 5 to 8 give the bootloader version and bytes 9 to 12
		// give the application version. For example bytes 01 02 on the hardware field render as
		// "V01.02", and 01 00 02 03 on a four-byte field renders as "V01.00-02.03".
		if (receStr.startsWith("550C")) {
			TextView tvGWver = findViewById(R.id.tv_gw_ver);
			tvGWver.setVisibility(View.VISIBLE);
			tvGWver.setText(getString(R.string.text_gateway_ver));
			TextView tvHWt = findViewById(R.id.tv_gw_hw_t);
			tvHWt.setVisibility(View.VISIBLE);
			tvHWt.setText(getString(R.string.text_hardware));
			String hwVer1 = receStr.substring(6, 8);
			String hwVer2 = receStr.substring(8, 10);
			TextView tvHW = findViewById(R.id.tv_gw_hw);
			tvHW.setVisibility(View.VISIBLE);
			tvHW.setText("V"+hwVer1 + "." + hwVer2);
			TextView tviaptT = findViewById(R.id.tv_gw_iap_t);
			tviaptT.setVisibility(View.VISIBLE);
			tviaptT.setText(getString(R.string.text_bootloader));
			String iapVer1 = receStr.substring(10, 12);
			String iapVer2 = receStr.substring(12, 14);
			String iapVer3 = receStr.substring(14, 16);
			String iapVer4 = receStr.substring(16, 18);
			TextView tvIAP = findViewById(R.id.tv_gw_iap);
			tvIAP.setVisibility(View.VISIBLE);
			tvIAP.setText("V"+iapVer1 + "." + iapVer2 +"-"+
					iapVer3 + "." + iapVer4);
			TextView tvappT = findViewById(R.id.tv_gw_app_t);
			tvappT.setVisibility(View.VISIBLE);
			tvappT.setText(getString(R.string.text_application));
			String appVer1 = receStr.substring(18, 20);
			String appVer2 = receStr.substring(20, 22);
			String appVer3 = receStr.substring(22, 24);
			String appVer4 = receStr.substring(24, 26);
			TextView tvApp = findViewById(R.id.tv_gw_app);
			tvApp.setVisibility(View.VISIBLE);
			tvApp.setText("V"+appVer1 + "." + appVer2 +"-"+ 
					appVer3 + "." + appVer4);
			
			// Closes the version operation with the raw frame and clears its id so a later abandon
			// call has nothing to drop.
			diagnostics.onExpectedPageResponse(gatewayVersionDiagnosticId, rawData);
			gatewayVersionDiagnosticId = 0L;
		}

	}

	@Override
	public void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);
		mNav = findViewById(R.id.nav);
		mNav.setLeftImageOnClickListener(this);
		mBtnClear = findViewById(R.id.btn_clear);
		diagnosticsPanel = new BleSessionDiagnosticsPanel(this);
	}

	@Override
	public void setListener() {
		super.setListener();
		mBtnClear.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gatewayPageForeground = true;
		if (diagnosticsPanel != null) {
			diagnosticsPanel.onResume();
		}
		// The listener is set before the first request is written, so the reply cannot arrive
		// before anyone is listening.
		session.setFrameListener(frameListener);
		if (!initialGatewayRequestIssued) {
			initialGatewayRequestIssued = true;
			requestGatewayStatus();
		}
	}

	@Override
	protected void onPause() {
		gatewayPageForeground = false;
		// Stopping the timer and clearing the flag here means a status request that was still
		// pending when the page left is not treated as waiting after return.
		mCountDownTimer.cancel();
		mIsGatewayStatus = false;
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
		// Cancelling the pending acknowledgement stops the session from calling back into this
		// destroyed activity.
		if (operationWriteCallback != null) {
			session.cancelOperationAcknowledgement(operationWriteCallback);
			operationWriteCallback = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.left_image) {
			this.finish();
		} else if (id == R.id.btn_clear) {
			sendCommand("AA05044C");
		}
	}

	private void sendCommand(String content) {
		// Only this exact hex gets the gateway-config label in diagnostics; any other content
		// would be recorded as a generic device command. Both kinds expect an operation
		// acknowledgement.
		boolean gatewayRecovery = "AA05044C".equals(content);
		writeCommand(content, false,
				diagnostics.beginOperation(
						gatewayRecovery
								? getString(R.string.text_gateway_config)
								: getString(R.string.ble_diagnostic_action_device_command),
						BleSessionDiagnostics.ResponseExpectation.OPERATION_ACK
				),
				true);
	}

	/**
	 * gatewayStatusRequest is true only for the status request. Only in that case does a failure
	 * reset the timer, the flag and the status id, which allows a retry.
	 */
	private void writeCommand(String hex, boolean gatewayStatusRequest, long diagnosticOperationId, boolean operationAcknowledgement) {
		// The callback captures the operation id and request kind, so each write reports to its
		// own diagnostics operation even when several are in flight.
		BleSessionController.WriteCallback callback = new BleSessionController.WriteCallback() {
			@Override
			public void onSuccess() {
				diagnostics.onWriteSucceeded(diagnosticOperationId);
			}

			@Override
			public void onFailure(int status) {
				diagnostics.onWriteFailed(diagnosticOperationId, status);
				AppLog.e("BLE_SESSION gateway write failed: " + status);
				// Field and timer changes are posted to the UI thread, whatever thread the session
				// reports on.
				runOnUiThread(() -> {
					// Resetting initialGatewayRequestIssued and the status id lets the next
					// onResume send the status request again; a failed version write resets
					// nothing.
					if (gatewayStatusRequest) {
						mCountDownTimer.cancel();
						mIsGatewayStatus = false;
						initialGatewayRequestIssued = false;
						gatewayStatusDiagnosticId = 0L;
					}
					// A toast is shown only while the page is in front and alive, so a late
					// failure does not post onto a closing screen.
					if (gatewayPageForeground && !isFinishing() && !isDestroyed()) {
						ToastSingle.getInstance().showToast(GatewayActivity.this,
								getString(R.string.text_ble_write_unavailable));
					}
				});
			}

			@Override
			public void onOperationResultUnconfirmed(boolean recoverySucceeded) {
				runOnUiThread(() -> {
					if (gatewayPageForeground && !isFinishing() && !isDestroyed()) {
						ToastSingle.getInstance().showToast(GatewayActivity.this,
								getString(recoverySucceeded
										? R.string.text_operation_result_unconfirmed
										: R.string.text_operation_result_unconfirmed_recovery_failed));
					}
				});
			}
		};
		// Only acknowledged operations go through writeOperationHex and are remembered for
		// cancellation; plain requests use writeHex.
		if (operationAcknowledgement) {
			operationWriteCallback = callback;
			session.writeOperationHex(hex, callback);
		} else {
			session.writeHex(hex, callback);
		}
	}

	@Override
	public void register() {
		super.register();
	}

	@Override
	public void unRegister() {
		super.unRegister();
		gatewayPageForeground = false;
		mCountDownTimer.cancel();
		// Mirrors onPause so frames and the timer stop even when the base class unregisters
		// without a pause.
		session.clearFrameListener(frameListener);
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set before the default back handling finishes the activity, so the caller
		// receives it.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}
}
