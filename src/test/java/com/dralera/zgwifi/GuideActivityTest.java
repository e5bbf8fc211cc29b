/*
 * Follows a first run: with no isFirstIn stored, MainActivity starts GuideActivity and finishes. A
 * click on the last guide page's image then stores isFirstIn false in the zgwifi preferences,
 * starts MainActivity again and finishes the guide.
 */
package com.dralera.zgwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	@Test
	public void firstRunShowsGuideAndItsLastPageEntersTheApp() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(main.isFinishing());

		// The guide is built from the very intent MainActivity sent.
		GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		// iv_guide4 carries the listener ViewPagerAdapter_Guide sets on the last page.
		activity.findViewById(R.id.iv_guide4).performClick();
		assertFalse(activity.getSharedPreferences("zgwifi", Activity.MODE_PRIVATE).getBoolean("isFirstIn", true));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
