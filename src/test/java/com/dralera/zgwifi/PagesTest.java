package com.dralera.zgwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	@Test
	public void updatePageShowsTheDownloadPage() {
		WebView page = (WebView) Robolectric.setupActivity(UpdateApp.class).findViewById(R.id.webview_update_app);
		// The shadow WebView reports the URL that was passed to it, so this test needs no server
		// running.
		assertEquals("http://downloads.example/download_android_app.php", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void helpPageShowsTheWebsitesHelp() {
		WebView page = (WebView) Robolectric.setupActivity(HelpActivity.class).findViewById(R.id.help_webView);
		// The host and port are the ones the Servers rule binds for the website.
		assertEquals("http://127.0.0.1:8082/mobile/help.html", shadowOf(page).getLastLoadedUrl());
	}
}
