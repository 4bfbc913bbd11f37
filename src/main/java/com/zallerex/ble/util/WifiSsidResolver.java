/*
 * Collects Wi-Fi connection candidates from up to three sources and picks the first one that gives
 * a definite answer. resolve() queries ConnectivityManager transport info on Android 12 and later,
 * WifiManager connection info on every version, and the active NetworkInfo extra info only on
 * Android 8.1. Each query has its own SecurityException handler, so one denied source does not
 * stop the others. selectResult() walks the candidates in that order, stops at the first one above
 * 3000 MHz or with a usable SSID, and otherwise returns UNAVAILABLE with a reason.
 */
package com.zallerex.ble.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Resolves the current Wi-Fi SSID while distinguishing unavailable data from
 * confirmed non-2.4G selections.
 */
public final class WifiSsidResolver {

    /**
     * AVAILABLE always comes with a non-empty SSID; UNAVAILABLE and UNSUPPORTED_BAND carry an
     * empty SSID.
     */
    public enum Status {
        AVAILABLE,
        UNAVAILABLE,
        UNSUPPORTED_BAND
    }

    public enum Source {
        CONNECTIVITY_MANAGER,
        WIFI_MANAGER,
        ANDROID_81_COMPAT,
        NONE
    }

    /**
     * NONE appears only with AVAILABLE, and UNSUPPORTED_BAND only with the matching status; the
     * other three explain an UNAVAILABLE result.
     */
    public enum Reason {
        NONE,
        NO_WIFI_INFO,
        SSID_REDACTED,
        SECURITY_EXCEPTION,
        UNSUPPORTED_BAND
    }

    /**
     * Built only by selectResult. The frequency is in MHz as the source reported it, and is 0 for
     * the Android 8.1 source and for UNAVAILABLE.
     */
    public static final class Result {
        private final Status status;
        private final String ssid;
        private final Source source;
        private final Reason reason;
        private final int frequency;

        private Result(Status status, String ssid, Source source, Reason reason, int frequency) {
            this.status = status;
            this.ssid = ssid;
            this.source = source;
            this.reason = reason;
            this.frequency = frequency;
        }

        public Status getStatus() {
            return status;
        }

        public String getSsid() {
            return ssid;
        }

        public Source getSource() {
            return source;
        }

        public Reason getReason() {
            return reason;
        }

        public int getFrequency() {
            return frequency;
        }
    }

    private WifiSsidResolver() {
    }

