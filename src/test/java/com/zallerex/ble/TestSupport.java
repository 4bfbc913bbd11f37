/*
 * Collects the steps the Robolectric tests share: installing the device with Bluetooth permissions
 * granted, polling a condition while pumping the main looper in real time, and starting the
 * activity another one has just started. It also reads view text, visibility and the last toast. A
 * READY session can be reached through the device list and hub, or directly through the session
 * controller. openHub and connect both rely on await, because main-thread callbacks run only while
 * the looper is idled.
 */
package com.zallerex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallerex.ble.activity.BLEDeviceDetailsActivity;
import com.zallerex.ble.activity.MainActivity;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.ble.BleState;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: the stand-in device, real-time pumping and screen hops. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the Bluetooth permissions a user grants and installs the stand-in. */
    public static OpkDeviceStandIn standIn() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The address and name the device list shows; openHub expects this device to be the only
        // row.
        return OpkDeviceStandIn.install("00:11:22:33:44:55", "HELD-01");
    }

    /**
     * Nordic's delays run on a real Timer, so the main looper is pumped while real time passes.
     */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        // Uses a wall-clock deadline; idle runs only tasks already due and does not move the
        // looper clock, so delayed posts stay pending here.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets other threads progress between checks; since each round
                // takes at least 5 ms, a 2000 ms timeout allows at most about 400 rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met within " + timeoutMs + " ms");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one last started. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails, showing what was actually started, when nothing or a different activity was
        // started; getComponent is read only after the null check.
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
        }
        // setup drives the new activity through create, start and resume, so anything it sets up
        // on resume is in place.
        return Robolectric.buildActivity(type, next).setup();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** From the device list, taps the stand-in and waits in the hub until its buttons unlock. */
    public static BLEDeviceDetailsActivity openHub() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After this click, the list is expected to fill with exactly one row.
        main.findViewById(R.id.tv_empty).performClick();
        RecyclerView list = main.findViewById(R.id.lv_ble_device);
        await(() -> list.getChildCount() == 1, 2_000);
        list.getChildAt(0).performClick();
        BLEDeviceDetailsActivity hub = follow(main, BLEDeviceDetailsActivity.class).get();
        // The gateway button is enabled only when the information reply is parsed, so this waits
        // out both the connection and the reply.
        await(() -> hub.findViewById(R.id.btn_gateway).isEnabled(), 5_000);
        return hub;
    }

    /** Connects the session to the stand-in without any screen and waits for READY. */
    public static void connect(OpkDeviceStandIn device) {
        BleSessionController session = BleSessionController.getInstance();
        // The listener ignores every callback; the state is polled instead.
        session.connect(app(), device.device, new BleSessionController.ConnectionListener() {
            @Override
            public void onStateChanged(BleState state) {
            }

            @Override
            public void onConnectFailed(int statusCode) {
            }

            @Override
            public void onDisconnected(int statusCode) {
            }
        });
        await(() -> session.getState() == BleState.READY, 5_000);
    }
}
