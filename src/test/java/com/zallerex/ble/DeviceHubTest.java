/*
 * Runs the whole hub path under Robolectric: sets the device's machine type and password, opens
 * the hub from the device list, and checks that the session reached READY, that the first write
 * was the information request, and that the labels show the state and type. It then clicks each
 * button and checks that the right screen starts with the values read from the reply.
 */
package com.zallerex.ble;

import static com.zallerex.ble.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.zallerex.ble.activity.BLEDeviceDetailsActivity;
import com.zallerex.ble.activity.GatewayActivity;
import com.zallerex.ble.activity.ParameterSettingActivity;
import com.zallerex.ble.activity.VersionActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.ble.BleState;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHubTest {

    @After
    public void closeSession() {
        // The session is a process-wide singleton, so each test closes it and leaves no connection
        // for the next.
        BleSessionController.getInstance().close();
    }

    @Test
    public void tappedDeviceConnectsReadsInformationAndOpensEachScreen() {
        OpkDeviceStandIn device = TestSupport.standIn();
        device.machineType = "03";
        device.password = "12345678";
        BLEDeviceDetailsActivity hub = TestSupport.openHub();
        Button parameter = hub.findViewById(R.id.btn_parameter_setting);
        // openHub already waited for the buttons to unlock, so an enabled button here means the
        // reply was parsed.
        assertTrue(parameter.isEnabled());
        assertEquals(BleState.READY, BleSessionController.getInstance().getState());
        assertEquals("AA000451", device.writes.get(0));
        assertEquals(hub.getString(R.string.text_connection_state, "READY"),
                TestSupport.text(hub, R.id.tv_connect_state));
        assertEquals(hub.getString(R.string.text_device_info, "03"),
                TestSupport.text(hub, R.id.tv_device_info));

        parameter.performClick();
        // getNextStartedActivity consumes the intent, so the later follow calls see only the
        // intents from their own clicks.
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(ParameterSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("03", next.getStringExtra("typeOfMachine"));
        assertEquals("12345678", next.getStringExtra("password"));
        hub.findViewById(R.id.btn_version).performClick();
        assertEquals("03", follow(hub, VersionActivity.class).get().getIntent()
                .getStringExtra("typeOfMachine"));
        hub.findViewById(R.id.btn_gateway).performClick();
        assertTrue(follow(hub, GatewayActivity.class).get() != null);
    }
}
