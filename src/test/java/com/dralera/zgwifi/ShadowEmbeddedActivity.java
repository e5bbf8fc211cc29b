package com.dralera.zgwifi;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/* Host gap (Robolectric): its Activity shadow answers getParent() with a parent only a test sets, so an
 * activity that LocalActivityManager embeds (IndexActivity's tab pages) would not see the parent that
 * Android attached it to. This one answers that parent. */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject Activity embedded;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// A parent a test set still wins. Otherwise this is the parent Android stored when
		// attaching, or null for a top-level activity.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(embedded, "mParent");
	}
}
