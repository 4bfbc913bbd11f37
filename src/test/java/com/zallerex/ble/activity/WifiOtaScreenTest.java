/*
 * Covers WifiOTAActivity as the tests expect it to behave. It sends the phone's current Wi-Fi name
 * and a typed password to the device, reads and sets OTA parameters and follows OTA status frames.
 * A test mode changes the object code, and Wi-Fi setup stops on a 5 GHz link, a withheld SSID, a
 * missing location permission or location being off. grantLocation() and wifiConnectedTo() fake
 * the phone's Wi-Fi link, permissions and location switch through Robolectric shadows.
 * OpkDeviceStandIn records every frame written and supplies the replies.
 */
package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.follow;
import static com.zallerex.ble.TestSupport.lastToast;
import static com.zallerex.ble.TestSupport.text;
import static com.zallerex.ble.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiOtaScreenTest {

    private final BleSessionController session = BleSessionController.getInstance();

    @After
    public void closeSession() {
        session.close();
    }

    @Test
    public void versionScreenOpensWifiOtaThatSetsWifiAndReadsOtaVersions() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.machineType = "01";
        grantLocation();
        // 2437 MHz lies in the 2.4 GHz band, so the screen accepts this SSID.
        wifiConnectedTo("HomeNet", 2437);
        BLEDeviceDetailsActivity hub = TestSupport.openHub();
        hub.findViewById(R.id.btn_version).performClick();
        VersionActivity version = follow(hub, VersionActivity.class).get();
        version.findViewById(R.id.right_image).performClick();
        WifiOTAActivity ota = follow(version, WifiOTAActivity.class).get();

        // Set Wi-Fi opens a dialog pre-filled with the connected SSID, and the password is typed
        // into it.
        ota.findViewById(R.id.btn_set_wifi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.tv_ssidText)).getText()
                .toString());
        ((EditText) dialog.findViewById(R.id.et_password)).setText("secret12");
        dialog.findViewById(R.id.confirm_button).performClick();
        await(() -> "Connected to cloud".equals(text(ota, R.id.tv_wifi_status)), 5_000);

        assertTrue(device.writes.contains(OpkProtocol.wifiFrame("HomeNet", "secret12")));
        assertEquals("HomeNet", device.wifiSsid);
        assertEquals("secret12", device.wifiPassword);
        assertEquals(ota.getString(R.string.text_wifi_debug_device_confirmed),
                text(ota, R.id.tv_wifi_debug_status));

        ota.findViewById(R.id.btn_get_ota_ver).performClick();
        // Reading OTA versions fills the OTA version from the device's answer, shows a separate
        // local version and sets the status to Ready for upgrade.
        await(() -> "V01.02_03.04.06".equals(text(ota, R.id.tv_ota_version)), 5_000);
        // AA 40 07 01, machine type 01, object 01, checksum.
        assertTrue(device.writes.contains("AA40070101010B"));
        assertEquals("V01.02_03.04.05", text(ota, R.id.tv_local_version));
        assertEquals("Ready for upgrade", text(ota, R.id.tv_ota_status));
    }

    @Test
    public void otaStatusFramesFollowParametersProgressAndStop() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);
        WifiOTAActivity ota = open("01").get();

        // Setting OTA parameters writes one frame as the first write; the device's answer brings
        // the Waiting for upgrade status and a success toast.
        ota.findViewById(R.id.btn_set_ota_para).performClick();
        await(() -> "Waiting for upgrade".equals(text(ota, R.id.tv_ota_status)), 5_000);
        assertEquals("AA40070201010A", device.writes.get(0));
        assertEquals("Operation succeeded", lastToast());

        // The device reports an upgrade running at 0x32 = 50 %.
        device.notifyHex(OpkProtocol.withChecksum("AA300B51000000000032"));
        await(() -> visible(ota, R.id.tv_ota_progress), 2_000);
        assertEquals("50%...", text(ota, R.id.tv_ota_progress));
        // While an upgrade runs, progress shows and the set and get buttons are hidden.
        assertFalse(visible(ota, R.id.btn_set_ota_para));
        assertFalse(visible(ota, R.id.btn_get_ota_ver));

        // Stop sends a frame as the second write; afterwards the status returns to Ready for
        // upgrade, progress hides and the get button returns.
        ota.findViewById(R.id.btn_stop_OTA).performClick();
        await(() -> "Ready for upgrade".equals(text(ota, R.id.tv_ota_status)), 5_000);
        assertEquals("AA4005FF11", device.writes.get(1));
        assertFalse(visible(ota, R.id.tv_ota_progress));
        assertTrue(visible(ota, R.id.btn_get_ota_ver));
    }

    @Test
    public void testModeShiftsTheOtaObjectCode() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);
        WifiOTAActivity ota = open("01").get();

        // The right header image toggles test mode; the label's visibility shows whether it is on.
        ota.findViewById(R.id.right_image).performClick();
        assertTrue(visible(ota, R.id.text_ota_test_mode));
        ((Spinner) ota.findViewById(R.id.spinner_ota_object)).setSelection(2);
        TestSupport.idle();
        ota.findViewById(R.id.btn_get_ota_ver).performClick();
        await(() -> !device.writes.isEmpty(), 5_000);
        // Object 3 in test mode is 0x83.
        assertEquals("AA400701018389", device.writes.get(0));

        // A second tap turns test mode off again.
        ota.findViewById(R.id.right_image).performClick();
        assertFalse(visible(ota, R.id.text_ota_test_mode));
    }

    @Test
    public void unusableWifiReadingsShowTheirDialogAndSendNothing() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);
        grantLocation();
        // 5180 MHz lies in the 5 GHz band, which the screen refuses.
        wifiConnectedTo("Office5G", 5180);
        WifiOTAActivity ota = open("03").get();

        ota.findViewById(R.id.btn_set_wifi).performClick();
        assertEquals("5 GHz Wi-Fi network", dialogTitle());
        // The status line records the band "5G" and WIFI_MANAGER, the source the reading came
        // from.
        assertEquals(ota.getString(R.string.text_wifi_debug_ssid_unsupported_band, "5G",
                "WIFI_MANAGER"), text(ota, R.id.tv_wifi_debug_status));

        // Android reports "<unknown ssid>" when the name is withheld, and the screen treats it as
        // redacted.
        wifiConnectedTo("<unknown ssid>", 2437);
        ota.findViewById(R.id.btn_set_wifi).performClick();
        assertEquals("Wi-Fi name unavailable", dialogTitle());
        assertEquals(ota.getString(R.string.text_wifi_debug_ssid_redacted),
                text(ota, R.id.tv_wifi_debug_status));

        TestSupport.idle();
        // Neither refused reading led to a frame being written, even after idling.
        assertTrue(device.writes.isEmpty());
    }

    @Test
    public void missingPermissionThenLocationOffStopSetup() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);
        // Unlike the first test, no location permission is granted here.
        wifiConnectedTo("HomeNet", 2437);
        WifiOTAActivity ota = open("01").get();

        ota.findViewById(R.id.btn_set_wifi).performClick();
        assertEquals(ota.getString(R.string.text_wifi_debug_permission_missing),
                text(ota, R.id.tv_wifi_debug_status));
        // Robolectric records the permission request; its code and permissions are replayed below
        // as the system's answer.
        ShadowActivity.PermissionsRequest request =
                shadowOf(ota).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // No dialog is shown yet, because setup is waiting for the permission answer.
        assertNull(ShadowDialog.getLatestDialog());

        // The user grants the permission, but location is off.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(TestSupport.app().getSystemService(LocationManager.class))
                .setLocationEnabled(false);
        // Both results report granted, yet setup stops because location is off.
        ota.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(ota.getString(R.string.text_wifi_debug_location_disabled),
                text(ota, R.id.tv_wifi_debug_status));
        assertEquals("Location service disabled", dialogTitle());
        TestSupport.idle();
        assertTrue(device.writes.isEmpty());
    }

    @Test
    public void permissionGrantedInTheSystemDialogGoesOnWithTheSetup() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);
        wifiConnectedTo("HomeNet", 2437);
        // The controller is kept so the test can pause and resume the activity around the
        // permission result.
        ActivityController<WifiOTAActivity> controller = open("01");
        WifiOTAActivity ota = controller.get();
        ota.findViewById(R.id.btn_set_wifi).performClick();
        ShadowActivity.PermissionsRequest request =
                shadowOf(ota).getLastRequestedPermission();

        // The system dialog covers the page; its answer arrives before the page resumes.
        controller.pause();
        grantLocation();
        ota.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After resume the setup has gone on: the SSID dialog is showing the connected name.
        controller.resume();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.tv_ssidText)).getText()
                .toString());
    }

    /**
     * Returns the title of the latest dialog and fails if that dialog is not showing.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Grants fine location and switches location on, the two conditions Wi-Fi setup needs before
     * it reads the SSID.
     */
    private static void grantLocation() {
        Application app = TestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    /** The phone's Wi-Fi link as WifiManager reports it (ACCESS_WIFI_STATE is granted at install). */
    private static void wifiConnectedTo(String ssid, int frequencyMhz) {
        Application app = TestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // The WifiInfo with the given SSID and frequency becomes WifiManager's connection info,
        // from which the activity reads the name and band.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(frequencyMhz);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the lifecycle itself.
     */
    private static ActivityController<WifiOTAActivity> open(String typeOfMachine) {
        Intent intent = new Intent(TestSupport.app(), WifiOTAActivity.class)
                .putExtra("typeOfMachine", typeOfMachine);
        return Robolectric.buildActivity(WifiOTAActivity.class, intent).setup();
    }
}
