/*
 * Checks IndexCommActivity through an offline IndexActivity. Each tab activity is fetched from the
 * LocalActivityManager by its position, and its WebView's loaded url and link handling are driven
 * through the Robolectric shadow. Destroying the index must destroy both tab WebViews.
 */
package com.dralera.zgwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// The tab pages IndexActivity holds, from the bundled list (offline): 首页 (self="1") and 新闻 (self="0").
@RunWith(RobolectricTestRunner.class)
public class IndexCommActivityTest {
	ActivityController<IndexActivity> index;

	@Before
	public void offline() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// WIFI_WAY 9 with no active network makes the index use the bundled tab list.
		index = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("WIFI_WAY", 9)).setup();
	}

	WebView page(int tab) {
		// Tab activities are registered under their position as a string, "0" then "1".
		return (WebView) index.get().getLocalActivityManager().getActivity(String.valueOf(tab)).findViewById(R.id.index_comm_webview);
	}

	@Test
	public void tabPagesShowTheirUrlsOpenLinksByTheirSelfAndAreReleasedWithIndex() {
		WebView self = page(0), other = page(1);
		assertEquals("http://127.0.0.1:8082/mobile/index.html", shadowOf(self).getLastLoadedUrl());
		assertTrue(self.getSettings().getJavaScriptEnabled());
		// Calling the client by hand stands for a link click; the self tab loads the link in
		// place.
		shadowOf(self).getWebViewClient().shouldOverrideUrlLoading(self, "http://127.0.0.1:8082/mobile/next.html");
		assertEquals("http://127.0.0.1:8082/mobile/next.html", shadowOf(self).getLastLoadedUrl());

		// The self="0" tab hands the link out as ACTION_VIEW, which the index records as a started
		// activity.
		shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, "http://news.example/1.html");
		Intent browser = shadowOf(index.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/1.html", browser.getDataString());

		assertEquals(2, index.get().mWebViewList.size());
		index.pause().stop().destroy();
		assertTrue(shadowOf(self).wasDestroyCalled() && shadowOf(other).wasDestroyCalled());
	}

	@Test
	public void pagesScriptsCanShowAToast() {
		((myJScriptObject) shadowOf(page(0)).getJavascriptInterface("myJScriptObject")).showToast("小王");
		assertEquals("小王你好", ShadowToast.getTextOfLatestToast());
	}
}