    @SuppressWarnings("deprecation")
    public static Result resolve(Context context) {
        Candidate connectivity = null;
        Candidate wifiManager = null;
        Candidate android81Compatibility = null;
        // Set when any source throws; it decides the reason only if no candidate succeeds.
        boolean securityFailure = false;

        try {
            // Transport info from ConnectivityManager is used only from Android 12 onward; earlier
            // versions rely on the other two sources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivity = toCandidate(Source.CONNECTIVITY_MANAGER,
                        getWifiInfoFromConnectivityManager(context));
            }
        } catch (SecurityException ignored) {
            securityFailure = true;
        }
        try {
            wifiManager = toCandidate(Source.WIFI_MANAGER,
                    getWifiInfoFromWifiManager(context));
        } catch (SecurityException ignored) {
            securityFailure = true;
        }
        try {
            // The Android 8.1 path adds a candidate only for a usable SSID, with frequency 0, so
            // it can never report the unsupported band.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                String compatibilitySsid = getAndroid81Ssid(context);
                if (hasUsableSsid(compatibilitySsid)) {
                    android81Compatibility = new Candidate(
                            Source.ANDROID_81_COMPAT, compatibilitySsid, 0);
                }
            }
        } catch (SecurityException ignored) {
            securityFailure = true;
        }
        // The argument order is the priority order that selectResult follows.
        return selectResult(
                securityFailure,
                connectivity,
                wifiManager,
                android81Compatibility);
    }

    /**
     * Example: a connectivity candidate with the unknown-SSID placeholder at 2412 MHz is skipped,
     * then a WifiManager candidate with quoted Home at 2437 MHz returns AVAILABLE with Home. A
     * first non-null candidate at 5180 MHz returns UNSUPPORTED_BAND even if a later candidate has
     * an SSID. Null candidates, and a null array, are ignored.
     */
    static Result selectResult(boolean securityFailure, Candidate... candidates) {
        boolean observedCandidate = false;
        if (candidates != null) {
            for (Candidate candidate : candidates) {
                if (candidate == null) {
                    continue;
                }
                observedCandidate = true;
                // The band test runs before the SSID test, so a redacted SSID on a 5 GHz network
                // still reports the band.
                if (isUnsupportedFrequency(candidate.frequency)) {
                    return new Result(Status.UNSUPPORTED_BAND, "", candidate.source,
                            Reason.UNSUPPORTED_BAND, candidate.frequency);
                }
                String ssid = normalizeSsid(candidate.ssid);
                if (hasUsableSsid(ssid)) {
                    return new Result(Status.AVAILABLE, ssid, candidate.source,
                            Reason.NONE, candidate.frequency);
                }
            }
        }
        // A security failure decides the reason first. Otherwise the reason is SSID_REDACTED if
        // some candidate existed without a usable SSID, and NO_WIFI_INFO if none existed.
        Reason reason = securityFailure
                ? Reason.SECURITY_EXCEPTION
                : observedCandidate ? Reason.SSID_REDACTED : Reason.NO_WIFI_INFO;
        return new Result(Status.UNAVAILABLE, "", Source.NONE, reason, 0);
    }

    /**
     * Zero and negative values count as supported, so such a candidate still has its SSID checked.
     */
    static boolean isUnsupportedFrequency(int frequencyMhz) {
        // Anything above 3000 MHz is outside the 2.4G band.
        return frequencyMhz > 3000;
    }

    /**
     * Examples: 2412 gives 2.4G, 5180 gives 5G and 5955 gives 6G. Values below 2300, including 0,
     * give UNKNOWN. The 5G lower boundary is the same as in isUnsupportedFrequency.
     */
    public static String frequencyBandCode(int frequencyMhz) {
        if (frequencyMhz >= 5925) {
            return "6G";
        }
        if (frequencyMhz > 3000) {
            return "5G";
        }
        if (frequencyMhz >= 2300) {
            return "2.4G";
        }
        return "UNKNOWN";
    }

    /**
     * Turns null, blank values and the platform's unknown-SSID placeholder into the empty string,
     * and strips one pair of surrounding double quotes, so a quoted Home becomes Home.
     */
    static String normalizeSsid(String rawSsid) {
        if (rawSsid == null || rawSsid.trim().isEmpty()) {
            return "";
        }
        String normalized = rawSsid;
        // The length check keeps a string made of a single quote character away from substring(1,
        // 0), which would throw.
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        // The placeholder is compared after quote stripping, so a quoted placeholder is also
        // caught.
        if (WifiManager.UNKNOWN_SSID.equals(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Rejects blank values even after normalizeSsid, because stripping quotes can leave only
     * spaces.
     */
    private static boolean hasUsableSsid(String ssid) {
        return ssid != null
                && !ssid.trim().isEmpty()
                && !WifiManager.UNKNOWN_SSID.equals(ssid);
    }

    /**
     * A null WifiInfo yields no candidate rather than an empty one, which keeps NO_WIFI_INFO
     * distinct from SSID_REDACTED.
     */
    private static Candidate toCandidate(Source source, WifiInfo info) {
        if (info == null) {
            return null;
        }
        return new Candidate(source, info.getSSID(), getFrequency(info));
    }

    /**
     * Wraps the deprecated getter so the suppression stays on one small method.
     */
    @SuppressWarnings("deprecation")
    private static int getFrequency(WifiInfo info) {
        return info.getFrequency();
    }

    /**
     * Holds the raw SSID and frequency from one source; normalization happens later, in
     * selectResult.
     */
    static final class Candidate {
        private final Source source;
        private final String ssid;
        private final int frequency;

        Candidate(Source source, String ssid, int frequency) {
            this.source = source;
            this.ssid = ssid;
            this.frequency = frequency;
        }
    }

    private static WifiInfo getWifiInfoFromConnectivityManager(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }

        // The active network is preferred; the loop over all networks runs only when the active
        // network yields no WifiInfo.
        WifiInfo activeWifi = getWifiInfoFromNetwork(
                connectivityManager,
                connectivityManager.getActiveNetwork());
        if (activeWifi != null) {
            return activeWifi;
        }

        for (Network network : connectivityManager.getAllNetworks()) {
            WifiInfo wifi = getWifiInfoFromNetwork(connectivityManager, network);
            if (wifi != null) {
                return wifi;
            }
        }
        return null;
    }

    private static WifiInfo getWifiInfoFromNetwork(ConnectivityManager connectivityManager,
                                                   Network network) {
        if (network == null) {
            return null;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // A network without capabilities, or without Wi-Fi transport, contributes nothing.
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return null;
        }

        TransportInfo transportInfo = capabilities.getTransportInfo();
        // Transport info of any type other than WifiInfo counts as no Wi-Fi info.
        if (transportInfo instanceof WifiInfo) {
            return (WifiInfo) transportInfo;
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static WifiInfo getWifiInfoFromWifiManager(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A missing service yields null, which becomes no candidate.
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    @SuppressWarnings("deprecation")
    private static String getAndroid81Ssid(Context context) {
        // Repeats the caller's version check, so on other versions this returns the empty string
        // wherever it is called from.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
            return "";
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null
                ? null : connectivityManager.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network supplies its extra info, which is normalized the
        // same way as the other sources.
        if (networkInfo != null
                && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return normalizeSsid(networkInfo.getExtraInfo());
        }
        return "";
    }
}
