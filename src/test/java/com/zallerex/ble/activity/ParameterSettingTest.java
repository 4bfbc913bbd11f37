package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.follow;
import static com.zallerex.ble.TestSupport.lastToast;
import static com.zallerex.ble.TestSupport.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParameterSettingTest {

    private OpkDeviceStandIn device;

    @Before
    public void installDevice() {
        device = TestSupport.standIn();
    }

    @After
    public void closeSession() {
        BleSessionController.getInstance().close();
    }

    @Test
    public void hubOpensPageThatReadsParametersAndSendsEveryChange() {
        ParameterSettingActivity page = openFromHub();
        SeekBar speed = page.findViewById(R.id.bubbleSeekBar_speed);
        await(() -> speed.getProgress() == 30, 3_000);
        assertEquals(40, progress(page, R.id.bubbleSeekBar_driveforce));
        assertEquals(5, progress(page, R.id.bubbleSeekBar_time));
        assertEquals(20, progress(page, R.id.bubbleSeekBar_closedPower));
        assertTrue(checked(page, R.id.switch_auto_close_door));
        assertFalse(checked(page, R.id.switch_auto_door_direction));
        assertFalse(checked(page, R.id.switch_phone_bundling));

        dragToEnd(speed);
        await(() -> device.parameters[0] == 100, 3_000);
        awaitToast(R.string.text_operation_OK);
        // The direction switch changes parameter 3 to 0x03.
        page.findViewById(R.id.switch_auto_door_direction).performClick();
        await(() -> device.parameters[3] == 0x03, 3_000);

        // Toasts are reset so the next OK toast can only come from the restart command.
        ShadowToast.reset();
        page.findViewById(R.id.btn_restart).performClick();
        awaitToast(R.string.text_operation_OK);
        assertEquals("AAFD0454", device.writes.get(device.writes.size() - 1));

        // right_image leads on to DebugActivity.
        page.findViewById(R.id.right_image).performClick();
        follow(page, DebugActivity.class);
    }

    @Test
    public void changeWhileReadIsInFlightSendsNothingUntilTheReadWindowEnds() {
        // With answering off, the parameter read stays unanswered, so the drag and switch below
        // happen inside the read window.
        device.answering = false;
        TestSupport.connect(device);
        ParameterSettingActivity page = open("01", "00000000");
        SeekBar speed = page.findViewById(R.id.bubbleSeekBar_speed);
        await(() -> device.writes.size() == 1, 3_000);
        dragToEnd(speed);
        page.findViewById(R.id.switch_auto_door_direction).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        device.answering = true;
        page.findViewById(R.id.switch_auto_close_door).performClick();
        // Speed 100, force 0 sent as 1, direction and auto close on: the blocked changes were kept
        // on screen, and only this one frame followed the read.
        await(() -> device.parameters[0] == 100, 3_000);
        assertArrayEquals(new int[] {100, 1, 0, 0x03, 0}, device.parameters);
        assertEquals(Arrays.asList("AA010450"), device.writes.subList(0, device.writes.size() - 1));
    }

    @Test
    public void machineType03ShowsSyncSwitchesAndKeepsEveryFunctionBit() {
        device.parameters[3] = 0x5A;
        TestSupport.connect(device);
        // Type 03 shows both sync switches and their labels and hides the center button.
        ParameterSettingActivity page = open("03", "00000000");
        await(() -> progress(page, R.id.bubbleSeekBar_speed) == 30, 3_000);
        assertTrue(visible(page, R.id.switch_middle_door_sync));
        assertTrue(visible(page, R.id.switch_side_door_sync));
        assertTrue(visible(page, R.id.tv_side_sync));
        assertTrue(visible(page, R.id.tv_center_sync));
        assertFalse(visible(page, R.id.btn_mover_center));
        // 0x5A = top sensor, auto lock, side sync and direction.
        assertTrue(checked(page, R.id.switch_door_top_sensor));
        assertFalse(checked(page, R.id.switch_auto_door_zeroholdforce));
        assertTrue(checked(page, R.id.switch_auto_door_autolock));
        assertTrue(checked(page, R.id.switch_side_door_sync));
        assertFalse(checked(page, R.id.switch_middle_door_sync));
        assertTrue(checked(page, R.id.switch_auto_door_direction));
        assertFalse(checked(page, R.id.switch_auto_close_door));

        page.findViewById(R.id.switch_middle_door_sync).performClick();
        // Middle sync adds bit 0x04 and keeps every other bit, so 0x5A becomes 0x5E.
        await(() -> device.parameters[3] == 0x5E, 3_000);
    }

    @Test
    public void machineType01ShowsCenterButtonAndEachCommandButtonSendsItsFrame() {
        TestSupport.connect(device);
        // Type 01 shows the center button instead of the sync switches.
        ParameterSettingActivity page = open("01", "00000000");
        assertTrue(visible(page, R.id.btn_mover_center));
        assertFalse(visible(page, R.id.switch_middle_door_sync));
        assertFalse(visible(page, R.id.switch_side_door_sync));
        int[] buttons = {R.id.btn_learn, R.id.btn_clear, R.id.btn_matching, R.id.btn_recovery,
                R.id.btn_mover_center};
        // Clicks come back to back. The first write is the parameter read, and the five command
        // frames follow in click order.
        for (int button : buttons) {
            page.findViewById(button).performClick();
        }
        await(() -> device.writes.size() == 6, 3_000);
        assertEquals(Arrays.asList("AA04044D", "AA05044C", "AA06044B", "AA080449", "AA0B0446"),
                device.writes.subList(1, 6));
    }

    @Test
    public void phoneBundlingSetsThePasswordOnlyWhenBothEntriesMatch() {
        TestSupport.connect(device);
        ParameterSettingActivity page = open("01", "00000000");
        CompoundButton bundling = page.findViewById(R.id.switch_phone_bundling);
        await(() -> progress(page, R.id.bubbleSeekBar_speed) == 30, 3_000);

        // First try: the confirmation entry differs, so the switch stays off.
        bundling.performClick();
        enterPassword("12345678");
        assertEquals(page.getString(R.string.text_confirm_password), dialogTitle());
        enterPassword("12345670");
        assertEquals(page.getString(R.string.text_password_not_the_same), lastToast());
        assertFalse(bundling.isChecked());
        bundling.performClick();
        // Second try: four digits are refused before any confirmation is asked for.
        enterPassword("1234");
        assertEquals(page.getString(R.string.text_must_8_digitals), lastToast());
        assertFalse(bundling.isChecked());

        // Third try: two matching 8-digit entries store the password and set bit 0x80, so
        // parameter 3 goes from 0x01 to 0x81.
        bundling.performClick();
        enterPassword("12345678");
        enterPassword("12345678");
        await(() -> "12345678".equals(device.password), 3_000);
        awaitToast(R.string.text_operation_OK);
        assertTrue(bundling.isChecked());
        assertEquals(0x81, device.parameters[3]);
        // Only the read and the one password frame were written, so the failed tries sent nothing.
        assertEquals(2, device.writes.size());
    }

    @Test
    public void boundDeviceAsksForThePasswordAndOnlyTheRightOneUnlocks() {
        device.parameters[3] |= 0x80;
        device.password = "12345678";
        TestSupport.connect(device);
        ParameterSettingActivity page = open("01", "12345678");
        SeekBar speed = page.findViewById(R.id.bubbleSeekBar_speed);
        await(() -> speed.getProgress() == 30, 3_000);
        // The read marks the device bound without asking for a new password.
        assertTrue(checked(page, R.id.switch_phone_bundling));
        assertNull(ShadowDialog.getLatestDialog());

        dragToEnd(speed);
        // AAFE050151: the page reads the parameters again and asks for the password.
        await(() -> device.writes.size() == 3 && speed.getProgress() == 30, 3_000);
        // The third write is the read frame again; the wrong entry only toasts a password error.
        assertEquals("AA010450", device.writes.get(2));
        enterPassword("87654321");
        assertEquals(page.getString(R.string.text_password_error), lastToast());

        // A second drag repeats the refusal and the read, bringing the writes to 5.
        dragToEnd(speed);
        await(() -> device.writes.size() == 5 && speed.getProgress() == 30, 3_000);
        enterPassword("12345678");
        assertEquals(page.getString(R.string.text_password_OK), lastToast());
        awaitToast(R.string.text_operation_OK);
        // The correct password sends a frame not sent before as write six; after that, a drag is
        // applied normally.
        assertEquals("AA1005013F", device.writes.get(5));
        assertFalse(device.writes.subList(0, 5).contains("AA1005013F"));

        dragToEnd(speed);
        await(() -> device.parameters[0] == 100, 3_000);
    }

    @Test
    public void refusedOperationToastsFailedAndUnansweredOneToastsUnconfirmed() {
        TestSupport.connect(device);
        ParameterSettingActivity page = open("01", "00000000");
        await(() -> progress(page, R.id.bubbleSeekBar_speed) == 30, 3_000);
        // Answering is turned off only after the read, so the command frames get no automatic
        // reply.
        device.answering = false;

        page.findViewById(R.id.btn_learn).performClick();
        await(() -> device.writes.contains("AA04044D"), 3_000);
        device.notifyHex("AAFF0453");
        awaitToast(R.string.text_operation_failed);

        page.findViewById(R.id.btn_clear).performClick();
        await(() -> device.writes.contains("AA05044C"), 3_000);
        TestSupport.idle();
        // Toasts are cleared after idling, so only a toast raised by the 5 s timeout can satisfy
        // the wait.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitToast(R.string.text_operation_result_unconfirmed);
    }

    private ParameterSettingActivity openFromHub() {
        BLEDeviceDetailsActivity hub = TestSupport.openHub();
        hub.findViewById(R.id.btn_parameter_setting).performClick();
        return follow(hub, ParameterSettingActivity.class).get();
    }

    /**
     * Opens the page directly with the machine type and password extras, skipping the hub.
     */
    private static ParameterSettingActivity open(String typeOfMachine, String password) {
        Intent intent = new Intent(TestSupport.app(), ParameterSettingActivity.class)
                .putExtra("typeOfMachine", typeOfMachine)
                .putExtra("password", password);
        return Robolectric.buildActivity(ParameterSettingActivity.class, intent).setup().get();
    }

    /** A tap at the right end of the track: the drag ends at the maximum, 100. */
    private static void dragToEnd(SeekBar seekBar) {
        // Down then up at x equal to the bar's width puts the thumb at the end. The assert fails
        // early if the bar was laid out with no width.
        long now = SystemClock.uptimeMillis();
        float x = seekBar.getWidth();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(100, seekBar.getProgress());
    }

    private static void enterPassword(String password) {
        // Fills and confirms whichever dialog is newest, so calls must follow the order in which
        // the page opens its password dialogs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.confirm_button).performClick();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    private static void awaitToast(int text) {
        // Resolves the string resource, then polls up to 3 s for it as the latest toast.
        String expected = TestSupport.app().getString(text);
        await(() -> expected.equals(lastToast()), 3_000);
    }

    private static int progress(ParameterSettingActivity page, int id) {
        return ((SeekBar) page.findViewById(id)).getProgress();
    }

    private static boolean checked(ParameterSettingActivity page, int id) {
        return ((CompoundButton) page.findViewById(id)).isChecked();
    }
}
