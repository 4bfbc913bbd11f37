/*
 * Lists nearby BLE devices and opens the details screen for the one tapped. A search click passes
 * through a chain of checks in searchDevices: runtime Bluetooth permissions on Android 12 and up,
 * Bluetooth being on, and location service plus fine location permission on older releases. Each
 * failing check asks the user and returns. The permission and enable-Bluetooth results call
 * searchDevices again, so the whole chain is re-run from the top. Once every check passes,
 * startSearchDevices clears the list and starts the scanner, whose listener replaces the shared
 * devices list that the adapter reads.
 */
package com.zallerex.ble.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseProgressActivity;
import com.zallerex.ble.ble.BleDeviceName;
import com.zallerex.ble.ble.BleScanner;
import com.zallerex.ble.common.Constants;
import com.zallerex.ble.util.AppLog;
import com.zallerex.ble.util.LegacyDialogFactory;
import com.zallerex.ble.util.ToastSingle;
import com.zallerex.ble.util.device.DeviceStatusUtils;
import com.zallerex.ble.view.CustomNavigatorBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表
 */
public class MainActivity extends BaseProgressActivity implements View.OnClickListener {

	/**
	 * Request codes that tell onActivityResult and onRequestPermissionsResult which request is
	 * returning.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_BLE_PERMISSIONS = 3;

	private BluetoothDeviceAdapter deviceAdapter;

	private CustomNavigatorBar nav;
	private RecyclerView deviceList;
	private View emptyView;
	private TextView bleStatus;

	/**
	 * One scanner per activity, stopped in cancel and onDestroy. The devices list is the adapter's
	 * only data source and is replaced wholesale on each scan update.
	 */
	private final BleScanner bleScanner = new BleScanner();
	private final List<BleScanner.DiscoveredDevice> devices = new ArrayList<>();

	@Override
	public int getLayoutResId() {
		return R.layout.activity_main;
	}

	@Override
	public void initAdapter() {
		deviceAdapter = new BluetoothDeviceAdapter();
	}


	@Override
	public void initView(Bundle savedInstanceState) {
		nav = findViewById(R.id.nav);
		deviceList = findViewById(R.id.lv_ble_device);
		emptyView = findViewById(R.id.tv_empty);
		bleStatus = findViewById(R.id.tv_ble_status);
		deviceList.setLayoutManager(new LinearLayoutManager(this));
		deviceList.setAdapter(deviceAdapter);
		// Called after the adapter is attached so the empty view shows until the first scan finds
		// something.
		updateEmptyState();
	}

