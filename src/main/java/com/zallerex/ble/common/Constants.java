/*
 * Groups string keys and one timeout value as static constants in nested holder classes; none of
 * them carries behavior.
 */
package com.zallerex.ble.common;

public class Constants {
    //连接超时
    public static final int CONNECT_TIME_OUT = 20000;     //连接超时时间

    //Key常量
    public static final class SPKey {
        public static final String KEY = "key";
    }

    /**
     * 网络请求 常量
     */

    public static final class Urls {

        public static final String URL = "url";
    }

    /**
     * The key strings are the contract between whichever code stores and reads these values, so
     * changing one breaks data passed under the old name.
     */
    public static final class BundleKey {
        public static final String NOTIFY_CHARACTERISTIC = "notify_characteristic";
        public static final String WRITE_CHARACTERISTIC = "write_characteristic";
    }

    public static final class IntentKey {
        public static final String BLE_DEVICE = "BLEDevice";
        public static final String COMMENT = "comment";
        public static final String BLE_DEVICE_NAME = "BLEDeviceName";
    }

}
