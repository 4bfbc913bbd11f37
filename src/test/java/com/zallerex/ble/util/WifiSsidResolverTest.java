/*
 * Checks WifiSsidResolver's rules without Android. It tests how selectResult picks among Wi-Fi
 * candidates given in priority order, which reason it reports when none decides, the frequency
 * band boundaries, and how raw SSIDs are normalised. Each Candidate pairs a source with a raw SSID
 * and a frequency in MHz.
 */
package com.zallerex.ble.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallerex.ble.util.WifiSsidResolver.Candidate;
import com.zallerex.ble.util.WifiSsidResolver.Reason;
import com.zallerex.ble.util.WifiSsidResolver.Result;
import com.zallerex.ble.util.WifiSsidResolver.Source;
import com.zallerex.ble.util.WifiSsidResolver.Status;

import org.junit.Test;

/** The SSID rules behind the Wi-Fi set-up. */
public class WifiSsidResolverTest {

    private static final Source CM = Source.CONNECTIVITY_MANAGER;
    private static final Source WM = Source.WIFI_MANAGER;

    @Test
    public void firstDecisiveCandidateWinsAndBandIsCheckedBeforeTheSsid() {
        // A true first argument does not stop a usable candidate from winning; the null is
        // skipped, and the quoted Home wins with its quotes removed and its frequency kept.
        Result home = WifiSsidResolver.selectResult(true, null,
                new Candidate(CM, "\"Home\"", 2437), new Candidate(WM, "Other", 2412));
        assertResult(home, Status.AVAILABLE, "Home", CM, Reason.NONE);
        assertEquals(2437, home.getFrequency());

        // A redacted SSID does not decide, so the next candidate is used; frequency 0 means an
        // unknown band, so the compat candidate still wins.
        assertResult(WifiSsidResolver.selectResult(false,
                        new Candidate(CM, "<unknown ssid>", 2437), new Candidate(WM, "Other", 2412)),
                Status.AVAILABLE, "Other", WM, Reason.NONE);
        assertResult(WifiSsidResolver.selectResult(false,
                        new Candidate(Source.ANDROID_81_COMPAT, "Compat", 0)),
                Status.AVAILABLE, "Compat", Source.ANDROID_81_COMPAT, Reason.NONE);

        // The band is checked first: 5180 MHz is above 3000, so the result is UNSUPPORTED_BAND
        // with an empty SSID and the frequency kept, and the later 2.4 GHz candidate is never
        // reached.
        Result fiveGhz = WifiSsidResolver.selectResult(false,
                new Candidate(CM, "\"Home5\"", 5180), new Candidate(WM, "Home", 2412));
        assertResult(fiveGhz, Status.UNSUPPORTED_BAND, "", CM, Reason.UNSUPPORTED_BAND);
        assertEquals(5180, fiveGhz.getFrequency());
        // Even with an empty SSID, 5745 MHz on the second candidate decides as UNSUPPORTED_BAND.
        assertResult(WifiSsidResolver.selectResult(false,
                        new Candidate(CM, "<unknown ssid>", 2437), new Candidate(WM, "", 5745)),
                Status.UNSUPPORTED_BAND, "", WM, Reason.UNSUPPORTED_BAND);
    }

    @Test
    public void undecidedResultsRankSecurityFailureThenRedactionThenNoInfo() {
        Candidate redacted = new Candidate(WM, "\"<unknown ssid>\"", 2437);
        // When nothing decides, a true first argument gives SECURITY_EXCEPTION; otherwise a
        // redacted SSID gives SSID_REDACTED ahead of a blank one, and no usable candidate at all,
        // including a null array, gives NO_WIFI_INFO.
        assertResult(WifiSsidResolver.selectResult(true, redacted),
                Status.UNAVAILABLE, "", Source.NONE, Reason.SECURITY_EXCEPTION);
        assertResult(WifiSsidResolver.selectResult(false, null, redacted, new Candidate(CM, " ", 0)),
                Status.UNAVAILABLE, "", Source.NONE, Reason.SSID_REDACTED);
        assertResult(WifiSsidResolver.selectResult(false, null, null),
                Status.UNAVAILABLE, "", Source.NONE, Reason.NO_WIFI_INFO);
        assertResult(WifiSsidResolver.selectResult(false, (Candidate[]) null),
                Status.UNAVAILABLE, "", Source.NONE, Reason.NO_WIFI_INFO);
    }

    @Test
    public void frequencyBandsAndSsidNormalisationFollowTheirBoundaries() {
        // Only frequencies above 3000 MHz are unsupported, and 0 is not. Band codes change at
        // 2300, 3001 and 5925 MHz.
        assertFalse(WifiSsidResolver.isUnsupportedFrequency(3000));
        assertTrue(WifiSsidResolver.isUnsupportedFrequency(3001));
        assertFalse(WifiSsidResolver.isUnsupportedFrequency(0));
        int[] mhz = {0, 2299, 2300, 3000, 3001, 5924, 5925};
        String[] bands = {"UNKNOWN", "UNKNOWN", "2.4G", "2.4G", "5G", "5G", "6G"};
        for (int i = 0; i < mhz.length; i++) {
            assertEquals(mhz[i] + " MHz", bands[i], WifiSsidResolver.frequencyBandCode(mhz[i]));
        }

        // One pair of surrounding quotes is removed, so doubled quotes keep one pair and a lone
        // quote stays. Outer spaces around real text are kept, while the unknown-ssid marker,
        // blank text and null all become empty.
        assertEquals("Home", WifiSsidResolver.normalizeSsid("\"Home\""));
        assertEquals("\"Home\"", WifiSsidResolver.normalizeSsid("\"\"Home\"\""));
        assertEquals("\"", WifiSsidResolver.normalizeSsid("\""));
        assertEquals(" Home ", WifiSsidResolver.normalizeSsid(" Home "));
        assertEquals("", WifiSsidResolver.normalizeSsid("\"<unknown ssid>\""));
        assertEquals("", WifiSsidResolver.normalizeSsid("<unknown ssid>"));
        assertEquals("", WifiSsidResolver.normalizeSsid("  "));
        assertEquals("", WifiSsidResolver.normalizeSsid(null));
    }

    private static void assertResult(Result result, Status status, String ssid, Source source,
                                     Reason reason) {
        assertEquals(status, result.getStatus());
        assertEquals(ssid, result.getSsid());
        assertEquals(source, result.getSource());
        assertEquals(reason, result.getReason());
    }
}
