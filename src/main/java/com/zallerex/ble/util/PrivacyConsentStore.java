/*
 * Persists a single privacy-policy consent flag in a private SharedPreferences file reached
 * through the application context, so any Context can be passed. The flag reads false until
 * accept() runs, and clear() removes the key so it reads false again.
 */
package com.zallerex.ble.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyConsentStore {

    private static final String PREFERENCES_NAME = "opk_privacy_preferences";
    private static final String KEY_POLICY_ACCEPTED = "privacy_policy_accepted";

    private PrivacyConsentStore() {
    }

    public static boolean hasAccepted(Context context) {
        return preferences(context).getBoolean(KEY_POLICY_ACCEPTED, false);
    }

    public static void accept(Context context) {
        preferences(context).edit().putBoolean(KEY_POLICY_ACCEPTED, true).apply();
    }

    public static void clear(Context context) {
        preferences(context).edit().remove(KEY_POLICY_ACCEPTED).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
