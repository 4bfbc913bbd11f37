package com.zallerex.ble.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for an OPK door/motor controller, which cannot be had here. It runs under
 * Robolectric's Bluetooth shadows: it advertises one name, accepts the GATT connection with the
 * FFF0 profile (write FFF6, notify FFF7 with its CCCD) and answers the frames the app writes from
 * a small state of its own, with frames that follow OpkProtocol's checksum rules.
 */
public final class OpkDeviceStandIn {
    static final UUID SERVICE = uuid("fff0");
    static final UUID WRITE = uuid("fff6");
    static final UUID NOTIFY = uuid("fff7");
    static final UUID CCCD = uuid("2902");

    private static final String ACK_OK = "AAFF0452";
    private static final String ACK_FAILED = "AAFF0453";
    private static final String PASSWORD_REQUIRED = "AAFE050151";
    /** Bit 7 of the function byte: the phone-bundling password is in force. */
    private static final int FUNCTION_BOUND = 0x80;
    private static final int[] DEFAULT_PARAMETERS = {30, 40, 5, 0x01, 20};
    private static final String DEFAULT_PASSWORD = "00000000";

    public final BluetoothDevice device;
    public final String name;
    /** Hex text of every frame the app wrote, oldest first. */
    public final List<String> writes = new ArrayList<>();
    /** False makes the device take frames without answering, as a busy controller does. */
    public boolean answering = true;
    /** The status the device gives a descriptor (CCCD) write; anything but 0 refuses it. */
    public int descriptorWriteStatus = BluetoothGatt.GATT_SUCCESS;

    // The device's own state.
    public String machineType = "01";
    public String password = DEFAULT_PASSWORD;
    /** Speed, drive force, time, function bits, closed power: the 55 01 parameter bytes. */
    public final int[] parameters = DEFAULT_PARAMETERS.clone();
    public int gatewayStatus = 0x0D;
    public int otaState = 0x00;
    public int otaProgress;
    public String wifiSsid = "";
    public String wifiPassword = "";
    public final Map<String, Long> canOpenObjects = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
            WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notifyCharacteristic =
            new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    /** A bound device takes changes only after the password unlock of this connection. */
    private boolean unlocked;

    private OpkDeviceStandIn(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
    }

