/*
 * Exercises VersionActivity against OpkDeviceStandIn, a scripted device behind the shared
 * BleSessionController. Opening the screen writes a version query, the replies fill one row per
 * board, and the status line ends as received, legacy received, timeout or not ready. The machine
 * type reaches the screen as the "typeOfMachine" extra, either from the hub's version button or
 * from open(), and is passed on to WifiOTAActivity. Tests that need a silent device turn answering
 * off, inject frames with notifyHex and idle the main looper for five seconds to close the window.
 */
package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.follow;
import static com.zallerex.ble.TestSupport.text;
import static com.zallerex.ble.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.ble.BleState;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionScreenTest {

    private final BleSessionController session = BleSessionController.getInstance();

    @After
    public void closeSession() {
        session.close();
    }

    @Test
    public void hubOpensVersionScreenThatFillsEveryBoardAndLeadsToWifiOta() {
        OpkDeviceStandIn device = TestSupport.standIn();
        // With machine type "01" the screen is expected to name the device "Linear motor system"
        // and fill four board rows.
        device.machineType = "01";
        BLEDeviceDetailsActivity hub = TestSupport.openHub();
        hub.findViewById(R.id.btn_version).performClick();
        VersionActivity version = follow(hub, VersionActivity.class).get();
        // tv_app4 only becomes visible once the fourth board is filled, so waiting on it covers
        // every row, with a 5,000 ms limit.
        await(() -> visible(version, R.id.tv_app4), 5_000);

        assertTrue(device.writes.contains("AA090448"));
        assertEquals("Linear motor system", text(version, R.id.tv_dev_type));
        assertEquals("Interface board", text(version, R.id.tv_dev1));
        assertEquals("V01.01-00.00.01", text(version, R.id.tv_hw1));
        assertEquals("V02.00-00.00.01", text(version, R.id.tv_iap1));
        assertEquals("V03.01-00.00.01", text(version, R.id.tv_app1));
        assertEquals("Driver", text(version, R.id.tv_dev2));
        assertEquals("Driver", text(version, R.id.tv_dev4));
        assertEquals("V01.04-00.00.01", text(version, R.id.tv_hw4));
        assertEquals("V03.01-00.00.04", text(version, R.id.tv_app4));
        assertEquals(version.getString(R.string.version_status_received),
                text(version, R.id.tv_version_status));
        // The diagnostics are recorded but stay hidden.
        assertFalse(visible(version, R.id.tv_cmd_receive));
        // The hidden log still holds text: the transmitted frame and the parse-progress line for 4
        // boards.
        String diagnostics = text(version, R.id.tv_cmd_receive);
        assertTrue(diagnostics, diagnostics.contains("TX AA090448"));
        assertTrue(diagnostics, diagnostics.contains(
                version.getString(R.string.version_diagnostic_parse_progress, 4)));

        // The right header image leads to Wi-Fi OTA and carries the same machine type along.
        version.findViewById(R.id.right_image).performClick();
        WifiOTAActivity ota = follow(version, WifiOTAActivity.class).get();
        assertEquals("01", ota.getIntent().getStringExtra("typeOfMachine"));
    }

    @Test
    public void legacyFrameFailingItsChecksumIsStillShownAsLegacy() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.answering = false;
        TestSupport.connect(device);
        // Machine type "03" here; the single board of the legacy frame is labelled "System 1".
        VersionActivity version = open("03");
        await(() -> version.getString(R.string.version_status_waiting)
                .equals(text(version, R.id.tv_version_status)), 5_000);

        // 13 bytes: hardware 01 02, bootloader 03 04 05 06, application 07 08 09 0A (no checksum).
        device.notifyHex("55020D0102030405060708090A");
        await(() -> visible(version, R.id.tv_app1), 2_000);

        assertEquals("System 1", text(version, R.id.tv_dev1));
        // Each version prints its bytes as two hex digits: hardware 01 02 gives V01.02, and the
        // bootloader bytes 03 04 05 06 give V03.04-05.06.
        assertEquals("V01.02", text(version, R.id.tv_hw1));
        assertEquals("V03.04-05.06", text(version, R.id.tv_iap1));
        assertEquals("V07.08-09.0A", text(version, R.id.tv_app1));
        String legacy = version.getString(R.string.version_status_received_legacy);
        assertEquals(legacy, text(version, R.id.tv_version_status));
        // The window closes as a success, not as a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(legacy, text(version, R.id.tv_version_status));
    }

    @Test
    public void silentDeviceEndsTheWindowWithTimeout() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.answering = false;
        TestSupport.connect(device);
        VersionActivity version = open("01");
        await(() -> version.getString(R.string.version_status_waiting)
                .equals(text(version, R.id.tv_version_status)), 5_000);
        // The query is still the first write even though the device will not answer.
        assertEquals("AA090448", device.writes.get(0));

        // Idling the main looper for five seconds lets the response window's timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The timeout message names the session state, READY here, and no board row appears.
        assertEquals(version.getString(R.string.version_status_timeout, "READY"),
                text(version, R.id.tv_version_status));
        assertFalse(visible(version, R.id.tv_hw1));
    }

    @Test
    public void sessionThatIsNotReadyGivesNotReadyStatusAndNoQuery() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);
        // Dropping the link moves the session to DISCONNECTED before the screen opens.
        device.dropConnection();
        await(() -> session.getState() == BleState.DISCONNECTED, 5_000);

        VersionActivity version = open("01");
        TestSupport.idle();

        // The screen reports the state name and never writes the query.
        assertEquals(version.getString(R.string.version_status_not_ready, "DISCONNECTED"),
                text(version, R.id.tv_version_status));
        assertFalse(device.writes.contains("AA090448"));
    }

    private static VersionActivity open(String typeOfMachine) {
        Intent intent = new Intent(TestSupport.app(), VersionActivity.class)
                .putExtra("typeOfMachine", typeOfMachine);
        return Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
    }
}
