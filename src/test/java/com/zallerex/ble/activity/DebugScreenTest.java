/*
 * Checks DebugActivity against the installed device. When opened from the parameter page, it polls
 * the five frames of CHAIN in order and shows each reply, and its first row writes and reads an
 * object kept in the device's canOpenObjects. The other tests build the screen directly on a
 * session from TestSupport.connect. They check that pausing stops the polling and frame handling,
 * that replies are routed to rows by node, and that rows two to five each address their own node.
 * The chain waits 200 ms on the main looper between steps, so these tests move the looper clock.
 */
package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.follow;
import static com.zallerex.ble.TestSupport.text;
import static com.zallerex.ble.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    /**
     * The exact write order expected from the screen, compared after other writes are filtered
     * out.
     */
    private static final List<String> CHAIN = Arrays.asList(
            "AA400540D0", "AA400541CF", "AA4005010F", "AA4005020E", "AA400550C0");

    private OpkDeviceStandIn device;

    @Before
    public void installDevice() {
        device = TestSupport.standIn();
    }

    @After
    public void closeSession() {
        // The singleton session survives between tests, so it is closed after each one.
        BleSessionController.getInstance().close();
    }

    @Test
    public void parameterPageOpensDebugThatPollsTheChainAndReadsAndWritesRowOne() {
        ParameterSettingActivity page = openParameterPageFromHub();
        page.findViewById(R.id.right_image).performClick();
        DebugActivity debug = follow(page, DebugActivity.class).get();

        // Labels become visible as replies arrive, so a visible fifth data label means the whole
        // chain has been answered.
        awaitWithClock(() -> visible(debug, R.id.tv5_Debug_Data), 5_000);
        assertEquals(CHAIN, polls());
        assertEquals("0X00", text(debug, R.id.tv1_Run_Status));
        assertEquals("0X00000040", text(debug, R.id.tv1_Debug_Data));
        assertEquals("0X00000041", text(debug, R.id.tv2_Debug_Data));
        assertEquals("0X00000001", text(debug, R.id.tv3_Debug_Data));
        assertEquals("0X00000002", text(debug, R.id.tv4_Debug_Data));
        assertEquals("0X00000050", text(debug, R.id.tv5_Debug_Data));

        EditText value = debug.findViewById(R.id.et_para_value1);
        ((EditText) debug.findViewById(R.id.et_para_id1)).setText("6040");
        ((EditText) debug.findViewById(R.id.et_para_sub_id1)).setText("0");
        value.setText("1234");
        // The text 1234 is taken as hex, as the stored value 0x1234 shows.
        debug.findViewById(R.id.write_button1).performClick();
        // Node 0x40, index 0x6040 low byte first, sub-index 00.
        await(() -> Long.valueOf(0x1234).equals(device.canOpenObjects.get("40406000")), 3_000);
        // The command label shows exactly the last frame written.
        assertEquals(device.writes.get(device.writes.size() - 1), text(debug, R.id.tv_cmd_send));

        // The field is emptied first, so the awaited text can only come from the read reply,
        // padded to eight digits.
        value.setText("");
        debug.findViewById(R.id.read_button1).performClick();
        await(() -> "00001234".equals(text(debug, R.id.et_para_value1)), 3_000);
    }

    @Test
    public void pausingThePageStopsTheChainAndItsFrames() {
        TestSupport.connect(device);
        ActivityController<DebugActivity> controller =
                Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity debug = controller.get();
        // The 0x40 reply is shown; the 0x41 request waits 200 ms on the paused clock.
        await(() -> visible(debug, R.id.tv1_Run_Status), 3_000);
        // Pausing once the first reply is visible stops the chain before its second request goes
        // out.
        controller.pause();

        // A reply for the second row after the pause must not reach the screen, and idling a full
        // second would also release any pending 200 ms request.
        device.notifyHex(OpkProtocol.withChecksum("55400A410041000000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This unrelated write is a marker: once it has arrived, the write list shows whether
        // anything else was sent since the first poll.
        BleSessionController.getInstance().writeHex("AA010450", null);
        await(() -> device.writes.contains("AA010450"), 3_000);
        assertEquals(Arrays.asList("AA400540D0", "AA010450"), device.writes);
        assertFalse(visible(debug, R.id.tv2_Run_Status));
    }

    @Test
    public void canOpenRepliesFillTheValueFieldOfTheirRow() {
        TestSupport.connect(device);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        String[] nodes = {"C1", "81", "82", "D0"};
        int[] fields = {R.id.et_para_value2, R.id.et_para_value3, R.id.et_para_value4,
                R.id.et_para_value5};
        for (int row = 0; row < nodes.length; row++) {
            // The frames differ only in the node and in the digit row + 2, which the matching
            // field shows as 0000000 followed by that digit.
            device.notifyHex(OpkProtocol.withChecksum(
                    "55200E" + nodes[row] + "05434060000" + (row + 2) + "000000"));
        }
        // The fields are checked only after the last frame's field has filled.
        await(() -> "00000005".equals(text(debug, R.id.et_para_value5)), 3_000);
        for (int row = 0; row < nodes.length; row++) {
            assertEquals("0000000" + (row + 2), text(debug, fields[row]));
        }
        // No frame here names row one's node, so its field stays empty.
        assertEquals("", text(debug, R.id.et_para_value1));
    }

    @Test
    public void rowsTwoToFiveReadAndWriteTheirOwnNode() {
        TestSupport.connect(device);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        String[] nodes = {"41", "01", "02", "50"};
        int[][] rows = {
                {R.id.et_para_id2, R.id.et_para_sub_id2, R.id.et_para_value2, R.id.write_button2,
                        R.id.read_button2},
                {R.id.et_para_id3, R.id.et_para_sub_id3, R.id.et_para_value3, R.id.write_button3,
                        R.id.read_button3},
                {R.id.et_para_id4, R.id.et_para_sub_id4, R.id.et_para_value4, R.id.write_button4,
                        R.id.read_button4},
                {R.id.et_para_id5, R.id.et_para_sub_id5, R.id.et_para_value5, R.id.write_button5,
                        R.id.read_button5}};
        for (int row = 0; row < nodes.length; row++) {
            int[] ids = rows[row];
            ((EditText) debug.findViewById(ids[0])).setText("6040");
            ((EditText) debug.findViewById(ids[1])).setText("1");
            EditText value = debug.findViewById(ids[2]);
            // Values "A0" to "A3" read as hex give 0xA0 + row, which is what the device must then
            // hold.
            value.setText("A" + row);
            debug.findViewById(ids[3]).performClick();
            // The key is the node followed by the rest of the object address, e.g. "41406001" for
            // row 0.
            String object = nodes[row] + "406001";
            long written = 0xA0 + row;
            await(() -> Long.valueOf(written).equals(device.canOpenObjects.get(object)), 3_000);

            value.setText("");
            debug.findViewById(ids[4]).performClick();
            // The read-back text is padded to eight digits, e.g. "000000A0" for row 0.
            String read = "000000A" + row;
            await(() -> read.equals(value.getText().toString()), 3_000);
        }
    }

    private List<String> polls() {
        // Only frames starting AA4005 count, so the information request and row writes are left
        // out.
        return device.writes.stream().filter(frame -> frame.startsWith("AA4005"))
                .collect(Collectors.toList());
    }

    /** Like TestSupport.await, but the main looper's clock also moves on (the chain's 200 ms). */
    private static void awaitWithClock(BooleanSupplier condition, long timeoutMs) {
        await(() -> {
            // Each round moves the looper clock 20 ms before checking, so each 200 ms wait in the
            // chain passes in about ten rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    private ParameterSettingActivity openParameterPageFromHub() {
        // Goes through the real list, hub and button, so the parameter page gets the machine type
        // and password from the reply.
        BLEDeviceDetailsActivity hub = TestSupport.openHub();
        hub.findViewById(R.id.btn_parameter_setting).performClick();
        return follow(hub, ParameterSettingActivity.class).get();
    }
}
