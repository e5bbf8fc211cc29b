package com.dralera.zgwifi;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/* Host gap (Robolectric on SDK 35): LocalActivityManager, which holds IndexActivity's tabs, fails inside
 * this check. No activity of this app is an SDK sandbox activity. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, so every intent is handled as an ordinary activity intent.
		return false;
	}
}
