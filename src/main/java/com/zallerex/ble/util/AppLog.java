package com.zallerex.ble.util;

/**
 * Logging facade whose methods write nothing.
 */
public final class AppLog {

    private static final String TAG = "OPK";

    private AppLog() {
    }

    /**
     * Every method discards its arguments, so nothing passed to this class is ever written out.
     */
    public static void d(String message) {
        // Diagnostic logging disabled.
    }

    public static void i(String message) {
        // Lifecycle logging disabled.
    }

    public static void w(String message) {
        // Warning logging disabled.
    }

    public static void e(String message) {
        // Error logging disabled.
    }

    public static void e(String message, Throwable throwable) {
        // Error logging disabled.
    }
}