    /**
     * Turns Bluetooth on, advertises the name to the next scans and accepts every connection.
     */
    public static OpkDeviceStandIn install(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        OpkDeviceStandIn standIn = new OpkDeviceStandIn(device, name);
        shadowOf(device).setGattConnectionInterceptor(standIn::onConnectGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(standIn.advertisement());
        return standIn;
    }

    public ScanResult advertisement() {
        return advertisement(device, name);
    }

    /** A scan result whose advertising data holds flags, then the complete local name. */
    public static ScanResult advertisement(BluetoothDevice device, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[3 + 2 + nameBytes.length];
        data[0] = 2;
        data[1] = ScanRecord.DATA_TYPE_FLAGS;
        data[2] = 0x06;
        data[3] = (byte) (nameBytes.length + 1);
        data[4] = ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE;
        System.arraycopy(nameBytes, 0, data, 5, nameBytes.length);
        return new ScanResult(device, 0x1b, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, -50,
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT,
                ScanRecord.parseFromBytes(data), System.nanoTime());
    }

    private void onConnectGatt(BluetoothGatt connecting) {
        gatt = connecting;
        unlocked = false;
        ShadowBluetoothGatt shadow = shadowOf(connecting);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        // connectGatt returns before the device answers: accept once the app's callback is set.
        handler.post(() -> {
            appCallback = shadow.getGattCallback();
            shadow.setGattCallback(new ListeningCallback(appCallback));
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** The device ends the link on its own. */
    public void dropConnection() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Sends one notification frame, given as hex text. */
    public void notifyHex(String hex) {
        byte[] value = HexCodec.decode(hex);
        BluetoothGatt target = gatt;
        BluetoothGattCallback callback = appCallback;
        handler.post(() -> {
            notifyCharacteristic.setValue(value);
            callback.onCharacteristicChanged(target, notifyCharacteristic, value);
        });
    }

    private void reply(String bodyHex) {
        notifyHex(OpkProtocol.withChecksum(bodyHex));
    }

    private void onWrite(byte[] frame) {
        writes.add(HexCodec.encode(frame));
        if (!answering) {
            return;
        }
        if (!OpkProtocol.isValidFrame(frame)) {
            notifyHex(ACK_FAILED);
            return;
        }
        int header = frame[0] & 0xFF;
        int command = frame[1] & 0xFF;
        if (header == 0x55) {
            onDataFrame(command, frame);
        } else {
            onRequest(command, frame);
        }
    }

    /** AA frames: queries and commands. */
    private void onRequest(int command, byte[] frame) {
        switch (command) {
            case 0x00: // device information
                reply(String.format(Locale.ROOT, "550009%s%s", machineType, password));
                break;
            case 0x01: // parameter read
                reply(String.format(Locale.ROOT, "550109%02X%02X%02X%02X%02X", parameters[0],
                        parameters[1], parameters[2], parameters[3], parameters[4]));
                break;
            case 0x09: // versions, one 19-byte frame per board of this machine type: hardware,
                // bootloader, application, then the hardware revision and the two second revisions
                for (int slot = 1; slot <= boardCount(); slot++) {
                    reply(String.format(Locale.ROOT, "55%02X1301%02X020000%02X030100%02X0000010000",
                            slot + 1, slot, slot, slot));
                }
                break;
            case 0x0E: // gateway status
                reply(String.format(Locale.ROOT, "550805%02X", gatewayStatus));
                break;
            case 0x14: // gateway version
                reply("550C0E01020100000102010000");
                break;
            case 0x10: // password unlock
                unlocked = true;
                notifyHex(ACK_OK);
                break;
            case 0x40:
                onDebugOrOta(frame);
                break;
            case 0x04: // learn
            case 0x05: // clear
            case 0x06: // matching
            case 0x0B: // center
            case 0xFD: // restart
                acknowledgeChange(null);
                break;
            case 0x08: // factory settings
                acknowledgeChange(() -> {
                    System.arraycopy(DEFAULT_PARAMETERS, 0, parameters, 0, parameters.length);
                    password = DEFAULT_PASSWORD;
                });
                break;
            default:
                notifyHex(ACK_FAILED);
        }
    }

    /** 55 frames: data the app hands over. */
    private void onDataFrame(int command, byte[] frame) {
        switch (command) {
            case 0x01: // parameters
                acknowledgeChange(() -> {
                    for (int index = 0; index < parameters.length; index++) {
                        parameters[index] = frame[3 + index] & 0xFF;
                    }
                });
                break;
            case 0x07: // phone-bundling password
                acknowledgeChange(() -> {
                    password = HexCodec.encode(new byte[] {frame[3], frame[4], frame[5], frame[6]});
                    parameters[3] |= FUNCTION_BOUND;
                    unlocked = true;
                });
                break;
            case 0x20: // CANopen SDO
                onCanOpen(frame);
                break;
            case 0x30: // Wi-Fi credentials
                int ssidLength = frame[3] & 0xFF;
                wifiSsid = new String(frame, 4, ssidLength, StandardCharsets.US_ASCII);
                wifiPassword = new String(frame, 5 + ssidLength, frame[4 + ssidLength] & 0xFF,
                        StandardCharsets.US_ASCII);
                notifyHex(ACK_OK);
                sendStatus();
                break;
            default:
                notifyHex(ACK_FAILED);
        }
    }

    /** Changes need the unlock while the password is in force. */
    private void acknowledgeChange(Runnable change) {
        if ((parameters[3] & FUNCTION_BOUND) != 0 && !unlocked) {
            notifyHex(PASSWORD_REQUIRED);
            return;
        }
        if (change != null) {
            change.run();
        }
        notifyHex(ACK_OK);
    }

    private int boardCount() {
        switch (machineType) {
            case "01":
                return 4;
            case "03":
            case "05":
            case "06":
            case "07":
            case "08":
                return 2;
            default:
                return 1;
        }
    }

    /** AA 40 05 op: debug values; AA 40 05 FF: stop OTA; AA 40 07 01/02: OTA version/parameters. */
    private void onDebugOrOta(byte[] frame) {
        int operation = frame[3] & 0xFF;
        if (frame.length == 5 && operation == 0xFF) {
            otaState = 0x00;
            notifyHex(ACK_OK);
            sendStatus();
        } else if (frame.length == 5) {
            // Run status 0 and the operation code as the low byte of the value, low byte first.
            reply(String.format(Locale.ROOT, "55400A%02X00%02X000000", operation, operation));
        } else if (operation == 0x01) {
            reply(String.format(Locale.ROOT, "554011%02X%02X%02X01020304050102030406",
                    operation, frame[4] & 0xFF, frame[5] & 0xFF));
            sendStatus();
        } else if (operation == 0x02) {
            otaState = 0x24;
            notifyHex(ACK_OK);
            sendStatus();
        } else {
            notifyHex(ACK_FAILED);
        }
    }

    /** AA 30 status: OTA state, Wi-Fi connect mode (0C once credentials are set), progress. */
    private void sendStatus() {
        reply(String.format(Locale.ROOT, "AA300B%02X0000%02X0000%02X", otaState,
                wifiSsid.isEmpty() ? 0x00 : 0x0C, otaProgress));
    }

    /**
     * Data bytes: COB-ID 0x600+node (low byte first), SDO command, index (low byte first),
     * sub-index, four value bytes (low byte first). The answer goes back under 0x580+node.
     */
    private void onCanOpen(byte[] frame) {
        int node = ((frame[3] & 0xFF) | (frame[4] & 0xFF) << 8) - 0x600;
        int sdo = frame[5] & 0xFF;
        String object = String.format(Locale.ROOT, "%02X%02X%02X%02X",
                node, frame[6] & 0xFF, frame[7] & 0xFF, frame[8] & 0xFF);
        long value = 0;
        for (int index = 12; index >= 9; index--) {
            value = value << 8 | (frame[index] & 0xFF);
        }
        int answer;
        if (sdo == 0x40) {
            answer = 0x43;
            value = canOpenObjects.getOrDefault(object, 0L);
        } else {
            answer = 0x60;
            canOpenObjects.put(object, value);
        }
        int cobId = 0x580 + node;
        reply(String.format(Locale.ROOT, "55200E%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                cobId & 0xFF, cobId >> 8, answer, frame[6] & 0xFF, frame[7] & 0xFF,
                frame[8] & 0xFF, value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF,
                (value >> 24) & 0xFF));
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Passes every callback on to the app, and reads each write the app makes. */
    private final class ListeningCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        ListeningCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
                                          int status) {
            byte[] written = shadowOf(g).getLatestWrittenBytes();
            app.onCharacteristicWrite(g, c, status);
            if (WRITE.equals(c.getUuid()) && written != null) {
                handler.post(() -> onWrite(written));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status == BluetoothGatt.GATT_SUCCESS
                    ? descriptorWriteStatus : status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c,
                                            byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
