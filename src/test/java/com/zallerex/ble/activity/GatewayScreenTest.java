package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.follow;
import static com.zallerex.ble.TestSupport.lastToast;
import static com.zallerex.ble.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GatewayScreenTest {

    /**
     * Held once per test instance and closed in the After hook, so no connection carries into the
     * next test.
     */
    private final BleSessionController session = BleSessionController.getInstance();

    @After
    public void closeSession() {
        session.close();
    }

    @Test
    public void hubOpensGatewayScreenThatShowsStatusThenVersionAndClears() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.gatewayStatus = 0x0D;
        BLEDeviceDetailsActivity hub = TestSupport.openHub();
        hub.findViewById(R.id.btn_gateway).performClick();
        GatewayActivity gateway = follow(hub, GatewayActivity.class).get();
        // Waits up to 5 s for the app version; the status and the other version fields are then
        // checked as already filled.
        await(() -> "V02.01-00.00".equals(text(gateway, R.id.tv_gw_app)), 5_000);

        assertEquals("Wi-Fi connected to router", text(gateway, R.id.tv_gateway_status));
        assertEquals("V01.02", text(gateway, R.id.tv_gw_hw));
        assertEquals("V01.00-00.01", text(gateway, R.id.tv_gw_iap));
        // The version is asked for only after the status arrived.
        assertTrue(device.writes.indexOf("AA0E0443") < device.writes.indexOf("AA14043D"));

        gateway.findViewById(R.id.btn_clear).performClick();
        await(() -> "Operation succeeded".equals(lastToast()), 5_000);
        // The clear frame is the last write, and the success toast shows the device answered it.
        assertEquals("AA05044C", device.writes.get(device.writes.size() - 1));
    }

    @Test
    public void silentDeviceGetsNoVersionQueryAndClearEndsUnconfirmed() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.answering = false;
        TestSupport.connect(device);
        GatewayActivity gateway = open().get();
        await(() -> device.writes.size() == 1, 3_000);

        gateway.findViewById(R.id.btn_clear).performClick();
        await(() -> device.writes.size() == 2, 3_000);
        assertEquals(Arrays.asList("AA0E0443", "AA05044C"), device.writes);
        // With no status reply, the status field stays Offline.
        assertEquals("Offline", text(gateway, R.id.tv_gateway_status));

        // No acknowledgement within the operation window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The unconfirmed toast comes only after the 5 s have run on the main looper with no
        // acknowledgement.
        await(() -> gateway.getString(R.string.text_operation_result_unconfirmed)
                .equals(lastToast()), 5_000);
    }

    @Test
    public void failedNotificationRestoreAfterAnUnansweredClearStopsFurtherCommands() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.answering = false;
        TestSupport.connect(device);
        GatewayActivity gateway = open().get();
        await(() -> device.writes.size() == 1, 3_000);

        // The device now refuses the notification subscription that the recovery renews.
        device.descriptorWriteStatus = BluetoothGatt.GATT_FAILURE;
        // The clear goes unanswered as before, but renewing the subscription now fails, so the
        // toast is the recovery-failed variant.
        gateway.findViewById(R.id.btn_clear).performClick();
        await(() -> device.writes.size() == 2, 3_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> gateway.getString(R.string.text_operation_result_unconfirmed_recovery_failed)
                .equals(lastToast()), 5_000);

        // After that failure the session refuses writes: a second clear only toasts that writing
        // is unavailable, and the write count stays at 2.
        gateway.findViewById(R.id.btn_clear).performClick();
        TestSupport.idle();
        assertEquals(gateway.getString(R.string.text_ble_write_unavailable), lastToast());
        assertEquals(2, device.writes.size());
    }

    @Test
    public void boundDeviceRefusesClearWithPhoneBundlingToast() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.parameters[3] |= 0x80;
        TestSupport.connect(device);
        GatewayActivity gateway = open().get();
        // Waiting for the version query means the status reply has been handled before the clear
        // is tried.
        await(() -> device.writes.contains("AA14043D"), 5_000);

        gateway.findViewById(R.id.btn_clear).performClick();

        await(() -> gateway.getString(R.string.text_operation_failed_phone_bundling)
                .equals(lastToast()), 5_000);
    }

    @Test
    public void statusRequestThatCouldNotBeSentIsRetriedOnResume() {
        OpkDeviceStandIn device = TestSupport.standIn();
        ActivityController<GatewayActivity> controller = open();
        GatewayActivity gateway = controller.get();
        // The screen is opened before TestSupport.connect, so its status query cannot be sent and
        // a not-ready toast appears.
        assertEquals("Bluetooth connection not ready, command not sent", lastToast());

        TestSupport.connect(device);
        controller.pause().resume();

        await(() -> "Wi-Fi connected to router".equals(
                text(gateway, R.id.tv_gateway_status)), 5_000);
        assertEquals("AA0E0443", device.writes.get(0));
    }

    /**
     * Builds the screen directly, without the hub, with typeOfMachine 01. setup() takes it through
     * create, start and resume.
     */
    private static ActivityController<GatewayActivity> open() {
        Intent intent = new Intent(TestSupport.app(), GatewayActivity.class)
                .putExtra("typeOfMachine", "01");
        return Robolectric.buildActivity(GatewayActivity.class, intent).setup();
    }
}
