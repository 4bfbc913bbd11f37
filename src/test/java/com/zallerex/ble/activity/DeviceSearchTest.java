package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.app;
import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.idle;
import static com.zallerex.ble.TestSupport.lastToast;
import static com.zallerex.ble.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device search in MainActivity and its countdown loading dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

    /**
     * Every test reaches the controller through getInstance(), so closing it after each test keeps
     * one test's session from carrying into the next.
     */
    @After
    public void closeSession() {
        BleSessionController.getInstance().close();
    }

    @Test
    public void searchListsOnlyHeldAndOpikeDevicesUnderDisplayNamesUntilStopped() {
        TestSupport.standIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the adapter left enabled, the status label reads On; the Bluetooth-off test
        // disables it before building the activity to get Off.
        assertEquals("On", text(main, R.id.tv_ble_status));

        main.findViewById(R.id.right_image).performClick();
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The countdown opens at 20, the same 20 s after which a later test sees the search end by
        // itself.
        assertEquals("20", dialogText(loading, R.id.tv_progress_countdown));
        assertEquals("Searching…", dialogText(loading, R.id.tv_progress_message));
        RecyclerView list = main.findViewById(R.id.lv_ble_device);
        await(() -> list.getChildCount() == 1, 2_000);
        // Phone-X is filtered out while OPIKE07 is accepted under the display name OPK07, so the
        // row count goes from 1 to 2, not 3.
        advertise("66:77:88:99:AA:01", "Phone-X");
        advertise("66:77:88:99:AA:02", "OPIKE07");
        await(() -> list.getChildCount() == 2, 2_000);
        assertEquals("Device: OPK-01", itemText(list, 0));
        assertEquals("Device: OPK07", itemText(list, 1));
        // tv_empty is hidden once the list has rows.
        assertFalse(TestSupport.visible(main, R.id.tv_empty));

        // The negative button stops the search: the dialog closes, a "Search finished" toast
        // appears, the scanner has no callbacks left, and the rows found so far stay.
        loading.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the main looper so the work the click posted, such as the dismiss and the toast,
        // runs before the assertions.
        idle();
        assertFalse(loading.isShowing());
        assertEquals("Search finished", lastToast());
        assertTrue(scanCallbacks().isEmpty());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void missingBluetoothPermissionsAreRequestedFirstAndDenialShowsAnError() {
        // Only OpkDeviceStandIn.install is used here, and the two Bluetooth permissions are
        // granted later through the shadow application, so at first they are missing.
        OpkDeviceStandIn.install("00:11:22:33:44:55", "HELD-01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_empty).performClick();
        // With permissions missing, the click asks for BLUETOOTH_SCAN then BLUETOOTH_CONNECT, in
        // that order, and neither opens the loading dialog nor registers a scan callback.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(scanCallbacks().isEmpty());

        // One denied entry is enough to fail: a grant plus a denial gives an Error toast and still
        // no dialog.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Error", lastToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Once the shadow grants them and an all-granted result arrives, the activity goes
        // straight on to the search, with no second click needed.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = main.findViewById(R.id.lv_ble_device);
        await(() -> list.getChildCount() == 1, 2_000);
    }

    @Test
    public void bluetoothOffShowsOffAndAsksToEnableThenSearchesOnceItIsOn() {
        TestSupport.standIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Disabling the shadow adapter before the activity is built makes the status read Off from
        // the start.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Off", text(main, R.id.tv_ble_status));

        main.findViewById(R.id.tv_empty).performClick();
        AlertDialog offDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With Bluetooth off, the click shows this dialog instead of scanning.
        assertTrue(shows(offDialog, "Bluetooth is off"));
        assertTrue(scanCallbacks().isEmpty());
        // The positive button launches ACTION_REQUEST_ENABLE for a result, which the test delivers
        // by hand below.
        offDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Refused: nothing more happens.
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        // The newest dialog is still the off dialog, so no loading dialog was made.
        assertEquals(offDialog, ShadowDialog.getLatestDialog());
        assertEquals("Off", text(main, R.id.tv_ble_status));

        // The adapter is enabled before RESULT_OK is delivered, so handling the result finds
        // Bluetooth on, updates the status and starts the search without another click.
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals("On", text(main, R.id.tv_ble_status));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = main.findViewById(R.id.lv_ble_device);
        await(() -> list.getChildCount() == 1, 2_000);
    }

    @Test
    public void loadingDialogCountsDownAndBackOrTimeoutEndTheScanLikeStop() {
        TestSupport.standIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.lv_ble_device);
        // tv_empty starts a search just as right_image does in the first test.
        main.findViewById(R.id.tv_empty).performClick();
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> list.getChildCount() == 1, 2_000);
        advertise("66:77:88:99:AA:02", "OPIKE07");
        await(() -> list.getChildCount() == 2, 2_000);

        // Toast count is taken here so each way of ending the scan can be shown to add exactly one
        // toast.
        int toasts = ShadowToast.shownToastCount();
        // Back on the dialog ends the search the same way as the negative button.
        loading.onBackPressed();
        idle();
        assertFalse(loading.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Search finished", lastToast());
        assertTrue(scanCallbacks().isEmpty());

        // A new search starts from an empty list and ends by itself after 20 s.
        main.findViewById(R.id.right_image).performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, list.getAdapter().getItemCount());
        await(() -> list.getChildCount() == 1, 2_000);
        assertEquals("Device: OPK-01", itemText(list, 0));
        // 15.5 s into the 20 s window, the dialog is still open, the countdown shows 4 and no
        // timeout toast has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15_500));
        assertTrue(second.isShowing());
        assertEquals("4", dialogText(second, R.id.tv_progress_countdown));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Five more seconds pass the 20 s mark at 20.5 s. The timeout then closes the dialog, adds
        // one toast and stops the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(second.isShowing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Search finished", lastToast());
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void loadingDialogKeptOpenAfterItsLoadStopsCountingDown() {
        // No device or scan is needed: the dialog is driven directly through showLoading with a
        // SweetProcessBuilder bound to this activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showLoading(main.new SweetProcessBuilder().isAutoCancel(false).timeOutTime(5_000L)
                .titleTextLoaded("Loaded"));
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        // With isAutoCancel(false), hideLoading stops the countdown without closing the dialog.
        // Even 10 s later, twice the 5 s timeout, the dialog is open, shows the loaded title and
        // has added no toast.
        main.hideLoading();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(loading.isShowing());
        assertEquals("Loaded", dialogText(loading, R.id.tv_progress_countdown));
        assertEquals("the load is not cancelled", toasts, ShadowToast.shownToastCount());
        // Closing it by hand after the load finished adds no toast, unlike closing during a
        // search.
        loading.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(loading.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void scanFailureClosesTheDialogWithAnError() {
        TestSupport.standIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_empty).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The callback set is copied first, so a callback removed while onScanFailed runs does not
        // disturb the loop.
        for (ScanCallback callback : new ArrayList<>(scanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        idle();
        assertFalse(loading.isShowing());
        assertEquals("Error", lastToast());
    }

    @Test
    public void backAsksForConfirmationBeforeLeaving() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm, "Exit the app?"));
        // Negative keeps the activity. A second back press then opens a new confirmation, and its
        // positive button finishes the activity.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /**
     * Callbacks now registered with the default adapter's shadow LE scanner; an empty set means no
     * scan is running.
     */
    private static Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks();
    }

    /** Another advertiser seen by the running scan. */
    private static void advertise(String address, String name) {
        ScanResult result = OpkDeviceStandIn.advertisement(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), name);
        for (ScanCallback callback : new ArrayList<>(scanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    private static String itemText(RecyclerView list, int position) {
        // position is a child index, so it only reaches rows that are laid out.
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1))
                .getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(Dialog dialog, String text) {
        // Searches the whole window, so no view id is needed and the same check works for the
        // Bluetooth-off dialog and the exit confirmation.
        return contains(dialog.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        // Depth-first: a TextView whose whole text equals the target matches at once, and a
        // ViewGroup matches if any descendant does. A longer text that merely contains the target
        // does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
