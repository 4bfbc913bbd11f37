/*
 * Drives the privacy consent screens under Robolectric: a launcher gate, a policy screen and a
 * review opened from MainActivity's policy link. The gate finishes at once and starts either the
 * policy or MainActivity, depending on PrivacyConsentStore, which the tests set, clear and read.
 * The policy's agree and reject buttons stay disabled until its scroll view has reached the end.
 * The class-level landscape qualifier makes the text overflow, and one test overrides it with a
 * tall portrait screen where the text fits. Helpers open the policy, scroll it to its end and look
 * for the activity's own bold spans.
 */
package com.zallerex.ble.activity;

import static com.zallerex.ble.TestSupport.app;
import static com.zallerex.ble.TestSupport.follow;
import static com.zallerex.ble.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.MetricAffectingSpan;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.ble.BleSessionController;
import com.zallerex.ble.util.PrivacyConsentStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher gate, first-run consent and the review from the device list. */
@RunWith(RobolectricTestRunner.class)
// A landscape phone: the policy text is taller than its scroll view, so it must be scrolled.
@Config(qualifiers = "land")
public class PrivacyFlowTest {

    /**
     * Final line of the policy text, expected at the very end of the displayed text and covered by
     * one of the activity's bold spans.
     */
    private static final String LAST_LINE = "By tapping Agree you accept this policy.";

    /**
     * Closes the shared session singleton after each test, so one opened by MainActivity does not
     * carry into the next test.
     */
    @After
    public void closeSession() {
        BleSessionController.getInstance().close();
    }

    @Test
    public void firstRunAgreeingAtTheEndOpensTheDeviceListAndLaterStartsSkipThePolicy() {
        // setup() creates, starts and resumes the gate; with no consent stored it is expected to
        // finish itself and start PrivacyPolicyActivity.
        PrivacyGateActivity gate = Robolectric.buildActivity(PrivacyGateActivity.class).setup().get();
        assertTrue(gate.isFinishing());
        PrivacyPolicyActivity policy = follow(gate, PrivacyPolicyActivity.class).get();
        Button agree = policy.findViewById(R.id.privacy_policy_agree);
        // Under the landscape qualifier the text overflows its scroll view, so agree starts out
        // disabled.
        assertFalse(agree.isEnabled());

        scrollToEnd(policy);
        assertTrue(agree.isEnabled());
        // Once agree is enabled, a click finishes the policy screen and starts MainActivity.
        agree.performClick();
        assertTrue(policy.isFinishing());
        follow(policy, MainActivity.class);

        // A second launch of the gate, with consent now stored, goes straight to MainActivity and
        // still finishes itself.
        PrivacyGateActivity nextStart =
                Robolectric.buildActivity(PrivacyGateActivity.class).setup().get();
        follow(nextStart, MainActivity.class);
        assertTrue(nextStart.isFinishing());
    }

    @Test
    public void consentButtonsUnlockOnlyOnceTheEndIsReached() {
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.createInitialIntent(app()));
        Button agree = policy.findViewById(R.id.privacy_policy_agree);
        Button reject = policy.findViewById(R.id.privacy_policy_reject);
        ScrollView scroll = policy.findViewById(R.id.privacy_policy_scroll);
        // canScrollVertically(1) is true while content remains below the view, which is the
        // precondition for the locked state.
        assertTrue(scroll.canScrollVertically(1));
        assertFalse(agree.isEnabled());
        assertFalse(reject.isEnabled());
        // At offset 0 the scroll hint is hidden; a partial scroll of 10 px shows it.
        assertFalse(visible(policy, R.id.privacy_policy_scroll_hint_container));

        scroll.scrollTo(0, 10);
        assertTrue(visible(policy, R.id.privacy_policy_scroll_hint_container));
        assertFalse(agree.isEnabled());
        assertFalse(reject.isEnabled());
        // An agree that reaches the activity before the end changes nothing.
        agree.performClick();
        // The early click stores no consent, leaves the activity open and starts nothing.
        assertFalse(PrivacyConsentStore.hasAccepted(app()));
        assertFalse(policy.isFinishing());
        assertNull(shadowOf(policy).getNextStartedActivity());

