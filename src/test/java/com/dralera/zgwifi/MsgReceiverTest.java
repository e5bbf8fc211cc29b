/*
 * Checks, under Robolectric, that a boot-completed broadcast starts ZGWifiNetService with the
 * WIFI_WAY extra set to 3.
 */
package com.dralera.zgwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgReceiverTest {
	@Test
	public void bootStartsTheServiceTheThirdWay() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast reaches the receiver through the main looper, so the looper must be idled
		// before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ZGWifiNetService.class.getName(), service.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check.
		assertEquals(3, service.getIntExtra("WIFI_WAY", 0));
	}
}
