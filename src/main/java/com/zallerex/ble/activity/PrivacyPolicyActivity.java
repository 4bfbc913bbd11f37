/*
 * Shows the privacy policy text and keeps the agree and reject buttons disabled until the user has
 * scrolled to the bottom. The activity opens in one of two modes, chosen by the intent extra. In
 * the initial mode, agreeing starts MainActivity. In the review mode, stored consent is cleared as
 * soon as the screen opens. A scroll listener and one posted check after layout drive both the
 * scroll hint and a one-way "reached end" latch. Rejecting and pressing back both clear consent
 * and close the task.
 */
package com.zallerex.ble.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallerex.ble.R;
import com.zallerex.ble.base.BaseActivity;
import com.zallerex.ble.util.PrivacyConsentStore;

public final class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_INITIAL_CONSENT = "com.zallerex.ble.extra.INITIAL_PRIVACY_CONSENT";
    private ScrollView policyScroll;
    private View scrollHintContainer;
    private Button agreeButton;
    private Button rejectButton;
    private boolean reachedPolicyEnd;
    private boolean initialConsent;

    public static Intent createInitialIntent(Context context) {
        return new Intent(context, PrivacyPolicyActivity.class)
                .putExtra(EXTRA_INITIAL_CONSENT, true);
    }

    public static Intent createReviewIntent(Context context) {
        return new Intent(context, PrivacyPolicyActivity.class)
                .putExtra(EXTRA_INITIAL_CONSENT, false);
    }

    @Override
    public void initData() {
        // The default is false, so an intent without this extra is treated as review mode.
        initialConsent = getIntent().getBooleanExtra(EXTRA_INITIAL_CONSENT, false);
        if (!initialConsent) {
            // Reviewing the policy revokes any earlier consent until the user agrees again.
            PrivacyConsentStore.clear(this);
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        policyScroll = findViewById(R.id.privacy_policy_scroll);
        scrollHintContainer = findViewById(R.id.privacy_policy_scroll_hint_container);
        TextView policyContent = findViewById(R.id.privacy_policy_content);
        policyContent.setText(formatPolicyText(getString(R.string.privacy_policy_content)));
        agreeButton = findViewById(R.id.privacy_policy_agree);
        rejectButton = findViewById(R.id.privacy_policy_reject);
        // The buttons start disabled and are only enabled by updatePolicyEndState once the bottom
        // is reached.
        setConsentActionsEnabled(false);

        policyScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            updateScrollHintVisibility(scrollY);
            updatePolicyEndState();
        });
        rejectButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        // Posting runs the check after layout. A policy short enough to fit without scrolling then
        // enables the buttons right away, because canScrollVertically(1) is already false.
        policyScroll.post(() -> {
            updateScrollHintVisibility(policyScroll.getScrollY());
            updatePolicyEndState();
        });
    }

    private Spanned formatPolicyText(String content) {
        // Raw newlines would collapse as HTML whitespace, so each one becomes a line break; for
        // example, "A\nB" becomes "A<br>B".
        String htmlContent = content.replace("\n", "<br>");
        Spanned parsed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            parsed = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY);
        } else {
            parsed = Html.fromHtml(htmlContent);
        }

        SpannableStringBuilder formatted = new SpannableStringBuilder(parsed);
        StyleSpan[] htmlBoldSpans = formatted.getSpans(0, formatted.length(), StyleSpan.class);
        for (StyleSpan span : htmlBoldSpans) {
            // This is a bitmask test, so BOLD_ITALIC also qualifies: 3 & 1 equals 1.
            if ((span.getStyle() & Typeface.BOLD) == Typeface.BOLD) {
                applyForceBold(formatted, formatted.getSpanStart(span), formatted.getSpanEnd(span));
            }
        }

        // The last line of the policy is always shown in bold.
        String lastLine = getLastPolicyLine(content);
        String plainText = formatted.toString();
        // The raw last line is searched for in the parsed text. If that line holds markup or
        // entities, it will not appear verbatim and no bold is added. If the content ends with
        // '\n', the line is empty, and applyForceBold rejects the zero-length range.
        int lastLineIndex = plainText.lastIndexOf(lastLine);
        if (lastLineIndex >= 0) {
            applyForceBold(formatted, lastLineIndex, lastLineIndex + lastLine.length());
        }
        return formatted;
    }

    private static String getLastPolicyLine(String content) {
        // For example, "Intro\nTerms" yields "Terms", and content without a newline is returned
        // whole.
        int newlineIndex = content.lastIndexOf('\n');
        return newlineIndex < 0 ? content : content.substring(newlineIndex + 1);
    }

    private static void applyForceBold(SpannableStringBuilder text, int start, int end) {
        // This skips negative or empty ranges, such as a missed search or an empty last line.
        if (start >= 0 && end > start) {
            text.setSpan(new ForceBoldSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // Bold typeface plus fake bold, so text stays bold even when the font has no bold variant.
    private static final class ForceBoldSpan extends MetricAffectingSpan {
        @Override
        public void updateDrawState(TextPaint textPaint) {
            applyBoldTypeface(textPaint);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            applyBoldTypeface(textPaint);
        }

        /**
         * Deriving from the paint's current typeface keeps its family. Applying the same change in
         * both the measure and draw passes keeps the laid-out widths matched to the drawn glyphs.
         */
        private static void applyBoldTypeface(TextPaint paint) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
            paint.setFakeBoldText(true);
        }
    }

    private void updateScrollHintVisibility(int scrollY) {
        if (scrollHintContainer == null) {
            return;
        }
        // The hint is shown only once the view has scrolled away from the top, and hidden again at
        // scrollY 0.
        int visibility = scrollY > 0 ? View.VISIBLE : View.GONE;
        if (scrollHintContainer.getVisibility() != visibility) {
            scrollHintContainer.setVisibility(visibility);
        }
    }

    private void updatePolicyEndState() {
        // Once the end is reached the state latches, so scrolling back up does not disable the
        // buttons again.
        if (reachedPolicyEnd || policyScroll == null) {
            return;
        }
        // Direction 1 means downward; this is false at the bottom or when the content fits.
        if (!policyScroll.canScrollVertically(1)) {
            reachedPolicyEnd = true;
            setConsentActionsEnabled(true);
        }
    }

    private void setConsentActionsEnabled(boolean enabled) {
        agreeButton.setEnabled(enabled);
        agreeButton.setAlpha(enabled ? 1f : 0.5f);
        rejectButton.setEnabled(enabled);
        rejectButton.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.privacy_policy_reject) {
            rejectAndExit();
        } else if (id == R.id.privacy_policy_agree && reachedPolicyEnd) {
            PrivacyConsentStore.accept(this);
            // In review mode, the activity simply finishes, returning to whatever screen lies
            // beneath it.
            if (initialConsent) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
    }

    private void rejectAndExit() {
        PrivacyConsentStore.clear(this);
        // This finishes this activity and those beneath it in the task that share its affinity.
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // Back is handled as a rejection, so the screen cannot be left without a decision.
        rejectAndExit();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_privacy_policy;
    }

}