        scrollToEnd(policy);
        assertTrue(agree.isEnabled());
        assertTrue(reject.isEnabled());
        // Once reached, the end stays reached.
        scroll.scrollTo(0, 0);
        // Back at offset 0 the hint hides again, but the buttons stay unlocked.
        assertFalse(visible(policy, R.id.privacy_policy_scroll_hint_container));
        assertTrue(agree.isEnabled());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-port")
    public void policyThatFitsTheScreenUnlocksWithoutScrolling() {
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.createInitialIntent(app()));
        ScrollView scroll = policy.findViewById(R.id.privacy_policy_scroll);
        assertFalse(scroll.canScrollVertically(1));
        assertTrue(policy.findViewById(R.id.privacy_policy_agree).isEnabled());
        assertTrue(policy.findViewById(R.id.privacy_policy_reject).isEnabled());
    }

    @Test
    public void policyTextIsFormattedFromHtmlWithItsLastLineBold() {
        // The policy is HTML: no literal <b> tag survives in the displayed text, and the title and
        // the last line carry the activity's bold spans.
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.createInitialIntent(app()));
        TextView content = policy.findViewById(R.id.privacy_policy_content);
        Spanned text = (Spanned) content.getText();
        String plain = text.toString();
        assertFalse(plain.contains("<b>"));
        assertTrue(plain.startsWith("OPK BLE Privacy Policy\nThis app connects"));
        assertTrue(plain.endsWith("\n" + LAST_LINE));

        // The last line starts LAST_LINE.length() characters from the end; LAST_LINE is 40
        // characters, so a 1000-character text gives 960.
        int lastStart = plain.length() - LAST_LINE.length();
        assertTrue(forcedBold(text, lastStart, plain.length()));
        assertTrue(forcedBold(text, 0, "OPK BLE Privacy Policy".length()));
        int plainLine = plain.indexOf("This app connects");
        // Checks the first 8 characters of an ordinary line, "This app", and expects no bold span.
        assertFalse(forcedBold(text, plainLine, plainLine + 8));
    }

    @Test
    public void rejectOrBackClearsConsentAndClosesTheApp() {
        // Consent is stored first, so the test shows that reject clears an earlier acceptance
        // rather than merely leaving it unset.
        PrivacyConsentStore.accept(app());
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.createInitialIntent(app()));
        // Reject is only enabled after the end has been reached.
        scrollToEnd(policy);
        policy.findViewById(R.id.privacy_policy_reject).performClick();
        assertFalse(PrivacyConsentStore.hasAccepted(app()));
        assertTrue(policy.isFinishing());
        // Reject finishes the screen without starting another activity.
        assertNull(shadowOf(policy).getNextStartedActivity());

        PrivacyConsentStore.accept(app());
        PrivacyPolicyActivity again = open(PrivacyPolicyActivity.createInitialIntent(app()));
        // Back needs no scrolling and has the same effect as reject: consent cleared, activity
        // finishing, nothing started.
        again.onBackPressed();
        assertFalse(PrivacyConsentStore.hasAccepted(app()));
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void reviewFromTheDeviceListRevokesConsentUntilAgreedAndReturns() {
        PrivacyConsentStore.accept(app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.privacy_policy_link).performClick();
        // Opening the review from the device list revokes the stored consent while the review is
        // open.
        PrivacyPolicyActivity review = follow(main, PrivacyPolicyActivity.class).get();

        // While the review is open, a fresh start shows the policy again.
        PrivacyGateActivity gate = Robolectric.buildActivity(PrivacyGateActivity.class).setup().get();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        // Agreeing in the review stores consent again and finishes without starting MainActivity.
        scrollToEnd(review);
        review.findViewById(R.id.privacy_policy_agree).performClick();
        assertTrue(PrivacyConsentStore.hasAccepted(app()));
        assertTrue(review.isFinishing());
        assertNull(shadowOf(review).getNextStartedActivity());
    }

    /**
     * setup() runs the activity through resume and makes it visible, so views are attached and
     * laid out before the tests inspect scrolling.
     */
    private static PrivacyPolicyActivity open(Intent intent) {
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
    }

    private static void scrollToEnd(PrivacyPolicyActivity policy) {
        ScrollView scroll = policy.findViewById(R.id.privacy_policy_scroll);
        // Scrolls by the full content height, which is at least the remaining distance; ScrollView
        // clamps the offset to its maximum, so the view lands exactly at the end.
        scroll.scrollTo(0, policy.findViewById(R.id.privacy_policy_content).getHeight());
        assertFalse(scroll.canScrollVertically(1));
    }

    /** True when one of PrivacyPolicyActivity's own bold spans covers [start, end). */
    private static boolean forcedBold(Spanned text, int start, int end) {
        // getSpans returns every MetricAffectingSpan that overlaps the range, including any
        // StyleSpan from the HTML parse. Only spans whose class is declared inside
        // PrivacyPolicyActivity count, and only when one span alone covers the whole range.
        for (MetricAffectingSpan span : text.getSpans(start, end, MetricAffectingSpan.class)) {
            if (span.getClass().getEnclosingClass() == PrivacyPolicyActivity.class
                    && text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) {
                return true;
            }
        }
        return false;
    }
}