	@Override
	public void setListener() {
		nav.setRightImageOnClickListener(this);
		emptyView.setOnClickListener(this);
		findViewById(R.id.privacy_policy_link).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume because Bluetooth can be switched on or off while the activity
		// is in the background.
		bleStatus.setText(isBluetoothOpen() ? R.string.on : R.string.off);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.privacy_policy_link) {
			startActivity(PrivacyPolicyActivity.createReviewIntent(this));
			return;
		}
		if (v.getId() == R.id.right_image || v.getId() == R.id.tv_empty) {
			searchDevices();
		}
	}

	private void searchDevices() {
		// On Android 12 and up, scanning needs BLUETOOTH_SCAN and connecting needs
		// BLUETOOTH_CONNECT; both are asked for together, and the result callback restarts this
		// check chain.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)
					|| !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT
				}, REQUEST_BLE_PERMISSIONS);
				return;
			}
		}

		// Without Bluetooth on, the user is offered the system enable request, and its result
		// comes back through onActivityResult.
		if (!isBluetoothOpen()) {
			AlertDialog dialog = new MaterialAlertDialogBuilder(this)
					.setTitle(R.string.BLE_OFF)
					.setMessage(R.string.label_open_BLE)
					.setPositiveButton(R.string.label_open, (dialog1, which) -> {
						// On Android 12 and up, the enable intent requires BLUETOOTH_CONNECT, so
						// without it the button does nothing rather than start an intent that
						// would be refused.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
								&& ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
								!= PackageManager.PERMISSION_GRANTED) {
							return;
						}
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					})
					.setNegativeButton(R.string.label_cancel, null)
					.create();
			dialog.setOnShowListener(dialogInterface ->
					LegacyDialogFactory.fitHorizontalActionButtons(dialog));
			dialog.show();
			return;
		}

		// Before Android 12, BLE scans need location services on and fine location granted; the
		// service dialog only informs, so the user must switch it on and search again.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			if (!isLocationEnabled()) {
				new MaterialAlertDialogBuilder(this)
						.setTitle(R.string.label_Location_Service_Disabled)
						.setMessage(R.string.label_Enable_Location_Service)
						.setPositiveButton(R.string.label_ok, null)
						.show();
				return;
			}

			if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION
				}, REQUEST_BLE_PERMISSIONS);
				return;
			}
		}

		// Reached only after every check above has passed.
		startSearchDevices();
	}

	private void startSearchDevices() {
		// The old results are cleared and shown as empty before scanning, so stale devices are not
		// listed during the new search.
		devices.clear();
		deviceAdapter.notifyDataSetChanged();
		updateEmptyState();
		// The loading dialog ends after 20000 ms unless hidden sooner.
		showLoading(new SweetProcessBuilder()
				.timeOutTime(20000L)
				.titleTextLoading(getString(R.string.text_searching)));
		try {
			bleScanner.start(new BleScanner.Listener() {
				@Override
				public void onDevicesChanged(List<BleScanner.DiscoveredDevice> updatedDevices) {
					// The scanner delivers the full current set each time, so the list is replaced
					// rather than appended to.
					devices.clear();
					devices.addAll(updatedDevices);
					deviceAdapter.notifyDataSetChanged();
					updateEmptyState();
				}

				@Override
				public void onScanFailed(int errorCode) {
					AppLog.e("BLE scan failed: " + errorCode);
					// A scan failure closes the loading dialog at once instead of waiting for the
					// timeout.
					hideLoading();
					ToastSingle.getInstance().showToast(MainActivity.this,
							getString(R.string.text_error));
				}
			});
		} catch (SecurityException exception) {
			// A SecurityException from the scanner means a permission was missing at start; it is
			// reported the same way as a scan failure.
			hideLoading();
			AppLog.e("BLE scan permission denied", exception);
			ToastSingle.getInstance().showToast(this, getString(R.string.text_error));
		}
	}

	@Override
	public void cancel() {
		// Overrides the base class hook; it stops the scan and tells the user the search has
		// ended.
		bleScanner.stop();
		ToastSingle.getInstance().showToast(this, getString(R.string.text_end_of_search));
	}

	@Override
	protected void onDestroy() {
		// Stops the scan so its listener does not keep updating views of a destroyed activity.
		bleScanner.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The search restarts only if Bluetooth is actually on now, whatever the result code was.
		if (requestCode == REQUEST_ENABLE_BT && isBluetoothOpen()) {
			bleStatus.setText(R.string.on);
			searchDevices();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_BLE_PERMISSIONS) {
			return;
		}
		// Granted requires a non-empty result and every entry granted. For example [GRANTED,
		// GRANTED] gives true, [GRANTED, DENIED] gives false, and an empty array from an
		// interrupted request counts as denied.
		boolean granted = grantResults.length > 0;
		for (int grantResult : grantResults) {
			granted &= grantResult == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			searchDevices();
			return;
		}
		ToastSingle.getInstance().showToast(this, getString(R.string.text_error));
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation first; only the positive button runs the default back
		// handling.
		AlertDialog dialog = new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.text_exit_APP)
				.setPositiveButton(R.string.label_ok, (dialog1, which) ->
						MainActivity.super.onBackPressed())
				.setNegativeButton(R.string.label_cancel, null)
				.create();
		dialog.setOnShowListener(dialogInterface ->
				LegacyDialogFactory.fitHorizontalActionButtons(dialog));
		dialog.show();
	}

	private boolean hasPermission(String permission) {
		return ActivityCompat.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	private boolean isBluetoothOpen() {
		try {
			// Any exception while reading the adapter state is treated as Bluetooth off, which
			// leads searchDevices to prompt for enabling it.
			return DeviceStatusUtils.isBluetoothOpen();
		} catch (Exception ex) {
			AppLog.e("Unable to read Bluetooth state", ex);
			return false;
		}
	}

	private boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider being enabled counts as location on; a missing
		// LocationManager counts as off.
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	private void openDevice(int position) {
		BleScanner.DiscoveredDevice device = devices.get(position);
		Intent intent = new Intent(this, BLEDeviceDetailsActivity.class);
		// Passes the scanned device object and its raw advertised name, not the display name built
		// by the adapter.
		intent.putExtra(Constants.IntentKey.BLE_DEVICE, device.getDevice());
		intent.putExtra(Constants.IntentKey.BLE_DEVICE_NAME, device.getName());
		startActivity(intent);
	}

	private void updateEmptyState() {
		boolean isEmpty = devices.isEmpty();
		emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		deviceList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	private final class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.DeviceViewHolder> {

		@NonNull
		@Override
		public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.item_ble_device, parent, false);
			return new DeviceViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
			BleScanner.DiscoveredDevice device = devices.get(position);
			// The display name comes from BleDeviceName with a searched-device fallback; if that
			// is still empty, the unknown-device text is used.
			String name = BleDeviceName.toDisplayName(device.getName(),
					MainActivity.this.getString(R.string.text_searched_BLE_name));
			if (name.isEmpty()) {
				name = MainActivity.this.getString(R.string.text_unknow_device);
			}
			holder.name.setText(MainActivity.this.getString(R.string.text_device_name) + name);
			holder.name.setTextColor(MainActivity.this.getResources().getColor(R.color.text_gray,
					MainActivity.this.getTheme()));
		}

		@Override
		public int getItemCount() {
			return devices.size();
		}

		final class DeviceViewHolder extends RecyclerView.ViewHolder {
			final TextView name;

			DeviceViewHolder(@NonNull View itemView) {
				super(itemView);
				name = itemView.findViewById(android.R.id.text1);
				itemView.setOnClickListener(view -> {
					// The position is read at click time and skipped when the holder no longer
					// maps to an item, so a tap during a list refresh cannot index out of range.
					int position = getBindingAdapterPosition();
					if (position != RecyclerView.NO_POSITION) {
						MainActivity.this.openDevice(position);
					}
				});
			}
		}
	}
}
