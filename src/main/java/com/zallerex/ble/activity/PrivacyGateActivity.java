package com.zallerex.ble.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zallerex.ble.util.PrivacyConsentStore;

/** Launcher gate that shows the privacy policy until consent has been given. */
public final class PrivacyGateActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Routes to the list or the policy screen, then finishes so this gate never stays on the
		// back stack.
		startActivity(PrivacyConsentStore.hasAccepted(this)
				? new Intent(this, MainActivity.class)
				: PrivacyPolicyActivity.createInitialIntent(this));
		finish();
	}
}
