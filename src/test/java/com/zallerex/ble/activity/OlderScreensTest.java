package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.lastToast;
import static com.zallerex.ble.TestSupport.text;
import static com.zallerex.ble.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    private final BleSessionController session = BleSessionController.getInstance();

    @After
    public void closeSession() {
        session.close();
    }

    @Test
    public void commandTestSendsTypedHexAndListsSentAndReceivedFrames() {
        OpkDeviceStandIn device = TestSupport.standIn();
        // The receive log is later expected to hold a reply ending in this status byte, 5508050C.
        device.gatewayStatus = 0x0C;
        TestSupport.connect(device);
        CommandTestActivity screen = Robolectric.buildActivity(CommandTestActivity.class,
                new Intent(TestSupport.app(), CommandTestActivity.class)).setup().get();

        ((EditText) screen.findViewById(R.id.et_command)).setText("AA0E0443");
        // The typed text goes to the device unchanged and is also added to the send log.
        screen.findViewById(R.id.btn_send).performClick();
        await(() -> text(screen, R.id.tv_cmd_receive).contains("5508050C"), 5_000);

        assertEquals("AA0E0443", device.writes.get(0));
        assertTrue(text(screen, R.id.tv_cmd_send).contains("AA0E0443"));
    }

    @Test
    public void commandTestRefusesEmptyNonHexAndOddInput() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);
        CommandTestActivity screen = Robolectric.buildActivity(CommandTestActivity.class,
                new Intent(TestSupport.app(), CommandTestActivity.class)).setup().get();
        EditText command = screen.findViewById(R.id.et_command);

        // Three bad inputs in turn, each refused with its own toast before anything is written:
        // empty, then with a space (not hex), then five hex digits (odd length).
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("命令为空!", lastToast());
        command.setText("AA 0E");
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("不是16进制命令!", lastToast());
        command.setText("AA0E0");
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("命令不正确!", lastToast());

        TestSupport.idle();
        assertTrue(device.writes.isEmpty());
        assertEquals("", text(screen, R.id.tv_cmd_send).trim());
    }

    @Test
    public void debug1QueriesVersionsAndShowsEveryMaglevBoard() {
        OpkDeviceStandIn device = TestSupport.standIn();
        // Machine type 01 goes with the display type passed to openDebug1, and with it all three
        // board rows are filled.
        device.machineType = "01";
        TestSupport.connect(device);
        Debug1Activity screen = openDebug1("磁悬浮系统");
        // The third app version is awaited because the assertions below need every board reply.
        await(() -> visible(screen, R.id.tv_app3), 5_000);

        assertEquals("AA090448", device.writes.get(0));
        assertEquals("磁悬浮系统", text(screen, R.id.tv_dev_type));
        assertEquals("接口板", text(screen, R.id.tv_dev1));
        assertEquals("V01.01", text(screen, R.id.tv_hw1));
        assertEquals("V02.00-00.01", text(screen, R.id.tv_iap1));
        assertEquals("V03.01-00.01", text(screen, R.id.tv_app1));
        assertEquals("电机板", text(screen, R.id.tv_dev2));
        assertEquals("V01.02", text(screen, R.id.tv_hw2));
        assertEquals("电机板", text(screen, R.id.tv_dev3));
        assertEquals("V03.01-00.03", text(screen, R.id.tv_app3));
    }

    @Test
    public void debug1RackMotorTypeFillsOnlyTheMotorBoard() {
        OpkDeviceStandIn device = TestSupport.standIn();
        // With machine type 03, only the first row is filled, as a motor board, and the second row
        // stays hidden.
        device.machineType = "03";
        TestSupport.connect(device);
        Debug1Activity screen = openDebug1("齿条电机系统");
        // The last reply is shown raw even though its board is not one of this type's.
        await(() -> text(screen, R.id.tv_cmd_receive).startsWith("5503"), 5_000);

        assertEquals("电机板", text(screen, R.id.tv_dev1));
        assertEquals("V01.01", text(screen, R.id.tv_hw1));
        assertFalse(visible(screen, R.id.tv_dev2));
        assertFalse(visible(screen, R.id.tv_hw2));
    }

    /**
     * The device_type extra is the text the screen shows in tv_dev_type.
     */
    private static Debug1Activity openDebug1(String deviceType) {
        Intent intent = new Intent(TestSupport.app(), Debug1Activity.class)
                .putExtra("device_type", deviceType);
        return Robolectric.buildActivity(Debug1Activity.class, intent).setup().get();
    }
}
